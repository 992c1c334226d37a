/*
 * Sends the typed user name to the server as a logic packet and then brings the main activity back
 * to the front. OnConfirm writes the packet by hand: the int 45, the server address bytes, 0, the
 * zero-terminated UTF-8 application name, a size slot, command 1006, the local address, 0, the
 * name length, the UTF-16LE name with its terminator, optional padding and a flags int.
 */
package com.gartario.capturix;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import java.net.InetAddress;
import java.nio.charset.Charset;

public class ActivityRollcall extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rollcall);

        DataModule.DM.CurActivity = this;

    }

    protected void onResume(){
        super.onResume();
        DataModule.DM.CurActivity = this;
    }

    protected void onPause(){
        super.onPause();
        DataModule.DM.CurActivity = null;
    }

    public void OnConfirm(View view){
        BufferDescr Buf;

        InetAddress Addr = DataModule.DM.m_SockWorks.GetServerAddress();
        // Without a server address nothing is sent and the activity stays open.
        if (Addr == null){
            return;
        }

        EditText ET;
        ET = findViewById(R.id.Edit_UserName);
        String editTextStr = ET.getText().toString();

        Buf = new BufferDescr();
        // 128 bytes, or more when the name's UTF-16 bytes and the 49 bytes around them need it
        Buf.AllocData(Math.max(128, 49 + editTextStr.length() * 2));
        Buf.Addr = Addr;
        Buf.BufferType = BufferDescr.BUFFER_TYPE_LOGIC;

        Buf.Data.putInt(45);
        Buf.Data.put(Buf.Addr.getAddress());
        Buf.Data.putInt(0);

        String AppName = "TeachLab";
        Buf.Data.put(AppName.getBytes(Charset.forName("UTF-8")));
        Buf.Data.put((byte)0);

        int SizeMarker = Buf.Data.position();
        Buf.Data.putInt(0);//size
        Buf.Data.putInt(1006);//int cmd
        Buf.Data.put(DataModule.DM.m_SockWorks.GetLocalAddress().getAddress());
        Buf.Data.putInt(0);//int param2

        // The name is also kept in LogicWorks.RollCallName.
        DataModule.DM.m_LogicWorks.RollCallName = editTextStr;
        // The length includes the 2-byte terminator, so "Ann" gives 8.
        Buf.Data.putInt((editTextStr.length() + 1) * 2);//String size in bytes
        Buf.Data.put(editTextStr.getBytes(Charset.forName("UTF-16LE")));

        Buf.Data.putShort((short)0);//WChar


        // For "Ann", 8 + 4 = 12 and no padding is added; for "Anna", 10 + 4 = 14 leaves 2, so 2
        // zero bytes are added.
        if ( ((editTextStr.length() + 1) * 2 + 4) % 4 == 2){//Int size followed by non integer size / Header size alignment
            Buf.Data.putShort((short)0);//WChar terminating zero to next header integer
        }

        Buf.Data.putInt(0);//HeaderFlags must be present!

        // Fills in the size slot with the number of bytes written after it.
        Buf.Data.putInt(SizeMarker, Buf.Data.position() - SizeMarker - 4);

        DataModule.DM.m_SockWorks.WriteBuffer(Buf);

        Intent LaunchMain = new Intent(DataModule.DM.context, ActivityMain.class);
        // The flags reuse an existing main activity at the top of the stack instead of stacking a
        // new one.
        LaunchMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        DataModule.DM.context.startActivity(LaunchMain);
        finish();

    }

    /**
     * Returns a new array with the bytes in reverse order and leaves the input unchanged;
     * {1,2,3,4} gives {4,3,2,1}.
     */
    byte[] ReverseOrder(byte[] Ar){
        int i;
        byte []Ret = new byte[Ar.length];
        for(i = 0; i < Ar.length; i++){
            Ret[Ar.length - i - 1] = Ar[i];
        }
        return Ret;
    }

}

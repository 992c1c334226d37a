/*
 * Handles arriving LOGIC buffers, which SockWorks hands over on the main thread: it skips to the
 * sender's application name, reads the command and turns three commands into screens. A message or
 * test goes to the matching activity's MsgHandler when that activity is CurActivity; otherwise the
 * activity is launched, with a test's buffer kept in StudentTestMsg. The static helpers build
 * outgoing buffers.
 */
package com.gartario.capturix;

import android.content.Intent;
import android.os.Message;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;

/**
 * The teacher's LOGIC buffers: int 45, int address, the transit header (int, the application's
 * name and a 0 byte), then int Size, int Cmd, int Param1, int Param2 and Cmd's data.
 */
public class LogicWorks implements SocketClient {

    public String RollCallName;
    public Message StudentTestMsg;
    private DataModule DM;

    LogicWorks(DataModule aDM){
        DM = aDM;
    }

    /**
     * The buffer is PACKET_MAX_SIZE long and its position is left just past the 0 byte, so the
     * caller appends the rest; for "TeachLab" 13 bytes are written. Characters outside US-ASCII
     * are written as '?'.
     */
    public static ByteBuffer PrepareTransitAppDataHeader(int Flags, String App){
        ByteBuffer ByteBuf = ByteBuffer.allocate(BufferDescr.PACKET_MAX_SIZE);
        ByteBuf.order(ByteOrder.LITTLE_ENDIAN);
        ByteBuf.putInt(Flags);
        ByteBuf.put(App.getBytes(Charset.forName("US-ASCII")));
        ByteBuf.put((byte)0);
        return ByteBuf;
    }

    public static BufferDescr PrepareBufferBulk1Params(int Cmd, int Param, byte[] Data, int Size, InetAddress Addr){
        BufferDescr Buf = new BufferDescr();
        Buf.AllocData(Size + 8);
        Buf.Addr = Addr;
        Buf.BufferType = BufferDescr.BUFFER_TYPE_LOGIC;
        Buf.State = BufferDescr.BUFFER_STATE_FULL;
        Buf.Data.putInt(Cmd);
        Buf.Data.putInt(Param);
        Buf.Data.put(Data, 0, Size);
        return Buf;
    }

    @Override public void BufferSent(){
    }

    @Override public void BufferArrived(BufferDescr Buffer){
        ByteBuffer Data = Buffer.Data;
        Data.position(Data.position() + 12);
        StringBuilder App = new StringBuilder();
        for (byte B = Data.get(); B != 0; B = Data.get()) {
            App.append((char)B);
        }
        String AppName = App.toString();
        int DataStart = Data.position();
        int Cmd = Data.getInt(DataStart + 4);

        if ("TeachLab".equals(AppName) && Cmd == 1006) {
            Start(ActivityRollcall.class, null);
        } else if ("TeachLab".equals(AppName) && Cmd == 1005) {
            // Offsets from DataStart are Size 0, Cmd 4, Param1 8 and Param2 12; at 16 is the
            // text's byte count, which includes a 2-byte terminator, and the UTF-16LE text follows
            // at 20. For "Second" that count is 14, and 12 bytes are decoded.
            int Bytes = Data.getInt(DataStart + 16);
            String Msg = new String(Data.array(), DataStart + 20, Math.max(Bytes - 2, 0), Charset.forName("UTF-16LE"));
            if (DM.CurActivity instanceof ActivityMessage) {
                ((ActivityMessage)DM.CurActivity).MsgHandler
                        .obtainMessage(ActivityMessage.Msg_AddMessage, Msg).sendToTarget();
            } else {
                Start(ActivityMessage.class, Msg);
            }
        } else if ("StudentTestExcel".equals(AppName) && Cmd == 1001) {
            if (DM.CurActivity instanceof ActivityQuiz) {
                ((ActivityQuiz)DM.CurActivity).MsgHandler
                        .obtainMessage(ActivityQuiz.Msg_ProcessStudentTestPipe, Data).sendToTarget();
            } else {
                StudentTestMsg = Message.obtain(null, ActivityQuiz.Msg_ProcessStudentTestPipe, Data);
                Start(ActivityQuiz.class, null);
            }
        }
    }

    private void Start(Class<?> ActivityClass, String Msg){
        Intent Launch = new Intent(DM.context, ActivityClass);
        // NEW_TASK is needed because the launch comes from the application context, not from an
        // activity.
        Launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (Msg != null) {
            Launch.putExtra("com.gartario.capturix.ShowMessage", Msg);
        }
        DM.context.startActivity(Launch);
    }

}

/*
 * Receives a compressed quiz as INI text, shows one record at a time, saves the student's answers
 * back into it and sends the whole INI to the server. Quiz data arrives either through a message
 * that LogicWorks stored before this activity started, or later through MsgHandler;
 * ProcessStudentTest inflates it, builds an IniWorks and picks a first record from the clock. Each
 * OnNext writes the views into the current record, marks it committed, removes it from the pending
 * list, sends the updated INI, and shows another pending record. Ini, RecordsCount, CurRecord and
 * the pending index list with its count and last-picked slot are shared by all of these calls.
 */
package com.gartario.capturix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

public class ActivityQuiz extends Activity {

    static int Msg_ProcessStudentTestPipe = 1;

    private int RecordsCount;
    private int CurRecord;
    /**
     * The first UncommittedIndecesCnt slots hold the record numbers still pending;
     * UncommitedIndexLast is the slot holding CurRecord.
     */
    int UncommittedIndeces[];
    int UncommittedIndecesCnt;
    int UncommitedIndexLast;
    private IniWorks Ini;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quiz);

        // A quiz that arrived before this activity existed is held in StudentTestMsg; it is
        // cleared after processing so it is used only once.
        if (DataModule.DM.m_LogicWorks.StudentTestMsg != null){
            ProcessStudentTest((ByteBuffer)DataModule.DM.m_LogicWorks.StudentTestMsg.obj);
            DataModule.DM.m_LogicWorks.StudentTestMsg = null;
        }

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

    public Handler MsgHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what== Msg_ProcessStudentTestPipe) {
                ProcessStudentTest((ByteBuffer)msg.obj);
            }
        }
    };

    /**
     * Reads fields at fixed offsets from the buffer's current position without moving it first:
     * command at +4, inflated size at +16, packed size at +20 and packed bytes from +24, the same
     * layout SendTestContent writes. Only command 1001 is handled.
     */
    private void ProcessStudentTest(ByteBuffer Data){
        int DataStart = Data.position();
        int Cmd = Data.getInt(DataStart + 4);

        switch (Cmd){
        case 1001:{
            int unpackedSize = Data.getInt(DataStart + 16);
            int packedSize = Data.getInt(DataStart + 20);
            // Rejects negative sizes and packed data longer than what follows offset 24; with
            // limit 100, start 0 and packedSize 80, 80 > 76 and nothing changes.
            if (unpackedSize < 0 || packedSize < 0 || packedSize > Data.limit() - (DataStart + 24)) {
                break;
            }
            byte[] compressedData = new byte[packedSize];
            Data.position(DataStart + 24);
            Data.get(compressedData, 0, packedSize);
            Inflater decompresser = new Inflater();
            decompresser.setInput(compressedData, 0, compressedData.length);
            ByteArrayOutputStream decompressedStream = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            try {
                // Inflates in pieces of at most 8192 bytes and never beyond unpackedSize; for
                // 20000 that is 8192, 8192, then 3616. The zero-output check stops the loop on
                // truncated input, which would otherwise spin forever.
                while (decompressedStream.size() < unpackedSize && !decompresser.finished()) {
                    int count = decompresser.inflate(chunk, 0,
                            Math.min(chunk.length, unpackedSize - decompressedStream.size()));
                    if (count == 0 && (decompresser.needsInput() || decompresser.needsDictionary())) {
                        break;
                    }
                    decompressedStream.write(chunk, 0, count);
                }
            } catch (DataFormatException e) {
                e.printStackTrace();
            }
            decompresser.end();
            byte[] decompressedData = decompressedStream.toByteArray();
            String IniContent = null;
            try {
                // UTF-16LE matches the encoding SendTestContent uses.
                IniContent = new String(decompressedData, "UTF-16LE");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            // Before the old quiz is replaced, an uncommitted current record is saved and sent
            // through OnNext; this must run while the old Ini and pending list are still in place.
            if (RecordsCount > 0) {
                String SectionName = "Record " + String.valueOf(CurRecord);
                String CommittedVal = Ini.Read(SectionName, "Committed");
                if (CommittedVal.compareTo("1") != 0) {
                    OnNext(null);//Go to next record automatically
                }
            }

            Ini = new IniWorks(IniContent);

            String StrRecordsCount = Ini.Read("Main", "RecordsCount");
            // An empty value leaves RecordsCount unchanged, and a negative one is clamped to 0.
            if (!"".equals(StrRecordsCount))
                RecordsCount = Integer.valueOf(StrRecordsCount);
            if (RecordsCount < 0)
                RecordsCount = 0;

            if (RecordsCount > 0){
                // Clock-based pick: at 1000003 ms, 1000003 / 7 = 142857, and 142857 % 5 = 2
                // selects record 2 of 5.
                CurRecord = (int) (System.currentTimeMillis() / 7 % RecordsCount);
                // The index list starts as 0, 1, 2, …, so slot and record number are equal here.
                UncommitedIndexLast = CurRecord;
            } else {
                CurRecord = 0;
            }

            // Every record starts pending, whatever its Committed value is in the received INI.
            UncommittedIndecesCnt = RecordsCount;
            UncommittedIndeces = new int[RecordsCount];
            for(int i = 0; i < UncommittedIndecesCnt; i++){
                UncommittedIndeces[i] = i;
            }

            DataToView(false, CurRecord);
        }break;
        }

    }

    /**
     * With FromView false, fills the views from section "Record N"; with true, writes the answer
     * and the four check states back into that section and marks it committed.
     */
    void DataToView(boolean FromView, int Record){

        String SectionName = "Record " + String.valueOf(Record);

        if (FromView == false) {

            TextView TV;
            TV = findViewById(R.id.textViewCounter);
            // Shows how many records have been committed; with 5 records and 3 pending it reads "2
            // of 5".
            TV.setText(String.valueOf(RecordsCount - UncommittedIndecesCnt) + " of " + String.valueOf(RecordsCount));

            Button ButSubmit;
            ButSubmit = findViewById(R.id.buttonSubmit);
            // The label reads Submit when this is the last pending record.
            if (UncommittedIndecesCnt <= 1){
                ButSubmit.setText("Submit");
            } else {
                ButSubmit.setText("Next");
            }

            String CommittedVal = Ini.Read(SectionName, "Committed");
            if (CommittedVal.compareTo("1") == 0){
                ButSubmit.setEnabled(false);
            } else {
                ButSubmit.setEnabled(true);
            }

            // Type 1 disables all four check boxes, leaving only the answer field editable.
            int QuestionType = Ini.ReadInt(SectionName, "Type");

            String Val = Ini.Read(SectionName, "Question");
            EditText Edit = findViewById(R.id.editQuestion);
            Edit.setText(Val);

            Val = Ini.Read(SectionName, "Answer");
            EditText Edit1 = findViewById(R.id.editAnswer);
            Edit1.setText(Val);
            Edit1.setEnabled(true);

            String Checked;
            CheckBox Check;
            Val = Ini.Read(SectionName, "Choice1");
            Checked = Ini.Read(SectionName, "CheckChoice1");
            Check = findViewById(R.id.checkBox1);
            Check.setText( "1 - " + Val);
            Check.setChecked("1".equals(Checked));
            if (QuestionType == 1){
                Check.setEnabled(false);
            } else {
                Check.setEnabled(true);
            }

            Val = Ini.Read(SectionName, "Choice2");
            Checked = Ini.Read(SectionName, "CheckChoice2");
            Check = findViewById(R.id.checkBox2);
            Check.setText( "2 - " + Val);
            Check.setChecked("1".equals(Checked));
            if (QuestionType == 1){
                Check.setEnabled(false);
            } else {
                Check.setEnabled(true);
            }

            Val = Ini.Read(SectionName, "Choice3");
            Checked = Ini.Read(SectionName, "CheckChoice3");
            Check = findViewById(R.id.checkBox3);
            Check.setText( "3 - " + Val);
            Check.setChecked("1".equals(Checked));
            if (QuestionType == 1){
                Check.setEnabled(false);
            } else {
                Check.setEnabled(true);
            }

            Val = Ini.Read(SectionName, "Choice4");
            Checked = Ini.Read(SectionName, "CheckChoice4");
            Check = findViewById(R.id.checkBox4);
            Check.setText( "4 - " + Val);
            Check.setChecked("1".equals(Checked));
            if (QuestionType == 1){
                Check.setEnabled(false);
            } else {
                Check.setEnabled(true);
            }

        } else {
            EditText Edit;
            Edit = findViewById(R.id.editAnswer);
            String Val;
            Val = Edit.getText().toString();
            Ini.Write(SectionName, "Answer", Val);

            CheckBox Check;
            Check = findViewById(R.id.checkBox1);
            if (Check.isChecked()){
                Val = "1";
            } else {
                Val = "0";
            }
            Ini.Write(SectionName, "CheckChoice1", Val);

            Check = findViewById(R.id.checkBox2);
            if (Check.isChecked()){
                Val = "1";
            } else {
                Val = "0";
            }
            Ini.Write(SectionName, "CheckChoice2", Val);

            Check = findViewById(R.id.checkBox3);
            if (Check.isChecked()){
                Val = "1";
            } else {
                Val = "0";
            }
            Ini.Write(SectionName, "CheckChoice3", Val);

            Check = findViewById(R.id.checkBox4);
            if (Check.isChecked()){
                Val = "1";
            } else {
                Val = "0";
            }
            Ini.Write(SectionName, "CheckChoice4", Val);

            // Committed "1" disables the button on later display and stops ProcessStudentTest from
            // submitting this record again.
            Ini.Write(SectionName, "Committed", "1");

        }


    }

    /**
     * Removes slot UncommitedIndexLast by shifting later slots left; [0,1,2,3] with count 4 and
     * slot 1 becomes [0,2,3,…] with count 3.
     */
    public void OnNext(View view){

        DataToView(true, CurRecord);

        //UncommitedIndexLast is index to UncommittedIndeces, not to CurRecord
        for(int i = UncommitedIndexLast; i < UncommittedIndecesCnt - 1; i++){
            UncommittedIndeces[i] = UncommittedIndeces[i + 1];
        }
        UncommittedIndecesCnt--;

        // Sent after the record is committed, so the server receives the INI including this
        // answer.
        SendTestContent();

        // When nothing is pending, CurRecord is kept and the last record is shown again with its
        // button disabled, because it is now committed.
        if (UncommittedIndecesCnt > 0) {
            UncommitedIndexLast = (int)(System.currentTimeMillis() / 7 % UncommittedIndecesCnt);
            CurRecord = UncommittedIndeces[UncommitedIndexLast];
        }

        DataToView(false, CurRecord);

    }

    /**
     * Stamps RecordsCount and the local address into the Main section, then builds a packet: a
     * 4-byte size slot, command 1001, HostIP, 0, the INI length, the deflated length and the
     * deflated UTF-16LE text.
     */
    private void SendTestContent(){

        int HostIP = DataModule.DM.m_SockWorks.GetLocalAddressAsInt();
        int ServerIP = DataModule.DM.m_SockWorks.GetServerAddressAsInt();

        Ini.Write("Main", "RecordsCount", String.valueOf(RecordsCount));
        Ini.Write("Main", "SenderIP", String.valueOf(HostIP));

        ByteBuffer ByteBuf = LogicWorks.PrepareTransitAppDataHeader(0, "StudentTestExcel");
        // Little-endian applies only to the values written from here on.
        ByteBuf.order(ByteOrder.LITTLE_ENDIAN);
        int HeaderSize = ByteBuf.position();
        ByteBuf.position(HeaderSize + 4);
        ByteBuf.putInt(1001);//int cmd
        ByteBuf.putInt(HostIP);//int param1
        ByteBuf.putInt(0);//int param2
        //-----------
        ByteBuf.putInt(Ini.GetLength());
        byte[] UncompressedData = null;
        try {
            UncompressedData = Ini.GetData().getBytes("UTF-16LE");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        Deflater compresser = new Deflater();
        compresser.setInput(UncompressedData);
        compresser.finish();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        // finish() was called, so deflate keeps emitting output until the whole input has been
        // compressed.
        while (!compresser.finished()) {
            int byteCount = compresser.deflate(buf);
            baos.write(buf, 0, byteCount);
        }
        compresser.end();
        byte[] CompressedData = baos.toByteArray();
        //----------------
        ByteBuf.putInt(CompressedData.length);
        ByteBuf.put(CompressedData);
        // Fills in the size slot with the bytes written after it; with HeaderSize 30 and a final
        // position of 130 it stores 96.
        ByteBuf.putInt(HeaderSize, ByteBuf.position() - HeaderSize - 4);

        // position(), not capacity, is the byte count passed, so unused space in the array is not
        // sent.
        BufferDescr Buf = LogicWorks.PrepareBufferBulk1Params(45, ServerIP,
                ByteBuf.array(), ByteBuf.position(), DataModule.DM.m_SockWorks.GetServerAddress());
        DataModule.DM.m_SockWorks.WriteBuffer(Buf);

    }

    public void OnClose(View view){
        onBackPressed();
    }

    /**
     * OnClose calls this too, so both the close button and Back ask for confirmation before
     * finishing.
     */
    @Override
    public void onBackPressed() {
        new AlertDialog.Builder(this)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setTitle("Closing Activity")
            .setMessage("Are you sure you want to close this activity?")
            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();    
                }

            })
            .setNegativeButton("No", null)
            .show();
    }
}

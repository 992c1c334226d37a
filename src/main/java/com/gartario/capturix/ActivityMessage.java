/*
 * Stores incoming text messages in a local SQLite table and lists them newest first, showing the
 * selected message's full text in a separate view. A message passed in the launching intent is
 * inserted when the activity is created. Later messages arrive through MsgHandler, which inserts
 * the row and then calls RefreshCursor to requery and rebind the list. RefreshCursor also clears
 * any manual selection, so OnDelete removes the newest row unless the user has tapped a row since
 * the last refresh. The activity is registered as DataModule.DM.CurActivity only while it is
 * resumed, and it closes its cursor and helper on destroy.
 */
package com.gartario.capturix;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

public class ActivityMessage extends Activity implements AdapterView.OnItemClickListener{

    /**
     * Creates the Messages table the first time the database file is opened; onUpgrade is empty,
     * so raising DATABASE_VERSION leaves an existing table unchanged.
     */
    public class MessagesOpenHelper extends SQLiteOpenHelper {

        private static final String DATABASE_NAME = "MainDB";
        private static final String MESSAGES_TABLE_NAME = "Messages";

        private static final int DATABASE_VERSION = 1;

        private static final String MESSAGES_TABLE_CREATE =
                    "CREATE TABLE " + MESSAGES_TABLE_NAME + " (" +
                    "ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "Message TEXT)";

            MessagesOpenHelper(Context context) {
                super(context, DATABASE_NAME, null, DATABASE_VERSION);
            }

            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL(MESSAGES_TABLE_CREATE);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
    }

    MessagesOpenHelper MessagesTableOpener;
    SQLiteDatabase MessagesTable;
    ListView MessagesList;
    TextView MessageText;
    Cursor    MessagesCursor;
    SimpleCursorAdapter MessagesCursorAdapter;

    /**
     * Set by onItemClick and cleared by every RefreshCursor, so OnDelete never uses a position
     * taken from a cursor that has since been replaced.
     */
    private boolean ManualSelectionOccured;
    private int ManualSelectionPosition;

    /**
     * Value of msg.what that makes MsgHandler treat msg.obj as a String to store.
     */
    static int Msg_AddMessage = 1;


    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);

        Intent intent = getIntent();
        String Msg = intent.getStringExtra("com.gartario.capturix.ShowMessage");

        MessagesTableOpener = new MessagesOpenHelper(this);
        MessagesList = findViewById(R.id.listView_Messages);
        MessageText = findViewById(R.id.text_Message);

        // matches("") is true only for the empty string, so an empty extra adds no row.
        if (!Msg.matches("")) {
            InsertNewTextMessage(Msg);
        }

        MessagesTable = MessagesTableOpener.getReadableDatabase();
        RefreshCursor();

        MessagesList.setOnItemClickListener(this);

        DataModule.DM.CurActivity = this;

    }

    protected void InsertNewTextMessage(String Msg){
        // MessagesTable is reassigned to the writable handle here, and the later query in
        // RefreshCursor and the delete in OnDelete go through it.
        MessagesTable = MessagesTableOpener.getWritableDatabase();
        ContentValues NewLine = new ContentValues();
        NewLine.put("Message", Msg);
        MessagesTable.insert(MessagesOpenHelper.MESSAGES_TABLE_NAME, null, NewLine);
    }

    public Handler MsgHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what== Msg_AddMessage) {
                InsertNewTextMessage((String)msg.obj);
                RefreshCursor();
            }
        }
    };

    /**
     * Closes the previous cursor before replacing it, rebuilds the adapter on the new cursor, and
     * shows the newest message in MessageText.
     */
    public void RefreshCursor(){

        if (MessagesCursor != null) {
            MessagesCursor.close();
        }
        // ID is aliased as _id because SimpleCursorAdapter requires a column with that name;
        // descending order puts the newest message at position 0.
        MessagesCursor = MessagesTable
                    .rawQuery(
                            "select ID _id, Message "
                            + "from " + MessagesOpenHelper.MESSAGES_TABLE_NAME 
                            + " Order by ID desc",
                            null
                            );
        String[] fromColumns = {"Message"}; 
        int[] toViews = { android.R.id.text1 }; 
        MessagesCursorAdapter = new SimpleCursorAdapter(this, 
                android.R.layout.simple_list_item_1, MessagesCursor,
                fromColumns,toViews,0);
        MessagesList.setAdapter(MessagesCursorAdapter);

        // On an empty table getCount is 0 and the text is cleared, so getString(1) is read only
        // when a first row exists; column 1 is Message.
        MessagesCursor.moveToFirst();
        if (MessagesCursor.getCount() > 0) {
            MessageText.setText(MessagesCursor.getString(1));
        } else {
            MessageText.setText("");
        }

        ManualSelectionOccured = false;

    }

    public void OnClose(View view){
        finish();
    }

    /**
     * Deletes the tapped row if there was one, otherwise the first row; with IDs 5, 4, 3 and no
     * tap, ID 5 is removed. Column 0 is the _id alias of ID.
     */
    public void OnDelete(View view){
        if (MessagesCursor.getCount() > 0){

            if (!ManualSelectionOccured) {
                MessagesCursor.moveToFirst();
            } else {
                MessagesCursor.moveToPosition(ManualSelectionPosition);
            }

            MessagesTable.delete(
                    MessagesOpenHelper.MESSAGES_TABLE_NAME,
                    "ID=?",
                    new String[] { MessagesCursor.getString(0) });
        }

        RefreshCursor();
    }

    protected void onResume(){
        super.onResume();
        // CurActivity points at this activity only between onResume and onPause.
        DataModule.DM.CurActivity = this;
    }

    protected void onPause(){
        super.onPause();
        DataModule.DM.CurActivity = null;
    }

    protected void onDestroy(){
        super.onDestroy();
        MessagesCursor.close();
        MessagesTableOpener.close();
    }

    /**
     * List positions match cursor positions one to one because the adapter is bound directly to
     * MessagesCursor.
     */
    public void onItemClick(AdapterView<?> parent, View view, int position,
                long id){
        ManualSelectionOccured = true;
        ManualSelectionPosition = position;
        MessagesCursor.moveToPosition(ManualSelectionPosition);
        MessageText.setText(MessagesCursor.getString(1));
    }

}

/*
 * Main screen: builds the shared DataModule the first time, gives ScreenWorks the image view and
 * routes its touches, long clicks and every key event to UserInputWorks. It registers itself as
 * CurActivity on create and resume, clears it on pause, and sets AllowSend only while it is in
 * front.
 */
package com.gartario.capturix;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;

public class ActivityMain extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built only when null, so a recreated activity reuses the same modules and socket server;
        // the application context is passed because DM outlives this activity.
        if (DataModule.DM == null) {
            DataModule.DM = new DataModule(getApplicationContext());
        }
        setContentView(R.layout.activity_main);

        ImageView Screen = findViewById(R.id.imageScreen);
        DataModule.DM.m_ScreenWorks.Screen = Screen;
        Screen.setOnTouchListener((View v, MotionEvent event) -> DataModule.DM.m_UserInputWorks.OnMotionInput(event));
        Screen.setOnLongClickListener((View v) -> DataModule.DM.m_UserInputWorks.OnLongClick());

        DataModule.DM.CurActivity = this;
    }

    protected void onResume(){
        super.onResume();
        DataModule.DM.CurActivity = this;
        DataModule.DM.m_UserInputWorks.AllowSend = true;
    }

    protected void onPause(){
        super.onPause();
        DataModule.DM.CurActivity = null;
        DataModule.DM.m_UserInputWorks.AllowSend = false;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // super.dispatchKeyEvent is never called, so the return value of UserInputWorks alone
        // decides whether a key is consumed.
        return DataModule.DM.m_UserInputWorks.OnKeyInput(event.getKeyCode(), event);
    }

    public void OnScreenshot(View view){
        DataModule.DM.m_ScreenWorks.SetScreenshot(((CheckBox)view).isChecked());
    }

}

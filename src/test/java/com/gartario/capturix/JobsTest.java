/*
 * Runs each job end to end under Robolectric: setting up ActivityMain builds or reuses
 * DataModule.DM, whose server listens on SockWorks.PORT, and a new Teacher T connects to it over
 * localhost. A test makes T send LOGIC buffers or drives the app's views. It then waits through
 * Await, which idles the main looper so posted BufferArrived calls run, for the next started
 * activity or for the next line T has queued in Received.
 */
package com.gartario.capturix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.Teacher;

/** Each job from the app's start, with the teacher stand-in as the peer. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class JobsTest {

    ActivityController<ActivityMain> MainController;
    ActivityMain Main;
    Teacher T;

    @Before
    public void Start() throws Exception {
        // DataModule.DM outlives a test, the application and its activities do not
        if (DataModule.DM != null) {
            // LogicWorks launches through DM.context, so pointing it at this test's application
            // lets Started see the launch; the socket server from the first test keeps running.
            DataModule.DM.context = RuntimeEnvironment.getApplication();
        }
        MainController = Robolectric.buildActivity(ActivityMain.class).setup();
        Main = MainController.get();
        // T also binds a UDP socket on the same port, where input records sent by UDP to PORT
        // arrive.
        T = new Teacher("localhost", SockWorks.PORT);
    }

    @After
    public void Stop() throws Exception {
        // Closing ends T's connection, so the app's reader for it stops at end of stream.
        T.close();
    }

    /** Runs the main thread until Value gives something other than null or false. */
    static <V> V Await(Supplier<V> Value) throws InterruptedException {
        // Up to 200 rounds 25 ms apart, so about five seconds plus idle time before the
        // AssertionError.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            V Got = Value.get();
            // Both null and FALSE mean keep waiting, so a boolean condition such as a list count
            // can be awaited.
            if (Got != null && !Boolean.FALSE.equals(Got)) {
                return Got;
            }
            Thread.sleep(25);
        }
        throw new AssertionError("timed out");
    }

    String Received() throws InterruptedException {
        return Await(() -> T.Received.poll());
    }

    Intent Started(Class<?> ActivityClass) throws InterruptedException {
        // getNextStartedActivity removes the intent it returns, so each launch is checked once, in
        // order.
        Intent Launch = Await(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(ActivityClass.getName(), Launch.getComponent().getClassName());
        return Launch;
    }

    void Touch(View Screen, int Action, long Time, int X, int Y) {
        Screen.dispatchTouchEvent(MotionEvent.obtain(0, Time, Action, X, Y, 0));
    }

    @Test
    public void StartJoinsTheModulesOnceAndListens() throws Exception {
        DataModule DM = DataModule.DM;
        // Awaiting the server address waits for the accept thread to take a connection.
        assertEquals("/127.0.0.1", Await(() -> DM.m_SockWorks.GetServerAddress()).toString());
        assertSame(Main, DM.CurActivity);
        assertSame(RuntimeEnvironment.getApplication(), DM.context);
        // recreate destroys the activity and builds it again; onCreate sees DM set and keeps it.
        MainController.recreate();
        assertSame(DM, DataModule.DM);
    }

    @Test
    public void RollCallSendsTheNameAndReturnsToMain() throws Exception {
        T.RollCall();
        // The launch intent that T caused is used to build the activity, as the system would.
        ActivityRollcall Rollcall = Robolectric.buildActivity(ActivityRollcall.class, Started(ActivityRollcall.class))
                .setup().get();
        // a name this long no longer fits the 128 bytes that short ones are sent in
        String Name = "Annabel Margaret Lee-Fitzgerald of form 4B";
        ((EditText)Rollcall.findViewById(R.id.Edit_UserName)).setText(Name);
        Rollcall.OnConfirm(null);
        // T prints the name it decoded from the app's roll-call reply.
        assertEquals("rollcall " + Name, Received());
        Started(ActivityMain.class);
        assertTrue(Rollcall.isFinishing());
    }

    @Test
    public void MessagesAreKeptNewestFirstAndDeleted() throws Exception {
        T.Message("First message");
        ActivityMessage Messages = Robolectric.buildActivity(ActivityMessage.class, Started(ActivityMessage.class))
                .setup().get();
        // With the message screen open, this one is expected in its list rather than in a new
        // launch, which is the MsgHandler path in LogicWorks.
        T.Message("Second");
        ListView List = Messages.findViewById(R.id.listView_Messages);
        TextView Text = Messages.findViewById(R.id.text_Message);
        Await(() -> List.getAdapter().getCount() == 2);
        // The newest is shown and sits at position 0, so item 1 is the first message.
        assertEquals("Second", Text.getText().toString());
        shadowOf(List).performItemClick(1);
        assertEquals("First message", Text.getText().toString());
        Messages.OnDelete(null);
        assertEquals(1, List.getAdapter().getCount());
        assertEquals("Second", Text.getText().toString());
        Messages.OnClose(null);
        assertTrue(Messages.isFinishing());
    }

    @Test
    public void QuizIsAnsweredRecordByRecordAndSentBack() throws Exception {
        // Read relative to the working directory; the counter below shows it has three records.
        String TestIni = Files.readString(Path.of("stubs/test.ini"));
        T.Test(TestIni);
        ActivityQuiz Quiz = Robolectric.buildActivity(ActivityQuiz.class, Started(ActivityQuiz.class)).setup().get();
        TextView Counter = Quiz.findViewById(R.id.textViewCounter);
        Button Submit = Quiz.findViewById(R.id.buttonSubmit);
        assertEquals("0 of 3", Counter.getText().toString());
        String Question = ((EditText)Quiz.findViewById(R.id.editQuestion)).getText().toString();
        ((EditText)Quiz.findViewById(R.id.editAnswer)).setText("My answer");
        ((CheckBox)Quiz.findViewById(R.id.checkBox2)).setChecked(true);
        Submit.performClick();

        // T's line is "test " followed by the INI text the app sent back.
        IniWorks Back = new IniWorks(Received().substring("test ".length()));
        int Answered = 0;
        // Finds which of Record 0 to 2 holds the question shown, since the test does not fix which
        // record comes first.
        while (Answered < 3 && !Question.equals(Back.Read("Record " + Answered, "Question"))) {
            Answered++;
        }
        String Record = "Record " + Answered;
        assertEquals("My answer", Back.Read(Record, "Answer"));
        // The checked checkBox2 gives CheckChoice2=1, CheckChoice1 stays 0, and the record is
        // Committed.
        assertEquals("0 1 1", Back.Read(Record, "CheckChoice1") + " " + Back.Read(Record, "CheckChoice2")
                + " " + Back.Read(Record, "Committed"));
        // The following record, wrapping from 2 to 0, is not committed yet.
        assertEquals("", Back.Read("Record " + (Answered + 1) % 3, "Committed"));
        assertEquals("1 of 3", Counter.getText().toString());

        // a test that arrives while the quiz is open commits the shown record and starts again
        T.Test(TestIni);
        // The commit of the shown record comes back first, then the counter resets.
        assertTrue(Received().contains("Committed=1"));
        Await(() -> "0 of 3".equals(Counter.getText().toString()));

        Submit.performClick();
        Received();
        Submit.performClick();
        Received();
        assertEquals("Submit", Submit.getText().toString());
        assertTrue(Submit.isEnabled());
        Submit.performClick();
        // The third submit sends the whole test back, counts 3 of 3 and disables Submit.
        assertTrue(Received().contains("RecordsCount=3"));
        assertEquals("3 of 3", Counter.getText().toString());
        assertFalse(Submit.isEnabled());

        Quiz.OnClose(null);
        AlertDialog Ask = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(Ask.isShowing());
        // Closing only asks; the quiz finishes after the positive button is clicked and the main
        // looper is idled.
        assertFalse(Quiz.isFinishing());
        Ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Quiz.isFinishing());
    }

    @Test
    public void TouchesAndKeysReachTheTeacherWhileMainIsInFront() throws Exception {
        Await(() -> DataModule.DM.m_SockWorks.GetServerAddress());
        View Screen = Main.findViewById(R.id.imageScreen);
        // Times start 1000 ms after the DownEventTime kept in the shared UserInputWorks, so these
        // events come after any from an earlier test.
        long Time = DataModule.DM.m_UserInputWorks.DownEventTime + 1000;
        Touch(Screen, MotionEvent.ACTION_DOWN, Time, 30, 40);
        Touch(Screen, MotionEvent.ACTION_UP, Time + 100, 30, 40);
        // A tap gives three records at the touch point; T prints the last field in hex.
        assertEquals("mouse 30 40 a001", Received());
        assertEquals("mouse 30 40 a002", Received());
        assertEquals("mouse 30 40 a004", Received());

        // a long press: the left press is released, then right down and up at the press point
        Touch(Screen, MotionEvent.ACTION_DOWN, Time + 1000, 50, 60);
        // Idling a second past the press lets the long-press timeout fire before the release, so
        // OnLongClick runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Touch(Screen, MotionEvent.ACTION_UP, Time + 2000, 50, 60);
        assertEquals("mouse 50 60 a001", Received());
        assertEquals("mouse 50 60 a002", Received());
        assertEquals("mouse 50 60 a004", Received());
        assertEquals("mouse 50 60 a008", Received());
        assertEquals("mouse 50 60 a010", Received());

        Main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        Main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        Main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        Main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
        // The empty queue checked after the pause means these four events give exactly these three
        // lines.
        assertEquals("key 13 0 0", Received());
        assertEquals("key 13 0 2", Received());
        assertEquals("key 0 97 4", Received());

        // Pausing sets AllowSend false, and no record is expected within 500 ms.
        MainController.pause();
        Touch(Screen, MotionEvent.ACTION_DOWN, Time + 3000, 30, 40);
        Touch(Screen, MotionEvent.ACTION_UP, Time + 3100, 30, 40);
        assertNull(T.Received.poll(500, TimeUnit.MILLISECONDS));
    }

    @Test
    public void ScreenshotDrawsStrokesOverTheScreen() throws Exception {
        ImageView Screen = Main.findViewById(R.id.imageScreen);
        Main.findViewById(R.id.checkBoxScreenshot).performClick();
        long Time = DataModule.DM.m_UserInputWorks.DownEventTime + 1000;
        Touch(Screen, MotionEvent.ACTION_DOWN, Time, 10, 20);
        Touch(Screen, MotionEvent.ACTION_MOVE, Time + 500, 90, 20);
        Touch(Screen, MotionEvent.ACTION_UP, Time + 600, 90, 20);
        BitmapDrawable Overlay = (BitmapDrawable)Screen.getDrawable();
        // With the NATIVE graphics mode the canvas really draws, so (50,20) on the line is red and
        // (50,60), 40 pixels off it, stays 0.
        assertEquals(Color.RED, Overlay.getBitmap().getPixel(50, 20));
        assertEquals(0, Overlay.getBitmap().getPixel(50, 60));
    }

}

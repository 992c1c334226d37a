/*
 * Turns Android touch and key events into fixed-size binary input records and sends each one over
 * UDP to the server address held by the socket module. OnMotionInput, OnLongClick and OnKeyInput
 * fill one of two reused INPUT objects, SendUserInput wraps it in a buffer and PutUserInput writes
 * its fields. Touch state (press point, press time, whether a move was sent, whether the left
 * button is held) lives in fields across calls, so events must arrive in gesture order: down,
 * moves, up. Nothing is sent unless AllowSend is true and the server address is non-null.
 */
package com.gartario.capturix;

import android.view.KeyEvent;
import android.view.MotionEvent;

import java.net.InetAddress;
import java.nio.ByteBuffer;

public class UserInputWorks implements SocketClient
{
	/**
	 * Last touch position in view pixels, before scaling; also passed to the overlay.
	 */
	int ScreenEventX, ScreenEventY;
	/**
	 * True between a sent left press and its release; OnLongClick clears it so the next ACTION_UP
	 * sends no second release.
	 */
	boolean LeftButtonDown;
	long EventTime;
	long PrevEventTime;
	private DataModule DM;
	/**
	 * OneInput carries mouse records and OneInputKeybd keyboard records; fields a handler does not
	 * set keep their values from earlier events.
	 */
	INPUT OneInput, OneInputKeybd;
	/**
	 * Remote coordinates of the last press, reused for a quick second tap and for a release with
	 * no move.
	 */
	int DownX, DownY;
	int MoveX, MoveY;
	/**
	 * Event time of the last press in milliseconds, compared against the 500 and 400 ms
	 * thresholds.
	 */
	long DownEventTime;
	boolean DoubleClick;
	public boolean AllowSend;
	/**
	 * Set when a sent move left the press point; it chooses where the release lands and blocks the
	 * long-click right click.
	 */
	boolean MoveOccured;

	UserInputWorks(DataModule aDM)
	{
		DM = aDM;
		OneInput = new INPUT();
		OneInput.mi = new MOUSEINPUT();
		OneInputKeybd = new INPUT();
		OneInputKeybd.ki = new KEYBDINPUT();
	}

	class INPUT
	{
		int type;
		MOUSEINPUT mi;
		KEYBDINPUT ki;
	}

	class MOUSEINPUT
	{
		int dx;
		int dy;
		int mouseData;
		int dwFlags;
		int time;
		int dwExtraInfo;
	}

	class KEYBDINPUT
	{
		short wVk;
		short wScan;
		int dwFlags;
		int time;
		int dwExtraInfo;
	}

	static int MOUSEEVENTF_MOVE = 0x0001; /* mouse move */
	static int MOUSEEVENTF_LEFTDOWN = 0x0002; /* left button down */
	static int MOUSEEVENTF_LEFTUP = 0x0004; /* left button up */
	static int MOUSEEVENTF_RIGHTDOWN = 0x0008; /* right button down */
	static int MOUSEEVENTF_RIGHTUP = 0x0010; /* right button up */
	static int MOUSEEVENTF_MIDDLEDOWN = 0x0020; /* middle button down */
	static int MOUSEEVENTF_MIDDLEUP = 0x0040; /* middle button up */
	static int MOUSEEVENTF_XDOWN = 0x0080; /* x button down */
	static int MOUSEEVENTF_XUP = 0x0100; /* x button up */
	static int MOUSEEVENTF_WHEEL = 0x0800; /* wheel button rolled */
	static int MOUSEEVENTF_HWHEEL = 0x1000; /* hwheel button rolled */
	static int INPUT_MOUSE = 0;
	static int INPUT_KEYBOARD = 1;
	static int INPUT_HARDWARE = 2;
	static int KEYEVENTF_KEYUP = 2;
	static int KEYEVENTF_UNICODE = 4;
	static int MOUSEEVENTF_ABSOLUTE = 32768;
	static int FIXED_POINT_PRECISION = 11;
	/**
	 * Serialized record size: a 4-byte type plus the 24-byte mouse part; keyboard records fill 20
	 * of these bytes.
	 */
	static int Sizeof_INPUT = 28;
	static int Sizeof_MOUSEINPUT = 24;
	static short VK_RETURN = 13;
	static short VK_BACK = 8;

	void SendUserInput(INPUT Inp)
	{
		if (AllowSend)
		{
			InetAddress Addr = DM.m_SockWorks.GetServerAddress();
			if (Addr != null)
			{
				// A new 36-byte buffer per call: an int 0, the record size 28, then the record, so
				// the shared INPUT can be changed right after this returns.
				BufferDescr Buf = new BufferDescr();
				Buf.Addr = Addr;
				Buf.AllocData(Sizeof_INPUT + 8);
				Buf.BufferType = BufferDescr.BUFFER_TYPE_INPUT;
				Buf.Size = Sizeof_INPUT + 8;
				Buf.State = BufferDescr.BUFFER_STATE_FULL;
				Buf.ForceUDP = true;
				Buf.Data.putInt(0);
				Buf.Data.putInt(Sizeof_INPUT); // Size
				PutUserInput(Buf.Data, Inp);
				DM.m_SockWorks.WriteBuffer(Buf);
			}
		}
	}

	/**
	 * Required by SocketClient; sending input ignores both completions and replies.
	 */
	@Override public void BufferSent()
	{
	}

	@Override public void BufferArrived(BufferDescr Buffer)
	{
	}

	/**
	 * Types other than mouse or keyboard write only the type int.
	 */
	void PutUserInput(ByteBuffer BB, INPUT Inp)
	{
		BB.putInt(Inp.type);
		if (Inp.type == INPUT_MOUSE)
		{
			BB.putInt(Inp.mi.dx);
			BB.putInt(Inp.mi.dy);
			BB.putInt(Inp.mi.mouseData);
			BB.putInt(Inp.mi.dwFlags);
			BB.putInt(Inp.mi.time);
			BB.putInt(Inp.mi.dwExtraInfo);
		}
		else if (Inp.type == INPUT_KEYBOARD)
		{
			BB.putShort(Inp.ki.wVk);
			BB.putShort(Inp.ki.wScan);
			BB.putInt(Inp.ki.dwFlags);
			BB.putInt(Inp.ki.time);
			BB.putInt(Inp.ki.dwExtraInfo);
		}
	}

	boolean OnLongClick()
	{
		// Releases the left press sent on touch-down, then sends a right press and release at that
		// point. Clearing LeftButtonDown stops the following ACTION_UP from releasing it again.
		if (!MoveOccured)
		{
			OneInput.type = INPUT_MOUSE;
			OneInput.mi.time = 0;
			OneInput.mi.dwFlags = MOUSEEVENTF_ABSOLUTE | 0x2000;
			OneInput.mi.dwExtraInfo = -1;
			// DownX/DownY are already in remote screen coordinates
			OneInput.mi.dx = DownX;
			OneInput.mi.dy = DownY;
			OneInput.mi.dwFlags |= MOUSEEVENTF_LEFTUP;
			// All three records share OneInput; each step clears the previous button flag before
			// setting the next, so every record carries one button change.
			SendUserInput(OneInput);
			OneInput.mi.dwFlags &= ~MOUSEEVENTF_LEFTUP;
			OneInput.mi.dwFlags |= MOUSEEVENTF_RIGHTDOWN;
			SendUserInput(OneInput);
			OneInput.mi.dwFlags &= ~MOUSEEVENTF_RIGHTDOWN;
			OneInput.mi.dwFlags |= MOUSEEVENTF_RIGHTUP;
			SendUserInput(OneInput);
			LeftButtonDown = false;
		}
		return false;
	}

	/**
	 * Enter and Delete send a virtual-key press and release; other keys send nothing on down and,
	 * on up, one record with the character in wScan and KEYEVENTF_UNICODE. The short cast keeps
	 * only the low 16 bits. Returns true, consuming the event.
	 */
	boolean OnKeyInput(int keyCode, KeyEvent event)
	{
		if (event.getAction() == KeyEvent.ACTION_DOWN)
		{
			if (keyCode == KeyEvent.KEYCODE_ENTER)
			{
				OneInputKeybd.type = INPUT_KEYBOARD;
				OneInputKeybd.ki.wVk = VK_RETURN;
				OneInputKeybd.ki.wScan = 0;
				OneInputKeybd.ki.dwFlags = 0;
				SendUserInput(OneInputKeybd);
			}
			else if (keyCode == KeyEvent.KEYCODE_DEL)
			{
				OneInputKeybd.type = INPUT_KEYBOARD;
				OneInputKeybd.ki.wVk = VK_BACK;
				OneInputKeybd.ki.wScan = 0;
				OneInputKeybd.ki.dwFlags = 0;
				SendUserInput(OneInputKeybd);
			}
		}
		else if (event.getAction() == KeyEvent.ACTION_UP)
		{
			if (keyCode == KeyEvent.KEYCODE_ENTER)
			{
				OneInputKeybd.type = INPUT_KEYBOARD;
				OneInputKeybd.ki.wVk = VK_RETURN;
				OneInputKeybd.ki.wScan = 0;
				OneInputKeybd.ki.dwFlags = KEYEVENTF_KEYUP;
				SendUserInput(OneInputKeybd);
			}
			else if (keyCode == KeyEvent.KEYCODE_DEL)
			{
				OneInputKeybd.type = INPUT_KEYBOARD;
				OneInputKeybd.ki.wVk = VK_BACK;
				OneInputKeybd.ki.wScan = 0;
				OneInputKeybd.ki.dwFlags = KEYEVENTF_KEYUP;
				SendUserInput(OneInputKeybd);
			}
			else
			{
				OneInputKeybd.type = INPUT_KEYBOARD;
				OneInputKeybd.ki.wVk = 0;
				OneInputKeybd.ki.wScan = (short) event.getUnicodeChar();
				OneInputKeybd.ki.dwFlags = KEYEVENTF_UNICODE;
				SendUserInput(OneInputKeybd);
			}
		}
		return true;
	}

	boolean OnMotionInput(MotionEvent event)
	{
		ScreenEventX = (int) event.getX();
		ScreenEventY = (int) event.getY();
		// Maps view pixels to remote coordinates, e.g. Scale 4 and Divider 2 give 2, so a touch at
		// x=300 sends dx=150.
		float Scale = DM.m_ScreenWorks.Scale / DM.m_ScreenWorks.Divider;
		OneInput.type = INPUT_MOUSE;
		OneInput.mi.time = 0;
		OneInput.mi.dwFlags = MOUSEEVENTF_ABSOLUTE | 0x2000;
		OneInput.mi.dwExtraInfo = -1;
		OneInput.mi.dx = (int) (ScreenEventX / Scale);
		OneInput.mi.dy = (int) (ScreenEventY / Scale);
		EventTime = event.getEventTime();
		boolean Screenshot = DM.m_ScreenWorks.Screenshot;
		int Action = event.getAction();
		switch (Action & MotionEvent.ACTION_MASK)
		{
			case MotionEvent.ACTION_DOWN:
			{
				LeftButtonDown = true;
				// A press more than 500 ms after the last one moves the pointer there first; a
				// faster one reuses the previous press point so a double tap hits one spot.
				if ((EventTime - DownEventTime) > 500)
				{
					OneInput.mi.dwFlags |= MOUSEEVENTF_MOVE;
					SendUserInput(OneInput);
					OneInput.mi.dwFlags &= ~MOUSEEVENTF_MOVE;
				}
				else
				{
					OneInput.mi.dx = DownX;
					OneInput.mi.dy = DownY;
				}
				OneInput.mi.dwFlags |= MOUSEEVENTF_LEFTDOWN;
				OneInput.mi.dwFlags &= ~MOUSEEVENTF_LEFTUP;
				SendUserInput(OneInput);
				DownX = OneInput.mi.dx;
				DownY = OneInput.mi.dy;
				DownEventTime = EventTime;
				MoveOccured = false;
				if (Screenshot)
					DM.m_ScreenWorks.AddOverlay(ScreenEventX, ScreenEventY, true);
				break;
			}
			case MotionEvent.ACTION_MOVE:
			{
				// Handled only when getActionIndex reports 0.
				if (event.getActionIndex() == 0)
				{
					MoveX = OneInput.mi.dx;
					MoveY = OneInput.mi.dy;
					// While the button is held, moves within 400 ms of the press are dropped and
					// clear MoveOccured, so jitter right after touching does not drag.
					if (((EventTime - DownEventTime) > 400) || !LeftButtonDown)
					{
						OneInput.mi.dwFlags |= MOUSEEVENTF_MOVE;
						SendUserInput(OneInput);
						if ((DownX != MoveX) || (DownY != MoveY))
							MoveOccured = true;
					}
					else
						MoveOccured = false;
					if (Screenshot)
						DM.m_ScreenWorks.AddOverlay(ScreenEventX, ScreenEventY, false);
				}
				break;
			}
			case MotionEvent.ACTION_UP:
			{
				if (LeftButtonDown)
				{
					// With no move sent, the release goes to the press point so it pairs with the
					// press.
					if (!MoveOccured)
					{
						OneInput.mi.dx = DownX;
						OneInput.mi.dy = DownY;
					}
					OneInput.mi.dwFlags &= ~MOUSEEVENTF_LEFTDOWN;
					OneInput.mi.dwFlags |= MOUSEEVENTF_LEFTUP;
					SendUserInput(OneInput);
					LeftButtonDown = false;
				}
				MoveOccured = false;
				break;
			}
			// Other actions only set the move flag locally; nothing is sent.
			default:
			{
				OneInput.mi.dwFlags |= MOUSEEVENTF_MOVE;
				break;
			}
		}
		return false;
	}
}

/*
 * Draws red strokes into a bitmap shown by the main view: SetScreenshot drops the view's image
 * when turned on, and the next AddOverlay call makes a view-sized bitmap and canvas for it. Screen
 * must be set before either is called; LastX and LastY join each point to the one before.
 */
package com.gartario.capturix;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.widget.ImageView;

/**
 * No picture of a remote screen is drawn here, so Scale and Divider stay 1. With Screenshot on,
 * touches on the main screen's view draw strokes over it.
 */
public class ScreenWorks {

    public float Scale = 1;
    public float Divider = 1;
    public boolean Screenshot;
    ImageView Screen;
    private Canvas Overlay;
    private final Paint Pen = new Paint();
    private int LastX, LastY;

    ScreenWorks(){
        Pen.setColor(Color.RED);
        Pen.setStrokeWidth(6);
        Pen.setStrokeCap(Paint.Cap.ROUND);
    }

    void SetScreenshot(boolean On){
        Screenshot = On;
        if (On) {
            Screen.setImageDrawable(null);
        }
    }

    public void AddOverlay(int X, int Y, boolean Start){
        if (Screen.getDrawable() == null) {
            Bitmap Strokes = Bitmap.createBitmap(Screen.getWidth(), Screen.getHeight(), Bitmap.Config.ARGB_8888);
            Overlay = new Canvas(Strokes);
            Screen.setImageBitmap(Strokes);
        }
        if (Start) {
            Overlay.drawPoint(X, Y, Pen);
        } else {
            // Down at (10,20) and then (90,20) gives a dot and a 6-pixel line through (50,20).
            Overlay.drawLine(LastX, LastY, X, Y, Pen);
        }
        LastX = X;
        LastY = Y;
        Screen.invalidate();
    }

}

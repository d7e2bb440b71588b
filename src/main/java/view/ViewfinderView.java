/*
 * Reads its frame style, mask colour and panel heights from static fields, so every instance draws
 * alike and a change shows on the next draw.
 */
package view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The overlay over the preview. Frame style 0 draws nothing; frame style 1 masks the preview
 * outside a centred square frame lying between the top and the bottom panel, and outlines the
 * frame.
 */
public class ViewfinderView extends View {
    public static int frameStyle = 1;
    // colour scheme 1, R.color.black_overlay
    public static int maskColor = 0x80000000;
    public static int topHeight = 0;
    public static int bottomHeight = 0;

    public Paint paint = new Paint();

    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (frameStyle == 0)
            return;

        int width = getWidth();
        int height = getHeight();
        // The frame is four fifths of the smaller of the width and the height left between the
        // panels: width 1080, height 1920, top 200, bottom 300 give side 864, left 108, top
        // 200+(1420-864)/2 = 478.
        int side = Math.min(width, height - topHeight - bottomHeight) * 4 / 5;
        int left = (width - side) / 2;
        int top = topHeight + (height - topHeight - bottomHeight - side) / 2;
        int right = left + side;
        int bottom = top + side;

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(maskColor);
        // Four rectangles cover everything outside the frame: full-width bands above and below it,
        // and strips left and right of it.
        canvas.drawRect(0, 0, width, top, paint);
        canvas.drawRect(0, top, left, bottom, paint);
        canvas.drawRect(right, top, width, bottom, paint);
        canvas.drawRect(0, bottom, width, height, paint);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4);
        paint.setColor(Color.WHITE);
        canvas.drawRect(left, top, right, bottom, paint);
    }
}

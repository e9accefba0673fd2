/*
 * A centred label for one weekday, whose text is the current WeekDayFormatter's output for
 * dayOfWeek. After the text it draws a light additive overlay and a left separator line, plus a
 * tint on Saturday and Sunday.
 */
package com.teltavio.calendar.gui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import java.util.Calendar;

import format.WeekDayFormatter;

@SuppressLint("ViewConstructor")
public final class WeekDayView extends AppCompatTextView {

    /**
     * Set by its initializer before the constructor body calls setDayOfWeek, so a formatter is
     * always there to use.
     */
    public WeekDayFormatter formatter = WeekDayFormatter.DEFAULT;
    /**
     * A Calendar DAY_OF_WEEK value, compared against Calendar.SATURDAY and Calendar.SUNDAY in
     * onDraw.
     */
    public int dayOfWeek;

    public WeekDayView(final Context context, final int dayOfWeek) {
        super(context);
        setGravity(Gravity.CENTER);
        setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        setDayOfWeek(dayOfWeek);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Paint overrayPaint = new Paint();
        // ADD with white at alpha 30 lightens every pixel already drawn, the text included; new
        // Paint objects are created on each draw.
        overrayPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.ADD));
        overrayPaint.setColor(Color.WHITE);
        overrayPaint.setAlpha(30);
        canvas.drawPaint(overrayPaint);

        int width = 1;
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        int height = getHeight();
        int weight = getWidth();
        paint.setStrokeWidth(width);
        // vertical separator along the left edge
        float startX = width / 2f;
        float startY = 0f;
        // With the stroke centred at x = 0.5, the 1-pixel line covers exactly the first pixel
        // column across the full height.
        float stopX = startX;
        float stopY = startY + height + (width/2f);
        canvas.drawLine(startX, startY, stopX, stopY, paint);

        // Weekend labels get a fill of a fixed ARGB colour over the clip bounds, drawn after the
        // text so the text is tinted as well.
        if(dayOfWeek == Calendar.SATURDAY || dayOfWeek == Calendar.SUNDAY) {
            Drawable holidayDrawable;
            Rect bounds = new Rect();
            canvas.getClipBounds(bounds);
            int backgroundColor = Color.parseColor("#22e55a0e");
            holidayDrawable =  new ColorDrawable(backgroundColor);
            holidayDrawable.setBounds(bounds);
            holidayDrawable.setState(getDrawableState());
            holidayDrawable.draw(canvas);
        }

    }

    void setDayOfWeek(int dayOfWeek) {
        this.dayOfWeek = dayOfWeek;
        // Text is rebuilt from the current formatter, so the order of this call and
        // setWeekDayFormatter does not matter.
        this.setText(formatter.format(dayOfWeek));
    }

    void setWeekDayFormatter(WeekDayFormatter formatter) {
        // A null formatter falls back to DEFAULT, and the text is redrawn at once for the stored
        // dayOfWeek.
        this.formatter = formatter == null ? WeekDayFormatter.DEFAULT : formatter;
        this.setText(this.formatter.format(dayOfWeek));
    }


}

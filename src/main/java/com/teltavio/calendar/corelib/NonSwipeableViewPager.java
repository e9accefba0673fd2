/*
 * Puts each of the three ViewPager input entry points behind the pagingEnabled flag. While the
 * flag is false, touches and keys skip the parent's paging code; while it is true, the parent
 * behaves unchanged. The flag can be switched at any time.
 */
package com.teltavio.calendar.corelib;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager whose paging by swipe and by key can be switched off, e.g. while the pages'
 * data is being prepared. setCurrentItem still moves it.
 */
public class NonSwipeableViewPager extends ViewPager {
    public boolean pagingEnabled = true;

    public NonSwipeableViewPager(Context context) {
        super(context);
    }

    public NonSwipeableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPagingEnabled(boolean enabled) {
        this.pagingEnabled = enabled;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // && short-circuits, so when paging is off super is never called and false is returned,
        // leaving the touch unhandled.
        return pagingEnabled && super.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Returning false here lets child views receive the touch instead of the pager taking it.
        return pagingEnabled && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean executeKeyEvent(@NonNull KeyEvent event) {
        // Key events such as the arrow keys do no paging while the flag is false.
        return pagingEnabled && super.executeKeyEvent(event);
    }
}

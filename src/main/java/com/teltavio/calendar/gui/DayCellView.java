/*
 * Draws one day of a month grid as a text view, with extra layers painted in onDraw: a left border
 * line, a light haze for days outside the current month, an optional decorator background, a
 * highlight for selected or ekadashi days, event markers and a purnima or amavasya circle. onDraw
 * reads the public flags, counts and id sets on every pass, so changes show at the next redraw.
 * Marker sizes come from the cell width and are written to static CalendarStyles fields that every
 * cell shares. setupSelection must run before refreshState, which turns those flags into enabled
 * and visibility state.
 */
package com.teltavio.calendar.gui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import com.teltavio.calendar.R;
import com.teltavio.calendar.Util;
import com.teltavio.calendar.corelib.CalendarStyles;
import com.teltavio.calendar.corelib.Current;
import format.DayFormatter;
import format.DefaultDayFormatter;

import java.time.LocalDate;
import java.util.HashSet;

@SuppressLint("ViewConstructor")
public final class DayCellView extends androidx.appcompat.widget.AppCompatTextView {

    /**
     * Set by setDay and read by onDraw and setDayFormatter, so it must be non-null before either
     * runs.
     */
    public LocalDate date;
    /**
     * Drives the gray highlight in onDraw; it is kept apart from View's own selected state, see
     * setSelected.
     */
    public boolean isSelected;

    /**
     * Reused by onDraw to receive the clip bounds for the decorator background, so no new Rect is
     * made for it on each draw.
     */
    public final Rect bounds;
    public final String topText;
    public final String bottomText;
    /**
     * Per-cell copy of a decorator drawable, or null for none; set through setCustomBackground.
     */
    public Drawable background = null;
    /**
     * Each id in these sets adds one marker slot to n in onDraw; being sets, a repeated id is
     * counted once.
     */
    public final HashSet<Integer> type2Ids, type3Ids, type4Ids;
    /**
     * The counts gate the markers and also pick the large icon: a count of k selects entry k - 1
     * of the matching Single array, so a count beyond that array's length throws an index
     * exception.
     */
    public boolean inCurrentMonth, isToday, isPurnima, isAmavasya, isEkadashi, showPlaceholder, isDisabled, useAlternateDrawable;
    public int type1Count, type2Count, type3Count;

    public DayCellView(Context context, LocalDate day) {
        super(context);
        DefaultDayFormatter dayFormatter = DayFormatter.instance;
        bounds = new Rect();
        type2Ids = new HashSet<>();
        type3Ids = new HashSet<>();
        type4Ids = new HashSet<>();
        topText = "";
        bottomText = "";
        inCurrentMonth = true;
        isToday = false;
        isPurnima = false;
        isAmavasya = false;
        isEkadashi = false;
        isDisabled = false;
        showPlaceholder = false;
        isSelected = false;
        useAlternateDrawable = false;
        type1Count = 0;
        type2Count = 0;
        type3Count = 0;

        // Anchors the TextView text in the top-left corner, where onDraw also paints the
        // highlighted day number.
        this.setGravity(Gravity.TOP | Gravity.LEFT);
        setDay(day);
    }

    public void setCustomBackground(Drawable drawable){
        // newDrawable gives this cell its own instance, so the setBounds and setState calls in
        // onDraw do not resize or restyle a drawable shared with other cells; invalidate schedules
        // a redraw with it.
        this.background =  drawable==null? null : drawable.getConstantState().newDrawable(getResources());
        invalidate();
    }

    public LocalDate getDate() { return date; }

    public void setDay(LocalDate day) {
        date = day;
    }

    public void setDayFormatter(DayFormatter formatter) {
        // Shows the day of month with a leading space, so day 7 becomes " 7"; the highlight in
        // onDraw redraws the same string.
        setText(" " + String.valueOf(date.getDayOfMonth()));
    }

    @Override
    public final void onDraw(Canvas canvas) {
        // TextView draws its text first, so every layer painted below lies on top of it.
        super.onDraw(canvas);
        int height = this.getHeight();
        int width = this.getWidth();
        // Alpha 70 paint used only to draw icons dimmed for days outside the current month.
        Paint p = new Paint();
        p.setAlpha(70);
        Paint myPaint = new Paint();
        drawBorder(height, canvas, myPaint );

        // Cache the sizes derived from the cell width
        float f_width = width;
        float f_height = height;
        // The sizes are static and shared by all cells, recomputed only when this cell's width
        // differs from the stored one. For a 120 px wide cell: textSizeSmall 120, textSizeMedium
        // 12 (marker spacing unit) and textSizeLarge 10 (marker radius).
        if ( f_width != CalendarStyles.textSizeSmall ) {
            CalendarStyles.textSizeSmall = f_width;
            CalendarStyles.textSizeMedium = f_width / 10;
            CalendarStyles.textSizeLarge = f_width / 12;
        }

        //
        // BACKGROUND
        //
        if(background!=null) {
            // Draw background set by decorators...
            Rect bg_bounds = this.bounds;
            // The clip bounds cover the area being drawn, so the background fills the cell.
            canvas.getClipBounds(bg_bounds);
            background.setBounds(bg_bounds);
            background.setState(this.getDrawableState());
            background.draw(canvas);
        }

        //
        // SELECTED
        //
        if(this.isSelected || this.isEkadashi){
            Rect selected_bounds = new Rect();
            canvas.getClipBounds(selected_bounds);
            // The ekadashi colour wins over the gray even when the day is also selected.
            Drawable selected_bg = (  this.isEkadashi ? new ColorDrawable(Current.colorEkadashi50) : new ColorDrawable(this.getResources().getColor(android.R.color.darker_gray)) ).getConstantState().newDrawable(this.getResources());
            selected_bg.setBounds(selected_bounds);
            selected_bg.setState(this.getDrawableState());
            selected_bg.draw(canvas);
            // Draw dayOfMonth over background
            boolean darkenText = this.isSelected;
            // Day number colour is white by default, and gray and bold when a selected day is also
            // ekadashi. A selected non-ekadashi day keeps the paint's default typeface, while an
            // unselected ekadashi day uses the view's own typeface.
            myPaint.setColor(Color.WHITE);
            if ( darkenText ){
                if ( this.isSelected && this.isEkadashi ){
                    myPaint.setColor(this.getResources().getColor(android.R.color.darker_gray));
                    myPaint.setTypeface(Typeface.DEFAULT_BOLD);
                }
            }else{
                myPaint.setTypeface(this.getTypeface());
            }
            myPaint.setStyle(Paint.Style.FILL);
            myPaint.setTextSize(this.getTextSize());
            myPaint.setAntiAlias(true);//smooth
            String dayOfMonth = " " + date.getDayOfMonth();
            float fontWidth = myPaint.measureText(dayOfMonth);                 // "12" font width
            // A baseline at text size plus 2 puts the number in the top-left corner over the
            // highlight, matching the gravity set in the constructor.
            canvas.drawText(dayOfMonth, 0, myPaint.getTextSize()+2, myPaint);
            myPaint.setAntiAlias(false);//not smooth
            //Draw rect as border
            if ( this.isSelected && this.isEkadashi )
                myPaint.setColor(this.getResources().getColor(android.R.color.darker_gray));
            else
                myPaint.setColor(Color.WHITE);
            myPaint.setStyle(Paint.Style.STROKE);
            myPaint.setStrokeWidth(2);
            // The 2 px frame is inset from the edges; the drawBorder call after it redraws the
            // black left line over it, and for days outside the month lightens the cell a second
            // time.
            canvas.drawRect(2, 2, f_width -1, f_height -1, myPaint);
            drawBorder(height, canvas, myPaint );
        }

        //
        // TOP and BOTTOM text
        //
        if ( ! (this.topText.isEmpty()) ){
            myPaint.setColor(Color.WHITE);
            myPaint.setStyle(Paint.Style.FILL);
            myPaint.setTextSize(this.getTextSize()/2);
            myPaint.setAntiAlias(true);//smooth
            myPaint.setTypeface(this.getTypeface());
            canvas.drawText(this.topText, width/2, this.getTextSize()/2, myPaint);
            canvas.drawText(this.bottomText.toString(), width/2, f_height-this.getTextSize()/2, myPaint);
            myPaint.setAntiAlias(false);//not smooth
        }
        if ( (!this.bottomText.isEmpty())&&(this.topText.isEmpty()) ){
            myPaint.setColor(Color.BLACK);
            myPaint.setStyle(Paint.Style.FILL);
            myPaint.setTextSize(this.getTextSize()/2);
            myPaint.setAntiAlias(true);//smooth
            myPaint.setTypeface(this.getTypeface());
            canvas.drawText(this.bottomText, this.getTextSize(), f_height-this.getTextSize()/2, myPaint);
            myPaint.setAntiAlias(false);//not smooth
        }
        // TYPE 4, TYPE 3, TYPE 2, TYPE 1, TODAY
        myPaint.setAntiAlias(true);//smooth
        int hset4_n =type4Ids.size();
        int todayOffset = this.isToday ? 1 : 0 ;
        // n counts marker slots: one for today, one for any type 1 event, and one per id of types
        // 2, 3 and 4. Example: today with two type 2 ids gives n = 3.
        int n = (type1Count==0?0:1)+todayOffset+type2Ids.size()+type3Ids.size()+hset4_n;
        boolean cumulated = false;

        // A single item gets no dots; it is shown only by the large icon in the block further
        // down.
        if ((n>1) && (type1Count!=0 || type2Count!=0 || type3Count!=0 || hset4_n!=0 || this.isToday)) {
            // More than six items switch to cumulated mode: every item, the first included,
            // becomes a small circle, and the large icon block is skipped.
            if (n>6){
                //Multiple types in cumulated mode...redrawn in smaller icons
                float h=CalendarStyles.textSizeMedium;
                float x = h;
                float y = f_height -CalendarStyles.textSizeMedium;
                int drawn=0;
                myPaint.setStyle(Paint.Style.FILL);
                // Today is an outline rather than a filled dot, with a thinner stroke in cells
                // under 100 px high.
                if(this.isToday){
                    //draw a circle outline
                    drawn++;
                    myPaint.setStyle(Paint.Style.STROKE);
                    myPaint.setStrokeWidth(f_height < 100 ? 1f : 2f);// stroke size
                    myPaint.setColor(getResources().getColor(R.color.black_overlay) );
                    if ( !inCurrentMonth ) myPaint.setAlpha(127);
                    canvas.drawCircle(x, y, CalendarStyles.textSizeLarge, myPaint);
                    x=x+2*h;
                    myPaint.setStyle(Paint.Style.FILL);
                }
                if ( type1Count !=0 ){
                    drawn++;
                    myPaint.setColor(getResources().getColor(R.color.event_type1));
                    if ( !inCurrentMonth ) myPaint.setAlpha(127);
                    canvas.drawCircle(x, y, CalendarStyles.textSizeLarge , myPaint);
                    x=x+2*h;
                }
                if ( type2Count!=0 ){
                    for(int i=0; i<type2Ids.size(); i++){
                        drawn++;
                        myPaint.setColor(getResources().getColor(R.color.event_type2));
                        if ( !inCurrentMonth ) myPaint.setAlpha(127);
                        canvas.drawCircle(x, y, CalendarStyles.textSizeLarge , myPaint);
                        x=x+2*h;
                        // After every fifth circle counted in drawn, the row wraps back to x = h
                        // and moves up by 2h; the today and type 1 circles count toward this but
                        // do not trigger the wrap themselves.
                        if ( drawn%5==0 ){
                            x = h;
                            y = y-2*h;
                        }
                    }
                }
                if ( type3Count !=0 ){
                    for(int i=0; i<type3Ids.size(); i++){
                        drawn++;
                        myPaint.setColor(getResources().getColor(R.color.event_type3));
                        if ( !inCurrentMonth ) myPaint.setAlpha(127);
                        canvas.drawCircle(x, y, CalendarStyles.textSizeLarge , myPaint);
                        x=x+2*h;
                        if ( drawn%5==0 ){
                            x = h;
                            y = y-2*h;
                        }
                    }
                }
                // Remaining slots up to n are filled with the type 4 colour, so this loop draws
                // one circle per type 4 id when the earlier loops drew one per type 2 and type 3
                // id.
                for(int i=drawn; i<n; i++){
                    drawn++;
                    myPaint.setColor(getResources().getColor(R.color.event_type4));
                    if ( !inCurrentMonth ) myPaint.setAlpha(127);
                    canvas.drawCircle(x, y, CalendarStyles.textSizeLarge , myPaint);
                    x=x+2*h;
                    if ( drawn%5==0 ){
                        x = h;
                        y = y-2*h;
                    }
                }
                cumulated = true;
            } else {
                // The first item keeps its large icon, the others are drawn as a row of small circles
                float x = CalendarStyles.textSizeMedium;
                float y = f_height - CalendarStyles.textSizeMedium;
                // The first item in the order today, type 1, type 2 ids, type 3 ids, type 4 ids is
                // left out here because it gets the large icon below; firstSkipped becomes true
                // once that item has been passed.
                int counted = this.isToday ? 1 : 0;
                myPaint.setStyle(Paint.Style.FILL);
                boolean firstSkipped;
                int drawn;
                if ( type1Count != 0 ){
                    // With today present, today holds the large icon, so type 1 takes the first
                    // small circle at drawn = 0.
                    if ( counted != 0 ){
                        myPaint.setColor(getResources().getColor(R.color.event_type1));
                        if ( !inCurrentMonth ) myPaint.setAlpha(127);
                        canvas.drawCircle(x, y, CalendarStyles.textSizeLarge, myPaint);
                        drawn = 1;
                    } else {
                        drawn = 0;
                    }
                    firstSkipped = true;
                    counted++;
                } else {
                    firstSkipped = counted != 0;
                    drawn = 0;
                }
                // Example: not today, no type 1, two type 2 ids and one type 4 id gives n = 3; the
                // first type 2 id is skipped, the second is drawn at x and the type 4 circle at x
                // + 2 × textSizeMedium.
                if ( type2Count != 0 ){
                    for(int i=0; i<type2Ids.size(); i++){
                        if ( firstSkipped ){
                            myPaint.setColor(getResources().getColor(R.color.event_type2));
                            if ( !inCurrentMonth ) myPaint.setAlpha(127);
                            // The position comes from drawn, so circles pack left to right without
                            // gaps.
                            canvas.drawCircle(drawn * 2f * CalendarStyles.textSizeMedium + x, y, CalendarStyles.textSizeLarge, myPaint);
                            drawn++;
                        } else {
                            firstSkipped = true;
                        }
                        counted++;
                    }
                }
                if ( type3Count != 0 ){
                    for(int i=0; i<type3Ids.size(); i++){
                        if ( firstSkipped ){
                            myPaint.setColor(getResources().getColor(R.color.event_type3));
                            if ( !inCurrentMonth ) myPaint.setAlpha(127);
                            canvas.drawCircle(drawn * 2f * CalendarStyles.textSizeMedium + x, y, CalendarStyles.textSizeLarge, myPaint);
                            drawn++;
                        } else {
                            firstSkipped = true;
                        }
                        counted++;
                    }
                }
                // counted carries on from the loops above, so this covers exactly the type 4 slots
                // left up to n.
                for(; counted<n; counted++){
                    if ( firstSkipped ){
                        myPaint.setColor(getResources().getColor(R.color.event_type4));
                        if ( !inCurrentMonth ) myPaint.setAlpha(127);
                        canvas.drawCircle(drawn * 2f * CalendarStyles.textSizeMedium + x, y, CalendarStyles.textSizeLarge, myPaint);
                        drawn++;
                    } else {
                        firstSkipped = true;
                    }
                }
            }
        }

        // Only one large icon is drawn, chosen by priority: today, then type 1, type 2, type 3 and
        // type 4.
        if (!cumulated){
            myPaint.setAntiAlias(true);//smooth
            myPaint.setStyle(Paint.Style.FILL);

            if( type1Count !=0 && ! this.isToday ){
                // The drawable name is an underscore plus the desc of entry type1Count - 1; if no
                // drawable has that name, nothing is drawn.
                String drawableName = "_"+ Single.e1Array_[type1Count -1].getDesc() ;
                this.drawDrawableByName(getResources(), canvas, f_width, f_height, drawableName, p);
            }
            if ( type2Count !=0 && type1Count ==0 && !this.isToday ){
                String drawableName = "_"+ Single.e2Array_[type2Count -1].getDesc() ;
                this.drawDrawableByName(getResources(), canvas, f_width, f_height, drawableName, p);
            }
            if ( type3Count !=0 && type1Count ==0 && type2Count ==0 && !this.isToday ){
                String drawableName = "_"+ Single.e3Array_[type3Count -1].getDesc() ;
                this.drawDrawableByName(getResources(), canvas, f_width, f_height, drawableName, p);
            }
            if ( hset4_n !=0 && type1Count ==0 && type2Count ==0 && type3Count ==0 && !this.isToday ) {
                // The type 4 icon name comes from Util, switched by useAlternateDrawable.
                String drawableName = Util.getDrawableName(!this.useAlternateDrawable);
                this.drawDrawableByName(getResources(), canvas, f_width, f_height, drawableName, p);
            }
            if (this.isToday){
                // The icon for today is chosen by whether the day is in the current month.
                Drawable myToday = this.inCurrentMonth? CalendarStyles.iconRight: CalendarStyles.iconLeft;
                // Square icon of side width - 12 with 6 px side margins; 0.61538464 of the spare
                // height goes above it, so it sits below centre. Example: width 100 and height 120
                // give side 88 and top offset 19.
                int iconSize = width-12, topoffset = (int)((height-iconSize)*0.61538464f);
                myToday.setBounds(6, topoffset, width-6, topoffset + iconSize);
                myToday.draw(canvas);
            }
        }


        myPaint.setStyle(Paint.Style.FILL);
        //purnima icon on top right
        if ( isPurnima ) {
            myPaint.setColor(getResources().getColor(R.color.event_purnima));
            if (!inCurrentMonth) myPaint.setAlpha(127);
            // Circle near the top-right corner. For width 120: centre x = 120 - 12 - 10 - 1 = 97,
            // y = 12 + 10 + 2 = 24, radius 22.
            canvas.drawCircle(CalendarStyles.textSizeSmall - CalendarStyles.textSizeMedium - CalendarStyles.textSizeLarge - 1, CalendarStyles.textSizeMedium + CalendarStyles.textSizeLarge + 1 + 1, CalendarStyles.textSizeMedium + CalendarStyles.textSizeLarge, myPaint);
        }
        //amavasya icon on top right
        if ( isAmavasya ) {
            // Same position as the purnima circle, so when both flags are set amavasya covers it.
            myPaint.setColor(getResources().getColor(R.color.event_amavasya));
            if ( !inCurrentMonth ) myPaint.setAlpha(127);
            canvas.drawCircle(CalendarStyles.textSizeSmall -CalendarStyles.textSizeMedium-CalendarStyles.textSizeLarge-1, CalendarStyles.textSizeMedium+CalendarStyles.textSizeLarge+1+1, CalendarStyles.textSizeMedium+CalendarStyles.textSizeLarge, myPaint);
        }

        if(!inCurrentMonth) myPaint.setAlpha(255);

    }

    public final void drawDrawableByName(Resources resources, Canvas canvas, float f_width, float f_height, String name, Paint p) {
        // getIdentifier returns 0 when no drawable of that name exists in Current.packageName, so
        // an unknown name draws nothing.
        int icon_id = resources.getIdentifier(name, "drawable", Current.packageName);
        if (icon_id != 0) {
            Rect dstRect= new Rect(); canvas.getClipBounds(dstRect);
            Bitmap mIcon = BitmapFactory.decodeResource(resources, icon_id);
            Matrix matrix = new Matrix();
            // The bitmap is scaled evenly so its width becomes width - 4 and it is centred
            // horizontally. Example: width 100 and a bitmap 48 wide give scale 2, sw 96 and w_pad
            // 2.
            float scaleWidth = ((f_width-4) / mIcon.getWidth());
            float scaleHeight = scaleWidth;
            float sw = scaleWidth*mIcon.getWidth();
            float w_pad = (f_width-sw)/2;
            // The icon height is taken as a fixed ratio of its scaled width
            float h_pad = (f_height-sw*0.61538464f)/2;
            // postTranslate followed by preScale applies the scale first and the translation after
            // it, so the pads are in screen pixels.
            matrix.postTranslate(w_pad, h_pad); //pre-concat
            matrix.preScale(scaleWidth, scaleHeight); //pre-concat
            // A null paint draws at full opacity; days outside the month use the alpha 70 paint.
            canvas.drawBitmap(mIcon, matrix, this.inCurrentMonth? null: p);
        }
    }

    /**
     * Lightens days outside the month and draws the 1 px black left line; myPaint is left as a
     * black stroke, which later steps reset before they use it.
     */
    public final void drawBorder(float height, Canvas canvas, Paint myPaint) {
        myPaint.setColor(Color.BLACK);
        myPaint.setStyle(Paint.Style.STROKE);
        if( !inCurrentMonth ){
            Paint clearPaint = new Paint();
            // ADD mode brightens each pixel with a faint white wash instead of covering it.
            clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.ADD));
            clearPaint.setColor(Color.WHITE);
            clearPaint.setAlpha(30);
            canvas.drawPaint(clearPaint);
        }
        myPaint.setStrokeWidth(1);
        // The half-pixel x centres the 1 px line on the leftmost pixel column.
        canvas.drawLine(0.5f, 0, 0.5f, height+0.5f, myPaint);
    }

    @Override
    public void setSelected(boolean selected) {
        this.isSelected = selected;
    }

    /**
     * @param showOtherDates keep the cell visible when it is outside the month or range
     * @param inMonthAndRange the date is in the page's month and in the selectable range
     */
    public void setupSelection(boolean showOtherDates, boolean inMonthAndRange) {
        this.showPlaceholder = showOtherDates;
        this.inCurrentMonth = inMonthAndRange;
    }

    public final void refreshState() {
        // Enabled only for days in the month that are not marked disabled; hidden days use
        // INVISIBLE, so they keep their place in the grid. It reads the flags from setupSelection,
        // so call it after that.
        setEnabled(inCurrentMonth && !isDisabled);
        setVisibility( (inCurrentMonth || showPlaceholder) ? View.VISIBLE : View.INVISIBLE );
    }

}

/*
 * Holds one calendar event, either lunar (masa and tithi) or solar (month and day), and turns it
 * into solar dates for the current year. Visibility is modelled by solarDate being non-null, so
 * every date getter returns null while the event is hidden. calculateVisibilityInGaurabda creates
 * the empty date list, and addLunarToVisible2dArray registers the event with Util and sets masa13.
 * fillLocalDateArrayForMyEvents then reads masa13, adds dates to the list for type 4 events, and
 * relies on Current.chandravarsha and LunarCalendar.currentYear.
 */
package com.teltavio.calendar.gui;

import com.teltavio.calendar.Util;
import com.teltavio.calendar.corelib.Current;
import com.teltavio.calendar.corelib.LunarCalendar;
import com.mhuss.AstroLib.AstroDate;

import java.time.LocalDate;
import java.time.YearMonth;
import java.util.ArrayList;

public class VEvent extends AbstractEvent{
    /**
     * Constants with no initialiser hold 0. PERIOD_INITIAL and PERIOD_EVERY_Y are both 3, so an
     * event built with the first constructor counts as every-year.
     */
    public static byte DURATION_UNDEFINED;
    public static byte FRACTION_UNDEFINED;
    public static byte OFFSET_UNDEFINED;
    public static byte PERIOD_EVERY_Y = 3;
    public static byte PERIOD_EVERY_Y_FROM_THIS = 2;
    public static byte PERIOD_INITIAL = 3;
    public static byte PERIOD_ONE_TIME = 1;
    public static byte PERIOD_UNDEFINED;
    public static byte UNDEFINED_Y;
    public String name; // event name
    public String desc; // event description
    public byte type; // event type, 4 for my events
    protected byte key; // event key
    /**
     * Chooses lunar or solar handling in the visibility test and in date filling; only the second
     * constructor sets it, and the first leaves it true.
     */
    private boolean lunar=true;
    public int geo_idx;
    public int geo_dst;

    @Override
    public int getD() {
        return d;
    }
    @Override
    public String getDesc() {
        return desc;
    }
    @Override
    public int getDuration() {
        return duration;
    }
    @Override
    public int getFraction() {
        return fraction;
    }
    @Override
    public int getGeo_dst() {
        return geo_dst;
    }
    @Override
    public int getGeo_idx() {
        return geo_idx;
    }
    @Override
    public byte getKey() {
        return key;
    }
    @Override
    public int getM() {
        return m;
    }
    @Override
    public String getName() {
        return name;
    }
    @Override
    public int getOffset() {
        return offset;
    }
    @Override
    public int getPeriod() {
        return period;
    }
    @Override
    public int getY() {
        return y;
    }
    @Override
    public void setD(int d) {
        // The byte cast keeps only the low 8 bits, so a value above 127 wraps negative; setM casts
        // the same way.
        this.d = (byte)d;
    }
    @Override
    public void setDesc(String desc) {
        this.desc = desc;
    }
    public void setDuration(int duration) {
        this.duration = duration;
    }
    public void setFraction(int fraction) {
        this.fraction = fraction;
    }
    @Override
    public void setM(int m) {
        this.m = (byte)m;
    }
    @Override
    public void setName(String name) {
        this.name = name;
    }
    public void setOffset(int offset) {
        this.offset = offset;
    }
    @Override
    public void setExtendedProperties(int duration, int offset, int fraction, int period) {
        this.duration = duration;
        this.offset = offset;
        this.fraction = fraction;
        this.period = period;
    }
    @Override
    public void setPeriod(int period) {
        this.period = period;
    }
    @Override
    public void setY(int y) {
        this.y = y;
    }

    /**
     * Builds a lunar event that repeats every year, with year UNDEFINED_Y, a fixed geo_idx and
     * geo_dst 0; it starts hidden because solarDate is null.
     */
    public VEvent(byte type, byte key, String name, byte m, byte d, String desc){
        this.type=type;
        this.key=key;
        this.period=PERIOD_INITIAL;
        this.y=UNDEFINED_Y;
        this.m=m;
        this.d=d;
        this.name=name;
        this.desc=desc;
        this.geo_idx=2248;
        this.geo_dst=0;
        this.solarDate=null;
        this.masa13=m; // myEvents doesn't support adhika masas
    }
    /**
     * Unlike the other constructor, this one does not assign period, so set it with setPeriod or
     * setExtendedProperties before visibility is tested.
     */
    public VEvent(boolean lunar,byte type, byte key, String name, int y, byte m, byte d, String desc, int geo_idx, int geo_dst){
        this.lunar=lunar;
        this.type=type;
        this.key=key;
        this.y=y;
        this.m=m;
        this.d=d;
        this.name=name;
        this.desc=desc;
        this.geo_idx=geo_idx;
        this.geo_dst=geo_dst;
        this.solarDate=null;
        this.masa13=m; // myEvents doesn't support adhika masas
    }
    @Override
    public boolean lunar(){return lunar;}

    @Override
    public void setVisible(){ solarDate =new ArrayList<LocalDate>(); }
    @Override
    public boolean isVisible(){ return solarDate !=null; }
    @Override
    public void setInVisible(){ solarDate =null; }


    @Override
    public boolean isVISIBLEinGaurabda(int new_year) {
        // Checks the period in order: undefined never shows and every-year always shows. The
        // year-bound periods compare the event year y with the given year, and a y of UNDEFINED_Y
        // matches any year.
        if (getPeriod() == PERIOD_UNDEFINED)
            return false;
        else if (getPeriod() == PERIOD_EVERY_Y)
            return true;
        else if (lunar){
            if (getPeriod() == PERIOD_EVERY_Y_FROM_THIS)
                return (getY() == UNDEFINED_Y) || (new_year >= getY());
            else if (getPeriod() == PERIOD_ONE_TIME)
                return (getY() == UNDEFINED_Y) || (new_year == getY());
        }else {
            // Solar events compare y with the given year plus 1486. A one-time solar event also
            // matches when y is one more, so y = 1500 matches new_year 14 and 13.
            new_year=new_year+1486;
            if (getPeriod() == PERIOD_EVERY_Y_FROM_THIS)
                return (getY() == UNDEFINED_Y) || (new_year >= getY());
            else if (getPeriod() == PERIOD_ONE_TIME)
                return (getY() == UNDEFINED_Y) || (new_year == getY()) || (new_year+1==getY());
        }
        // Any other period value is treated as not visible.
        return false;
    }

    @Override
    public boolean calculateVisibilityInGaurabda(int g_year){
        // Events of any type other than 4 are always made visible; type 4 events only when the
        // year test passes. setVisible replaces the list with a new empty one on each call, and an
        // event that fails the test is not hidden here.
        if ((type!=4) || (isVISIBLEinGaurabda(g_year))){
            setVisible();
        }
        return isVisible();
    }

    /**
     * null means hidden; a non-null list, even an empty one, means visible.
     */
    ArrayList<LocalDate> solarDate;
    @Override
    public ArrayList<LocalDate> getSolarDateArray(){
        if(isVisible()) return this.solarDate;
        else return null;
    }
    @Override
    public LocalDate getSolarDate() {
        if(isVisible()) {
            // Returns the first stored date, or null when there is none.
            if (isEmptySolarDate()) return null;
            else return this.solarDate.get(0);
        }
        else return null;
    }
    @Override
    public void setSolarDate(LocalDate solarDate) {
        // Hidden events drop the date, because the list is null.
        if(!isVisible()) return;
        // duration picks the unit used to shift the date by offset: -1 years, -2 months, -4 weeks,
        // -8 days; 0 and any other value keep the date as it is. Example: duration -4 with offset
        // 2 stores a date two weeks later.
        switch (this.duration){
            case 0: break;
            case -1: solarDate=solarDate.plusYears(this.offset); break;
            case -2: solarDate=solarDate.plusMonths(this.offset); break;
            case -4: solarDate=solarDate.plusWeeks(this.offset); break;
            case -8: solarDate=solarDate.plusDays(this.offset); break;
        }
        // Dates build up across calls; only setVisible or setInVisible clears them.
        this.solarDate.add(solarDate);
    }
    @Override
    public boolean isEmptySolarDate() {
        if(isVisible()) return this.solarDate.isEmpty();
        else return true;
    }
    private int masa13;
    @Override
    public void addLunarToVisible2dArray(){ // Adds the event to the visible lunar or solar events
        if( !isVisible() ) return;
        // Solar type 4 events register by key alone; lunar events register with the adjusted masa
        // and the day.
        if( type == 4 ){
            if(!lunar){
                Util.addSolarEventToVISIBLE(4,this.key);
            }else{
                // m and d are 1-based, while adjustMasa takes 0-based values. The
                // +1 gives a masa from 1 to 13. fillLocalDateArrayForMyEvents reads masa13, which
                // holds m until this runs.
                masa13 = Current.chandravarsha.adjustMasa(this.m-1,this.d-1)+1;
                Util.addLunarEventToVISIBLE(type,(byte)masa13,d,this.key);
            }
        }else{
            masa13= Current.chandravarsha.adjustMasa(this.m-1,this.d-1)+1;
            Util.addLunarEventToVISIBLE(type,(byte)masa13,d,this.key);
        }
    }
    @Override
    public void fillLocalDateArrayForMyEvents(){
        if(type == 4){
            if (isVisible()){
                if(lunar){
                    LunarCalendar chandravarsha = Current.chandravarsha;
                    // ensureTithi runs first so the tithi data for day d is ready before it is
                    // read; masa13 - 1 and d - 1 turn the 1-based values into array indexes.
                    chandravarsha.ensureTithi(masa13, d);
                    double tithi_start_lt = chandravarsha.masas[masa13-1].getAppointedTithiSunriseLT(d-1, chandravarsha.isPrimeLocation);
                    // Half a day is added to the sunrise value before AstroDate turns it into a
                    // calendar date, which setSolarDate then shifts by duration and offset.
                    double tithi_start_noLT = tithi_start_lt+0.5;
                    AstroDate nextFest= new AstroDate(tithi_start_noLT);
                    setSolarDate(LocalDate.of(nextFest.year, nextFest.month, nextFest.day));
                }else{
                    int gaur_y = LunarCalendar.currentYear;
                    // Solar dates are added straight to the list, so duration and offset are not
                    // applied. Only dates that exist (no 31 February) and pass isInRange are kept,
                    // checked in this year and the next.
                    if (d <= YearMonth.of(gaur_y,m).lengthOfMonth() && LunarCalendar.isInRange(d,m,gaur_y)) this.solarDate.add(LocalDate.of(gaur_y,m,d));
                    // The same check runs for the following year, so a solar event can get up to
                    // two dates. YearMonth.of throws if m is outside 1 to 12.
                    gaur_y++;
                    if (d <= YearMonth.of(gaur_y,m).lengthOfMonth() && LunarCalendar.isInRange(d,m,gaur_y)) this.solarDate.add(LocalDate.of(gaur_y,m,d));
                }
            }
        }
    }
}

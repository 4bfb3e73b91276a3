/*
 * A form field that keeps a date and/or time as text written in a placeholder pattern such as
 * "{day}-{month}-{year}", and shows that text through a second display pattern. The constructor
 * reads the field's settings from the project stream. Newer streams give both patterns directly,
 * while older ones give numeric date and time preferences that are turned into a single pattern. A
 * tap either stamps the current time or opens date and time pickers; each result is formatted with
 * pattern, stored through setValueFromText, then parsed back and reformatted with displayPattern
 * for the screen. With formatType 3 the field follows a MathPoint that onReady links, turning its
 * minutes into a calendar, and evaluate turns the field's own value back into minutes.
 */
package com.quanolix.app.project;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.quanolix.app.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import app.core.LanguageManager;
import app.relay.PointValue;
import app.relay.ProtocolReader;

/**
 * Suppresses the lint warning about SimpleDateFormat being built without a locale, as
 * formatCalendar does for weekday and month names.
 */
@SuppressLint("SimpleDateFormat")
public final class TimePoint extends FormField implements View.OnClickListener, DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener, MathPoint.Evaluable{
    /**
     * Null until createView runs and again after clearViews; updateDisplay and onClick return
     * early while it is null.
     */
    private TextView display;
    /**
     * Set in onReady only when mathRef names a MathPoint; onDependencyChanged ignores changes from
     * any other field.
     */
    private MathPoint linkedMath;
    /**
     * Pattern the stored value is written and parsed in, as opposed to displayPattern, which is
     * only used for what the user sees.
     */
    private String  pattern;
    private String  displayPattern;
    /**
     * 0 makes a tap stamp the current time, 3 links the field to a math point and disables
     * tapping, and other values open pickers; old encodings always set 0.
     */
    private int     formatType;
    private String  mathRef;
    /**
     * Width in row units, converted by dpRowHeight in createView; zero adds the display with no
     * minimum width and no margin.
     */
    private int     minWidth;
    private boolean fillNow;
    private boolean readOnly;
    
    //######################################################################
    //# InitData
    //######################################################################
    public TimePoint(Project project, ProtocolReader reader)throws Exception{
        // The base class reads the shared field data first, so the reads below must follow in
        // exactly this stream order.
        super(project, reader);
        
        if(project.version >= 33){
            //version 33+ uses new field encoding
            displayPattern = reader.readByteString();
            pattern     = reader.readByteString();
            formatType  = reader.readInt();
            fillNow     = reader.readBoolean();
            readOnly    = reader.readBoolean();
            minWidth    = reader.readInt();
            // The math link name comes from the attributes, not from the stream; an empty name
            // counts as no link.
            if(formatType == 3){
                //math type
                mathRef = attributes.getString("math", null);
                if(mathRef != null && mathRef.isEmpty())mathRef = null;
            }
        }else{
            //versions below 33 use old field encoding
            int datePref = reader.readInt();
            // Older streams omit fields added later, so each read depends on the project version
            // and falls back to 0 or false.
            int timePref = (project.version >= 4) ? reader.readInt() : 0;
            
            fillNow      = reader.readBoolean();
            readOnly     = (project.version >= 6)  ? reader.readBoolean() : false;
            minWidth     = (project.version >= 19) ? reader.readInt() : 0;
            // Streams before version 21 stored a smaller width unit, so it is scaled, e.g. stored
            // 4 becomes 20.
            if(project.version < 21) minWidth *= 5;
            
            // Old date preferences map to fixed placeholder patterns; the time part is appended
            // after this.
            switch(datePref){
                case 0: displayPattern = "";                            break;//no date
                case 1: displayPattern = "{year}-{month}-{day}";        break;//YYYY-MM-DD
                case 2: displayPattern = "{day}-{month}-{year}";        break;//DD-MM-YYYY
                case 3: displayPattern = "{month}-{day}-{year}";        break;//MM-DD-YYYY
                case 4: displayPattern = "{day}-{month-short}-{year}";  break;//DD-abbreviated month-YYYY
                default: displayPattern = "UNKNOWN-FORMAT";             break;//unknown date
            }
            
            // The space is added only when both parts exist, e.g. date 1 and time 1 give
            // "{year}-{month}-{day} {hour-24:2}:{minute:2}".
            if(timePref > 0 && displayPattern.length() > 0)displayPattern += " ";
            switch(timePref){
                case 0: displayPattern += "";                                                               break;//no time
                case 1: displayPattern += "{hour-24:2}:{minute:2}";                                         break;//HH:MM
                case 2: displayPattern += "{hour-24:2}:{minute:2}:{second:2}";                              break;//HH:MM:SS
                case 3: displayPattern += "{hour-24:2}:{minute:2}:{second:2}";                              break;//HH:MM:SS
                case 4: displayPattern += "{hour-24:2}:{minute:2}:{second:2}:{millisecond:3}";              break;//HH:MM:SS:MS
                default: displayPattern += "UNKNOWN-FORMAT";                                                break;//unknown time
            }
            // Old encodings store and show the value in the same pattern.
            pattern = displayPattern;
            
            formatType = 0;
        }
    }
    
    
    
    //########################################
    //# Interpretation
    //########################################
    public static String formatCalendar(Calendar calendar, String pattern){
        // A null calendar gives null, which callers pass straight on to setValueFromText.
        if(calendar == null)return null;
        
        Date date     = calendar.getTime();
        // Placeholders are replaced one by one, and text that matches no placeholder stays as it
        // is. Single-digit parts get a leading zero in the ":2" forms, e.g. day "7" becomes "07".
        String text   = pattern;
        
        String day    = "" + calendar.get(Calendar.DAY_OF_MONTH);
        text = text.replace("{day}",    day);
        text = text.replace("{day:2}",  (day.length()    == 2 ? day   : "0" + day));
        
        String month  = "" + (calendar.get(Calendar.MONTH) + 1);
        text = text.replace("{month}",  month);
        text = text.replace("{month:2}",(month.length()  == 2 ? month : "0" + month));
        
        String year   = "" + calendar.get(Calendar.YEAR);
        text = text.replace("{year}",   year);
        // Only a four-digit year is cut, e.g. 2024 becomes "24"; any other length is used whole.
        text = text.replace("{year:2}", (year.length() == 4 ? year.substring(2, 4) : year));
        
        String milli  = "" + calendar.get(Calendar.MILLISECOND);
        text = text.replace("{millisecond}",    milli);
        // Pads to three digits by taking part of "000", e.g. 5 becomes "005" and 45 becomes "045".
        text = text.replace("{millisecond:3}",  (milli.length()  < 3 ? "000".substring(milli.length()) + milli : milli));
        
        String second = "" + calendar.get(Calendar.SECOND);
        text = text.replace("{second}", second);
        text = text.replace("{second:2}",(second.length() == 2 ? second : "0" + second));
        
        String minute = "" + calendar.get(Calendar.MINUTE);
        text = text.replace("{minute}", minute);
        text = text.replace("{minute:2}",(minute.length() == 2 ? minute : "0" + minute));
        
        String hour12 = "" + calendar.get(Calendar.HOUR);
        // Calendar.HOUR runs from 0 to 11, so 0 is shown as 12 and noon and midnight read as 12.
        if(hour12.equals("0"))hour12 = "12";//12am is 0 in HOUR...
        text = text.replace("{hour-12}",    hour12);
        text = text.replace("{hour-12:2}",(hour12.length()  == 2 ? hour12 : "0" + hour12));
        
        String hour24 = "" + calendar.get(Calendar.HOUR_OF_DAY);
        text = text.replace("{hour-24}",    hour24);
        text = text.replace("{hour-24:2}",(hour24.length()  == 2 ? hour24 : "0" + hour24));
        
        // Names come from the default locale because these formatters are built without one.
        text = text.replace("{weekday-short}",  new SimpleDateFormat("EEE").format(date));
        text = text.replace("{weekday-long}",   new SimpleDateFormat("EEEE").format(date));
        text = text.replace("{month-short}",    new SimpleDateFormat("MMM").format(date));
        text = text.replace("{month-long}",     new SimpleDateFormat("MMMM").format(date));
        
        String amPm = (calendar.get(Calendar.AM_PM) == Calendar.AM ? "am" : "pm");
        text = text.replace("{am-pm}", amPm);
        text = text.replace("{AM-PM}", amPm.toUpperCase());
        
        return text;
    }
    
    /**
     * With timeOfDay the minutes count from midnight and are set on today's date, e.g. 605.5 gives
     * 10:05:30. Otherwise they count from 1970-01-01 00:00 in the local time zone.
     */
    public static Calendar toCalendar(double minutes, boolean timeOfDay){
        Calendar calendar = Calendar.getInstance();
        if(timeOfDay){
            int hour = (int)Math.floor(minutes / 60.0);
            minutes -= (double)(hour * 60);
            int minute = (int)Math.floor(minutes);
            minutes -= (double)minute;
            // The leftover fraction of a minute becomes rounded seconds; 59.99 seconds would round
            // to 60, so the value is capped at 59.
            int second = (int)((minutes * 60.0) + 0.5);
            if(second > 59)second = 59;
            
            calendar.set(Calendar.HOUR_OF_DAY,  hour);
            calendar.set(Calendar.MINUTE,       minute);
            calendar.set(Calendar.SECOND,       second);
        }else{
            Calendar tempFrom = Calendar.getInstance();
            // Month 0 is January; this set call leaves milliseconds untouched, so they are cleared
            // on the next line.
            tempFrom.set(1970, 0, 1, 0, 0, 0);
            tempFrom.set(Calendar.MILLISECOND,  0);
            
            long toMillis = tempFrom.getTimeInMillis() + (long)(minutes * 60000.0);
            calendar.setTimeInMillis(toMillis);
        }
        
        // Milliseconds are cleared in both branches so the result matches whole-second formats.
        calendar.set(Calendar.MILLISECOND,  0);
        return calendar;
    }
    
    /**
     * Turns the placeholder pattern into a SimpleDateFormat pattern, then parses with it; empty or
     * null text gives null.
     */
    public static Calendar parseCalendar(String date, String pattern){
        if(date == null)return null;
        if(date.length() == 0)return null;
        
        //quote the literal text between placeholders
        String format = "'" + pattern.replace("'", "(!!#!!)").replace("{", "'{").replace("}", "}'") + "'";
        format = format.replace("''", "")
                .replace("(!!#!!)", "''");
        
        format = format.replace("{day}",   "d");
        format = format.replace("{day:2}", "dd");
        
        format = format.replace("{month}",   "M");
        format = format.replace("{month:2}", "MM");
        
        format = format.replace("{year}",   "yyyy");
        format = format.replace("{year:2}", "yy");
        
        format = format.replace("{millisecond}",    "S");
        format = format.replace("{millisecond:3}",  "SSS");
        
        format = format.replace("{second}",     "s");
        format = format.replace("{second:2}",   "ss");
        
        format = format.replace("{minute}",     "m");
        format = format.replace("{minute:2}",   "mm");
        
        format = format.replace("{hour-12}",     "h");
        format = format.replace("{hour-12:2}",   "hh");
        
        format = format.replace("{hour-24}",     "H");
        format = format.replace("{hour-24:2}",   "HH");
        
        format = format.replace("{weekday-short}",  "EEE");
        format = format.replace("{weekday-long}",   "EEEE");
        format = format.replace("{month-short}",    "MMM");
        format = format.replace("{month-long}",     "MMMM");
        
        // Both am/pm placeholders map to the same letters, since SimpleDateFormat parses either
        // case.
        format = format.replace("{am-pm}", "aa");
        format = format.replace("{AM-PM}", "aa");
        // Any parse failure, including text that does not fit the pattern, gives null instead of
        // an exception.
        try{
            SimpleDateFormat formatter = new SimpleDateFormat(format, Locale.getDefault());
            formatter.setTimeZone(TimeZone.getDefault());
            Date parse = formatter.parse(date);
            if(parse == null)return null;
            
            Calendar valCal = Calendar.getInstance();
            valCal.setTime(parse);
            return valCal;
        }catch(Exception e){
            return null;
        }
    }
    
    
    
    //######################################################################
    //# Use
    //######################################################################
    private void updateDisplay(){
        // The display shows a translated prompt whenever the value is empty or does not parse in
        // pattern.
        if(display == null)return;
        
        // The value is stored in pattern and shown in displayPattern.
        Calendar valCal = parseCalendar(value.toString(), pattern);
        if(valCal != null){
            display.setText(formatCalendar(valCal, displayPattern));
        }else{
            display.setText(LanguageManager.translate("Point.Time.TapToSet"));
        }
    }
    
    @Override
    public void onReady(){
        super.onReady();
        
        //Connect dependencies
        if(mathRef != null){
            // The link is made only when the registry returns a MathPoint; any other result leaves
            // linkedMath null.
            FormField field = PointRegistry.findPoint(mathRef);
            if(field instanceof MathPoint){
                linkedMath = (MathPoint)field;
                linkedMath.addDependent(this);
            }
        }
    }
    
    @Override
    public void onDependencyChanged(FormField field){
        if(linkedMath != field)return;//irrelevant
        
        if( PointRegistry.readOnly)return;//no writes when read only
        
        // Any date placeholder makes the math number count as minutes since 1970; otherwise it is
        // a time of day, e.g. 90 with "{hour-24:2}:{minute:2}" gives "01:30".
        boolean days = pattern.contains("{day")
                   || pattern.contains("{month")
                   || pattern.contains("{year")
                   || pattern.contains("{week");
        
        setValueFromText(formatCalendar(toCalendar(linkedMath.getNumericValue(), !days), pattern));
    }
    
    @Override
    public void setValue(PointValue newValue){
        // The display is refreshed only when applyValue returns true.
        if(applyValue(newValue))updateDisplay();
    }
    
    @Override
    public void refreshText(){
        super.refreshText();
        
        //If time and no value, set "now"
        if(fillNow && formatType != 3 && value.toString().length() == 0){
            setValueFromText(formatCalendar(Calendar.getInstance(), pattern));
        }
    }
    
    @Override
    public void resetVisibility(){
        super.resetVisibility();
        
        if(linkedMath == null)return;
        if(PointRegistry.readOnly)return;
        //If time linked to a math and value is empty, attempt dependency action
        if(value == null || value.toString().isEmpty()){
            onDependencyChanged(linkedMath);
        }
    }
    
    @Override
    public double evaluate()throws Exception{
        // Text that does not parse in pattern makes math evaluation fail with an exception.
        Calendar cal = parseCalendar(value.toString(), pattern);
        if(cal == null)throw new Exception("Invalid date/time");
        
        //check year for time only format...
        int year = cal.get(Calendar.YEAR);
        // Years below 1700 give minutes from the clock fields only, e.g. 10:05:30.000 gives 605 +
        // 30000/60000 = 605.5.
        if(year < 1700){//time-only value: minutes since midnight
            double minutes = (cal.get(Calendar.HOUR_OF_DAY) * 60) + cal.get(Calendar.MINUTE);
            double seconds = (cal.get(Calendar.SECOND) * 1000) + cal.get(Calendar.MILLISECOND);
            minutes += seconds / 60000.0;
            return minutes;
        }
        
        //minutes since 1970-01-01 00:00 local time
        Date   date     = cal.getTime();
        TimeZone zone   = TimeZone.getDefault();
        
        Calendar tempTo = Calendar.getInstance();
        tempTo.setTimeZone(zone);
        tempTo.set(1970, 0, 1, 0, 0, 0);
        tempTo.set(Calendar.MILLISECOND, 0);
        Date tempDate = tempTo.getTime();
        
        // The difference is taken in milliseconds and divided into minutes, e.g. 1970-01-02 00:00
        // local gives 1440.
        double milliDiff = date.getTime() - tempDate.getTime();
        return (milliDiff / 60000.0);
    }
    
    //######################################################################
    //# View
    //######################################################################
    @Override
    public void onClick(View v){
        // Scrolling and hiding the keyboard happen before the checks, so they occur even when the
        // tap changes nothing.
        scrollToView();
        hideKeyboard();
        
        if(v == null)return;
        if(display == null)return;
        
        if(PointRegistry.readOnly)return;//no changes when read only
        // With a value present, readOnly keeps it, and without fillNow a tap clears it so the next
        // tap sets it again. With fillNow the code falls through to stamp again or reopen the
        // pickers.
        if(value != null && value.toString().length() > 0){
            if(readOnly)return;//never overwrite value when read only
            if(!fillNow){
                setValue(new PointValue());
                return;//no fill now, tap resets
            }
        }
        
        
        // Type 0 stores the current time straight away, with no dialog.
        if(formatType == 0){
            //update to now
            setValueFromText(formatCalendar(Calendar.getInstance(), pattern));
        }else{
            //open picker dialog
            Calendar valCal = parseCalendar(value.toString(), pattern);
            // A value that does not parse makes the pickers start at the current time.
            if(valCal == null)valCal = Calendar.getInstance();
            
            Dialog dialog;
            // Date patterns open the date picker first; onDateSet then opens the time picker if
            // the pattern also has time parts.
            if(pattern.contains("{day")
            || pattern.contains("{month")
            || pattern.contains("{year")
            || pattern.contains("{week")){
                dialog = new DatePickerDialog(v.getContext(), this, valCal.get(Calendar.YEAR), valCal.get(Calendar.MONTH), valCal.get(Calendar.DAY_OF_MONTH));
            }else if(pattern.contains("{hour")
                 ||  pattern.contains("{minute")
                 ||  pattern.contains("{second")){
                // The picker uses 24-hour mode unless the pattern has a 12-hour placeholder.
                dialog = new TimePickerDialog(v.getContext(), this, valCal.get(Calendar.HOUR_OF_DAY), valCal.get(Calendar.MINUTE), !pattern.contains("{hour-12"));
            }else{
                //Unknown type
                return;
            }
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
        }
    }
    
    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth){
        // Starting from the current value keeps its time part while the date changes.
        Calendar valCal = parseCalendar(value.toString(), pattern);
        if(valCal == null)valCal = Calendar.getInstance();
        
        valCal.set(Calendar.YEAR,         year);
        valCal.set(Calendar.MONTH,        monthOfYear);
        valCal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        // The date is stored before the time picker opens, so it is kept even if that picker is
        // cancelled.
        setValueFromText(formatCalendar(valCal, pattern));
        
        if(pattern.contains("{hour")
        || pattern.contains("{minute")
        || pattern.contains("{second")){
            //show time dialog if type
            Dialog dialog = new TimePickerDialog(view.getContext(), this, valCal.get(Calendar.HOUR_OF_DAY), valCal.get(Calendar.MINUTE), !pattern.contains("{hour-12"));
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
        }
    }
    
    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute){
        Calendar valCal = parseCalendar(value.toString(), pattern);
        if(valCal == null)valCal = Calendar.getInstance();
        
        valCal.set(Calendar.HOUR_OF_DAY,        hourOfDay);
        valCal.set(Calendar.MINUTE,             minute);
        // Seconds and milliseconds are cleared because the time picker does not set them.
        valCal.set(Calendar.SECOND,             0);
        valCal.set(Calendar.MILLISECOND,        0);
        setValueFromText(formatCalendar(valCal, pattern));
    }
    
    //######################################################################
    //$$VIEW
    //######################################################################
    @Override
    public View createView(Context context){
        //build base view
        super.buildView(context, minWidth > 0);
        
        //Value Input
        display = new EditText(context);
        // A read-only registry gets a static background instead of the clickable one.
        display.setBackgroundResource(PointRegistry.readOnly ? R.drawable.edit_static : R.drawable.edit_click);
        display.setCompoundDrawablesWithIntrinsicBounds(0, 0, 2131099696, 0);
        display.setInputType(InputType.TYPE_CLASS_DATETIME|InputType.TYPE_DATETIME_VARIATION_NORMAL);
        display.setLines(1);
        display.setMaxLines(1);
        display.setGravity(Gravity.CENTER);
        //Disable keyboard
        display.setCursorVisible(false);                        //hide cursor
        // Removing the key listener and focus keeps the keyboard closed, so the value can change
        // only through taps.
        display.setKeyListener(null);                           //prevent keyboard from opening
        display.setFocusable(false);                            //prevent keyboard from opening
        // Math-linked fields and read-only registries get no click listener, so tapping cannot
        // change them.
        if(!PointRegistry.readOnly && formatType != 3)display.setOnClickListener(this);//click to open dialog
        
        if(minWidth > 0){
            // A minimum width also adds an 8 dp left margin; without one the display uses default
            // layout parameters.
            display.setMinimumWidth(FormField.dpRowHeight(minWidth));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.leftMargin = FormField.dpToPxInt(8);
            layout.addView(display, lp);
        }else{
            layout.addView(display);
        }
        
        // Shows the current value at once, since setValue refreshes only after this view exists.
        updateDisplay();
        
        return layout;
    }
    
    @Override
    public void clearViews(){
        super.clearViews();
        
        // Dropping the reference makes later updates skip the released view until createView runs
        // again.
        display = null;
    }
}

/*
 * Draws one day of the user's schedule: 24 labelled hour rows with half-hour guides, then a
 * rounded, colored box for each undeleted userScheduleItems row whose start lies in the 24 hours
 * after currentDate. The picture is rendered once into a cached bitmap and reused until
 * setCurrentDate or removeEventWithRowid clears the cache or the measured width changes. Each
 * redraw records every box's rowid and rectangle in parallel lists, which the gesture callbacks
 * search to open the tapped item or to show a context menu carrying the long-pressed rowid.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class ScheduleView extends View implements GestureDetector.OnGestureListener {
    /**
     * Fully drawn day; null means the next onDraw must render it again.
     */
    Bitmap cache;

    Date currentDate;

    private GestureDetector gestureDetector;
    /**
     * Parallel with drawnItemRectangles: index i of both lists belongs to the same box, in query
     * order (ascending start).
     */
    private ArrayList<Long> drawnItems;
    private ArrayList<RectF> drawnItemRectangles;

    /**
     * Rowid of the box last long-pressed, handed to the menu through getContextMenuInfo.
     */
    long contextMenuRowid;

    /**
     * One hour row in dp; at 320 dpi the scale is 2, so an hour is 88 px and the whole day 2112
     * px.
     */
    final float HOUR_RENDER_HEIGHT = 44;
    
    public ScheduleView(Context context) {
        super(context);
        
        initView(context);
    }

    public ScheduleView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initView(context);
    }
    
    private void initView(Context context) {
        gestureDetector = new GestureDetector(context, this);
        // Needed so onLongPress fires and can open the context menu.
        gestureDetector.setIsLongpressEnabled(true);
    }
    
    public void setCurrentDate(Date date) {
        currentDate = date;
        
        // Dropping the bitmap first makes onDraw rebuild it instead of repainting the previous
        // day.
        resetCache();
        invalidate();
    }
    
    public Date getCurrentDate() {
        return currentDate;
    }

    protected void onDraw(Canvas canvas) {
        // Only width is compared because measureHeight always yields the same one-day height for a
        // given density.
        if (cache == null || cache.getWidth() != this.getMeasuredWidth()) {
            if (cache != null) {
                // Frees the old pixels at once rather than waiting for garbage collection.
                cache.recycle();
            }
            cache = Bitmap.createBitmap(this.getMeasuredWidth(), this.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
            innerDraw(new Canvas(cache));
        }
        
        canvas.drawBitmap(cache, 0, 0, null);
    }

    
    public void resetCache() {
        cache = null;
    }
    
    private void innerDraw(Canvas canvas) {
        // New lists on each render so hit tests only see boxes on the current bitmap.
        drawnItems = new ArrayList<Long>();
        drawnItemRectangles = new ArrayList<RectF>();

        try {
        // Converts dp to pixels: 160 dpi gives 1.0, 240 dpi gives 1.5.
        float scale = (float) (getContext().getResources().getDisplayMetrics().densityDpi / 160.0);
        float hourScaledHeight = HOUR_RENDER_HEIGHT * scale;
        Paint brush = new Paint();
        Paint whitebrush = new Paint();
        Paint darkBrush = new Paint();
        brush.setARGB(255, 155, 155, 155);
        brush.setTypeface(Typeface.SANS_SERIF);
        brush.setTextSize(11 * scale);
        darkBrush.setARGB(255, 80, 80, 80);
        whitebrush.setARGB(255, 255, 255, 255);
        
        TextPaint textPaint = new TextPaint(whitebrush);
        textPaint.setTypeface(Typeface.SANS_SERIF);
        textPaint.setTextSize(13 * scale);
        
        // Divider at 50 dp separates hour labels on the left from item boxes on the right.
        canvas.drawLine(50 * scale, 0, 50 * scale, this.getMeasuredHeight(), brush);
        
        GregorianCalendar date = new GregorianCalendar(FMDatabase.getTimeZone(this.getContext()));
        date.setTime(currentDate);
        // Starts the label calendar at midnight of currentDate's day in the database time zone, so
        // row 0 reads "12 AM" and each row adds one hour.
        date.set(Calendar.HOUR_OF_DAY, 0);
        date.set(Calendar.MINUTE, 0);
        date.set(Calendar.SECOND, 0);
        SimpleDateFormat formatter = new SimpleDateFormat("h a");
        formatter.setTimeZone(FMDatabase.getTimeZone(getContext()));
        for (int i = 0; i < 24; i++) {
            canvas.drawLine(0, i * hourScaledHeight, getMeasuredWidth(), i * hourScaledHeight, brush);
            // Darker line across the item column marks the half hour.
            canvas.drawLine(50 * scale, i * hourScaledHeight + hourScaledHeight / 2, getMeasuredWidth(), i * hourScaledHeight + hourScaledHeight / 2, darkBrush);
            String hourText = formatter.format(date.getTime());
            // Right-aligns the label against the divider, with its baseline one text size below
            // the row's top line.
            canvas.drawText(hourText, 50 * scale - brush.measureText(hourText), i * hourScaledHeight + brush.getTextSize(), brush);
            date.add(Calendar.HOUR_OF_DAY, 1);
        }
        
        SimpleDateFormat df = new SimpleDateFormat("yyyy MM dd HH:mm:ss");
        
        // Bounds are in epoch seconds, matching the date column, and run from currentDate itself
        // for 86400 seconds.
        long dayStart = currentDate.getTime() / 1000;
        long dayEnd = currentDate.getTime() / 1000 + 86400;
        Cursor items = UserDatabase.getDatabase(this.getContext()).rawQuery("SELECT rowid, name, date, duration, color FROM userScheduleItems WHERE IFNULL(isDeleted,0) <> 1 AND date >= ? AND date < ? ORDER BY date", new String[] {Long.toString(dayStart), Long.toString(dayEnd)});
        while (items.moveToNext()) {
            // Hours from currentDate to the item start; an item 5400 s later gives 1.5, so its top
            // sits halfway through row 1.
            double startInHours = (items.getDouble(2) - currentDate.getTime() / 1000.0) / 3600;
            // Duration is stored in minutes: 90 becomes 1.5 hours, one and a half rows tall.
            double durationInHours = items.getDouble(3) / 60.0;
            
            Paint itemPaint = new Paint();
            // Unpacks an RGB int: 0x3366CC gives red 0x33, green 0x66, blue 0xCC; alpha is always
            // opaque.
            itemPaint.setARGB(255, (items.getInt(4) >> 16 & 0xFF), (items.getInt(4) >> 8 & 0xFF), (items.getInt(4) & 0xFF));
            
            // Box runs from the divider to the right edge, top and bottom scaled from hours to
            // pixels.
            RectF itemRect = new RectF(50 * scale, (float) (startInHours * hourScaledHeight), getMeasuredWidth(), (float) ((startInHours + durationInHours) * hourScaledHeight));
            canvas.drawRoundRect(itemRect, 10 * scale, 10 * scale, itemPaint);
            
            // Save, clip and translate keep the title inside its box; restore undoes them before
            // the next item.
            canvas.save();
            canvas.clipRect(itemRect);
            // Wraps the title 20 dp narrower than the box, drawn 4 dp in from its top-left corner.
            StaticLayout titleLayout = new StaticLayout(items.getString(1), textPaint, (int)(itemRect.width() - 20 * scale), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
            canvas.translate(itemRect.left + 4 * scale, itemRect.top + 4 * scale);
            titleLayout.draw(canvas);
            canvas.restore();
            
            // Added together so both lists keep the same index for this box.
            drawnItems.add(items.getLong(0));
            drawnItemRectangles.add(itemRect);
        }
        
        items.close();
        } catch (Exception e) {
            System.out.println("BAHAHAH");
        }
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(measureWidth(widthMeasureSpec),
                measureHeight(heightMeasureSpec));
    }
    
    private int measureWidth(int measureSpec) {
        int result = 100; //Width used when the parent gives no constraint
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        // AT_MOST and EXACTLY both take the parent's size; only UNSPECIFIED falls back to 100.
        if (specMode != MeasureSpec.UNSPECIFIED)
        {
            //We were told how big to be
            result = specSize;
        }
        return result;
    }

    private int measureHeight(int measureSpec) {
        float scale = (float) (getContext().getResources().getDisplayMetrics().densityDpi / 160.0);
        // 24 hour rows, so the view is exactly one day tall.
        return (int)(24 * HOUR_RENDER_HEIGHT * scale);
    }

    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Claims the gesture only when it starts on a box; returning false for the down event
        // means the view receives no further events of that touch.
        for (RectF itemRectangle: drawnItemRectangles) {
            if (itemRectangle.contains(e.getX(), e.getY())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
            float velocityY) {
        return false;
    }

    @Override
    protected ContextMenuInfo getContextMenuInfo() {
        // Supplies the long-pressed rowid to whoever builds the context menu.
        ContextMenuInfo inf = new ContextMenuInfo();
        inf.rowid = contextMenuRowid;
        return inf;
    }
    
    public class ContextMenuInfo implements ContextMenu.ContextMenuInfo 
    {
        long rowid;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        // Searched from the end so overlapping boxes resolve to the one drawn last, which is on
        // top.
        for (int i = drawnItemRectangles.size() - 1; i >= 0; i--) {
            if (drawnItemRectangles.get(i).contains(e.getX(), e.getY())) {
                contextMenuRowid = drawnItems.get(i);
                this.showContextMenu();
                break;
            }
        }
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
            float distanceY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        for (int i = drawnItemRectangles.size() - 1; i >= 0; i--) {
            if (drawnItemRectangles.get(i).contains(e.getX(), e.getY())) {
                openEventWithRowid(drawnItems.get(i));
                break;
            }
        }
        // Reports the tap as handled even when it hit no box.
        return true;
    }
    
    public void openEventWithRowid(long rowid) {
        Cursor items = UserDatabase.getDatabase(this.getContext()).rawQuery("SELECT scheduleServerId, rowid FROM userScheduleItems WHERE rowid = ?", new String[] {Long.toString(rowid)});
        
        // Items with a non-empty scheduleServerId are matched to a schedules row by server id and
        // open EventDetail with that row's id; all others open EditEvent with the user item's own
        // rowid.
        if (items.moveToFirst() && !items.isNull(0) && items.getString(0).length() > 0) {
            Cursor scheduleId = FMDatabase.getDatabase(this.getContext()).rawQuery("SELECT rowid FROM schedules WHERE serverId = ?", new String[] {items.getString(0)});
            // A session that a later sync removed has no page to open.
            if (scheduleId.moveToFirst()) {
                Intent launchDetail = new Intent(getContext(), EventDetail.class);
                launchDetail.putExtra("id", scheduleId.getLong(0));
                getContext().startActivity(launchDetail);
            }
            
            scheduleId.close();
        } else {
            Intent launchDetail = new Intent(getContext(), EditEvent.class);
            launchDetail.putExtra("id", rowid);
            getContext().startActivity(launchDetail);
        }
        
        items.close();
    }
    
    public void removeEventWithRowid(long rowid) {
        // Deletes the row outright, then redraws so the box and its hit rectangle disappear.
        UserDatabase.getDatabase(getContext()).execSQL("DELETE FROM userScheduleItems WHERE rowid = ?", new String[] {Long.toString(rowid)});
        resetCache();
        invalidate();
    }
}

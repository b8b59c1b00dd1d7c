/*
 * Stand-in for CalendarView's CalendarView (com.haibin.calendarview, not served on Maven Central):
 * a month grid, starting at today's month, with a row of weekday initials. Days given through
 * setSchemeDate are marked with a dot, today is drawn in the accent colour, and scrollToPre /
 * scrollToNext show the month before / after. getCurYear/Month/Day are today's date (month 1-12).
 * The stand-in changes month only through those calls. Written from the callers in this project.
 */
package com.haibin.calendarview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class CalendarView extends View {
    private static final String[] WEEKDAYS = {"S", "M", "T", "W", "T", "F", "S"};

    private final java.util.Calendar today = java.util.Calendar.getInstance();
    /** First day of the month shown. */
    private final java.util.Calendar shown = java.util.Calendar.getInstance();
    private final Map<String, Calendar> schemes = new HashMap<>();
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private boolean monthViewScrollable = true;

    public CalendarView(Context context) {
        this(context, null);
    }

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        shown.set(java.util.Calendar.DAY_OF_MONTH, 1);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
        markPaint.setColor(0xFFF44C4C);
    }

    public int getCurYear() {
        return today.get(java.util.Calendar.YEAR);
    }

    public int getCurMonth() {
        return today.get(java.util.Calendar.MONTH) + 1;
    }

    public int getCurDay() {
        return today.get(java.util.Calendar.DAY_OF_MONTH);
    }

    /** Marks the given days; the map is keyed by Calendar.toString(). */
    public void setSchemeDate(Map<String, Calendar> schemeDates) {
        schemes.clear();
        if (schemeDates != null) schemes.putAll(schemeDates);
        invalidate();
    }

    public void setMonthViewScrollable(boolean scrollable) {
        monthViewScrollable = scrollable;
    }

    public void scrollToNext() {
        shown.add(java.util.Calendar.MONTH, 1);
        invalidate();
    }

    public void scrollToPre() {
        shown.add(java.util.Calendar.MONTH, -1);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize((int) (320 * density), widthMeasureSpec);
        int rowHeight = (int) (44 * density);
        setMeasuredDimension(width, resolveSize(rowHeight * 7, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cellW = getWidth() / 7f;
        float rowH = getHeight() / 7f;
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        float baseline = -(fm.ascent + fm.descent) / 2;
        textPaint.setColor(0xFF999999);
        for (int i = 0; i < 7; i++) {
            canvas.drawText(WEEKDAYS[i], cellW * (i + 0.5f), rowH / 2 + baseline, textPaint);
        }
        int year = shown.get(java.util.Calendar.YEAR);
        int month = shown.get(java.util.Calendar.MONTH) + 1;
        int offset = shown.get(java.util.Calendar.DAY_OF_WEEK) - 1;
        int days = shown.getActualMaximum(java.util.Calendar.DAY_OF_MONTH);
        for (int day = 1; day <= days; day++) {
            int cell = offset + day - 1;
            float cx = cellW * (cell % 7 + 0.5f);
            float cy = rowH * (cell / 7 + 1.5f);
            boolean isToday = year == getCurYear() && month == getCurMonth() && day == getCurDay();
            textPaint.setColor(isToday ? 0xFF3C98FF : 0xFF333333);
            canvas.drawText(String.valueOf(day), cx, cy + baseline, textPaint);
            if (schemes.containsKey(String.format(Locale.US, "%04d%02d%02d", year, month, day))) {
                canvas.drawCircle(cx, cy + rowH / 2 - 6 * density, 3 * density, markPaint);
            }
        }
    }
}

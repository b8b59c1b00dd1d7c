/*
 * Stand-in for patternview's PatternView (com.eftimoff.patternview, not served on Maven Central):
 * a 3 x 3 grid of dots the user joins with one stroke. The dots the finger passes are added to the
 * pattern in the order drawn (a dot lying exactly between two joined dots is added too); lifting
 * the finger reports the pattern to the OnPatternDetectedListener, and getPattern() returns it
 * until clearPattern(). Written from the callers in this project.
 */
package com.eftimoff.patternview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.eftimoff.patternview.cells.Cell;

import java.util.ArrayList;
import java.util.List;

public class PatternView extends View {
    public interface OnPatternDetectedListener {
        void onPatternDetected();
    }

    public interface OnPatternClearedListener {
        void onPatternCleared();
    }

    private static final int GRID = 3;

    private final List<Cell> pattern = new ArrayList<>();
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnPatternDetectedListener onPatternDetectedListener;
    private boolean drawing;
    private float fingerX, fingerY;

    public PatternView(Context context) {
        this(context, null);
    }

    public PatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        dotPaint.setColor(0xFF9E9E9E);
        linePaint.setColor(0xFF3C98FF);
        linePaint.setStrokeWidth(4 * density);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setOnPatternDetectedListener(OnPatternDetectedListener listener) {
        onPatternDetectedListener = listener;
    }

    /** The dots joined, in the order drawn. */
    public List<Cell> getPattern() {
        return new ArrayList<>(pattern);
    }

    public void clearPattern() {
        pattern.clear();
        drawing = false;
        invalidate();
    }

    private float cellSize() {
        return Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom()) / (float) GRID;
    }

    private float left() {
        return getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - cellSize() * GRID) / 2;
    }

    private float top() {
        return getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - cellSize() * GRID) / 2;
    }

    private float centerX(int column) {
        return left() + cellSize() * (column + 0.5f);
    }

    private float centerY(int row) {
        return top() + cellSize() * (row + 0.5f);
    }

    /** The dot under (x, y), within a third of a cell from its centre, or null. */
    private Cell hit(float x, float y) {
        float size = cellSize();
        int column = (int) Math.floor((x - left()) / size);
        int row = (int) Math.floor((y - top()) / size);
        if (row < 0 || row >= GRID || column < 0 || column >= GRID) return null;
        float dx = x - centerX(column), dy = y - centerY(row);
        return dx * dx + dy * dy <= (size / 3) * (size / 3) ? new Cell(row, column) : null;
    }

    private void add(Cell cell) {
        if (cell == null || pattern.contains(cell)) return;
        if (!pattern.isEmpty()) {
            Cell last = pattern.get(pattern.size() - 1);
            int dr = cell.getRow() - last.getRow(), dc = cell.getColumn() - last.getColumn();
            if (dr % 2 == 0 && dc % 2 == 0) {
                Cell between = new Cell(last.getRow() + dr / 2, last.getColumn() + dc / 2);
                if (!pattern.contains(between)) pattern.add(between);
            }
        }
        pattern.add(cell);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        fingerX = event.getX();
        fingerY = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pattern.clear();
                drawing = true;
                add(hit(fingerX, fingerY));
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_MOVE:
                for (int i = 0; i < event.getHistorySize(); i++) {
                    add(hit(event.getHistoricalX(i), event.getHistoricalY(i)));
                }
                add(hit(fingerX, fingerY));
                break;
            case MotionEvent.ACTION_UP:
                drawing = false;
                if (!pattern.isEmpty() && onPatternDetectedListener != null) {
                    onPatternDetectedListener.onPatternDetected();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                drawing = false;
                pattern.clear();
                break;
        }
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = cellSize();
        for (int i = 1; i < pattern.size(); i++) {
            Cell a = pattern.get(i - 1), b = pattern.get(i);
            canvas.drawLine(centerX(a.getColumn()), centerY(a.getRow()), centerX(b.getColumn()), centerY(b.getRow()), linePaint);
        }
        if (drawing && !pattern.isEmpty()) {
            Cell last = pattern.get(pattern.size() - 1);
            canvas.drawLine(centerX(last.getColumn()), centerY(last.getRow()), fingerX, fingerY, linePaint);
        }
        for (int row = 0; row < GRID; row++) {
            for (int column = 0; column < GRID; column++) {
                boolean on = pattern.contains(new Cell(row, column));
                dotPaint.setColor(on ? linePaint.getColor() : 0xFF9E9E9E);
                canvas.drawCircle(centerX(column), centerY(row), size / (on ? 6 : 8), dotPaint);
            }
        }
    }
}

/*
 * Draws a 3x3 grid of circles and turns a touch drag into an ordered list of cells, reporting each
 * step to an OnPatternListener. onTouchEvent passes every touch point, batched historical points
 * included, to detectAndAddHit, which grows mPattern and marks the mDrawn grid in step. onDraw
 * reads both to draw the line through the chosen centres and the circles. mPattern and mDrawn are
 * only changed together, in addCell and resetPattern. When a new pattern is set,
 * verifyPasswordString and then verifyPasswordStringAgain compare two getPassword strings, keeping
 * the first in mFirstPassword.
 */
package com.galtenex.plus.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import com.galtenex.plus.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 3x3 gesture pattern drawn by touch. The password of a pattern is the index of each cell in the
 * order drawn, one digit per cell (row * 3 + column, 0..8), as IndexView shows it.
 */
public class LockPatternView extends View {

    public static final String TAG = "LockPatternView";
    /**
     * Minimum number of cells, which is also the minimum password length since each cell adds one
     * digit.
     */
    public static final int MIN_LOCK_PATTERN_SIZE = 4;

    private static final int COLOR_NORMAL = Color.rgb(0xBB, 0xBB, 0xBB);
    private static final int COLOR_CORRECT = Color.rgb(0x3B, 0xA0, 0xE8);
    private static final int COLOR_WRONG = Color.RED;

    /**
     * One cell of the grid.
     */
    public static class Cell {
        final int row;
        final int column;

        Cell(int row, int column) {
            this.row = row;
            this.column = column;
        }

        /**
         * Digit this cell adds to a password: row 2, column 1 gives 7.
         */
        int index() {
            return row * 3 + column;
        }
    }

    public enum DisplayMode {
        Correct, Wrong
    }

    public interface OnPatternListener {
        void onPatternStart();

        void onPatternCleared();

        void onPatternCellAdded(List<Cell> pattern);

        void onPatternDetected(List<Cell> pattern);
    }

    /**
     * Cells in the order drawn; a capacity of 9 is enough because a cell can join only once.
     */
    private final ArrayList<Cell> mPattern = new ArrayList<Cell>(9);
    /**
     * mDrawn[row][column] marks cells already in mPattern, so repeats are rejected without
     * searching the list.
     */
    private final boolean[][] mDrawn = new boolean[3][3];
    private final Paint mCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();
    private OnPatternListener mOnPatternListener;
    /**
     * Colour of the path and of the chosen circles; resetPattern sets it back to Correct.
     */
    private DisplayMode mDisplayMode = DisplayMode.Correct;
    /**
     * Set from ACTION_DOWN until UP or CANCEL; MOVE events outside it are ignored, and onDraw
     * extends the path to the finger only while it is set.
     */
    private boolean mInProgress;
    private boolean mTactileFeedbackEnabled;
    /**
     * Last touch point, used as the loose end of the path during a drag.
     */
    private float mInProgressX = -1;
    private float mInProgressY = -1;
    /** The first of the two entries when a new pattern is set. */
    private String mFirstPassword;

    public LockPatternView(Context context) {
        this(context, null);
    }

    public LockPatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LogUtils.loge(TAG, "[LockPatternView.LockPatternView]");
        mPathPaint.setStyle(Paint.Style.STROKE);
        mPathPaint.setStrokeJoin(Paint.Join.ROUND);
        mPathPaint.setStrokeCap(Paint.Cap.ROUND);
        // Widths are in dp scaled by density: at a density of 2.0 the path is 16 px wide and
        // circle outlines 4 px.
        mPathPaint.setStrokeWidth(8 * context.getResources().getDisplayMetrics().density);
        mCirclePaint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
    }

    public void setOnPatternListener(OnPatternListener onPatternListener) {
        mOnPatternListener = onPatternListener;
    }

    public void setTactileFeedbackEnabled(boolean tactileFeedbackEnabled) {
        mTactileFeedbackEnabled = tactileFeedbackEnabled;
    }

    public void setDisplayMode(DisplayMode displayMode) {
        LogUtils.loge(TAG, "[LockPatternView.setDisplayMode]");
        mDisplayMode = displayMode;
        invalidate();
    }

    /**
     * The password of the pattern now on the view, e.g. "0125".
     */
    public String getPassword() {
        // Reads whatever is drawn now; an empty pattern gives an empty string.
        StringBuilder sb = new StringBuilder();
        for (Cell cell : mPattern) {
            sb.append(cell.index());
        }
        return sb.toString();
    }

    /**
     * First entry of a new pattern: keeps it for verifyPasswordStringAgain if it has at least
     * MIN_LOCK_PATTERN_SIZE cells.
     */
    public boolean verifyPasswordString(String password) {
        LogUtils.loge(TAG, "[LockPatternView.verifyPasswordString]");
        // The string length is the cell count, so a three-cell entry like "012" is refused and any
        // earlier first entry is kept.
        if (password == null || password.length() < MIN_LOCK_PATTERN_SIZE) {
            return false;
        }
        mFirstPassword = password;
        return true;
    }

    /**
     * Second entry of a new pattern: true when it repeats the first one.
     */
    public boolean verifyPasswordStringAgain(String password) {
        LogUtils.loge(TAG, "[LockPatternView.verifyPasswordStringAgain]");
        // False while no first entry is kept, including after removeAllView; a null argument also
        // gives false.
        return mFirstPassword != null && mFirstPassword.equals(password);
    }

    public void clearPattern() {
        LogUtils.loge(TAG, "[LockPatternView.clearPattern]");
        resetPattern();
        if (mOnPatternListener != null) {
            mOnPatternListener.onPatternCleared();
        }
    }

    /**
     * Called when the screen goes away: drops the pattern, the kept first entry and the listener.
     */
    public void removeAllView() {
        LogUtils.loge(TAG, "[LockPatternView.removeAllView]");
        resetPattern();
        mFirstPassword = null;
        mOnPatternListener = null;
    }

    private void resetPattern() {
        mPattern.clear();
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                mDrawn[i][j] = false;
            }
        }
        mInProgress = false;
        // Resetting the mode turns a red Wrong pattern back to the normal colour once it is
        // cleared or a new drag starts.
        mDisplayMode = DisplayMode.Correct;
        invalidate();
    }

    private float cellWidth() {
        // Each cell is a third of the padded area: a 300 by 300 view with no padding gives 100, so
        // centerX(1) is 150 and radius() is 30.
        return (getWidth() - getPaddingLeft() - getPaddingRight()) / 3f;
    }

    private float cellHeight() {
        return (getHeight() - getPaddingTop() - getPaddingBottom()) / 3f;
    }

    private float centerX(int column) {
        return getPaddingLeft() + (column + 0.5f) * cellWidth();
    }

    private float centerY(int row) {
        return getPaddingTop() + (row + 0.5f) * cellHeight();
    }

    private float radius() {
        return Math.min(cellWidth(), cellHeight()) * 0.3f;
    }

    /**
     * The cell whose circle holds the point, or null.
     */
    private Cell hitCell(float x, float y) {
        // The touch radius is 1.3 times the drawn radius, 0.39 of a cell, so the areas of
        // neighbouring cells, whose centres are a full cell apart, never overlap and at most one
        // cell matches.
        float r = radius() * 1.3f;
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 3; column++) {
                float dx = x - centerX(column);
                float dy = y - centerY(row);
                if (dx * dx + dy * dy <= r * r) {
                    return new Cell(row, column);
                }
            }
        }
        return null;
    }

    /**
     * Adds the cell under the point if it is not in the pattern yet. A cell lying halfway on the
     * straight line from the last cell (e.g. 1 between 0 and 2) is added first.
     */
    private void detectAndAddHit(float x, float y) {
        Cell cell = hitCell(x, y);
        // Points outside every circle and cells already used change nothing, so sliding back over
        // a cell cannot add it twice.
        if (cell == null || mDrawn[cell.row][cell.column]) {
            return;
        }
        if (!mPattern.isEmpty()) {
            Cell last = mPattern.get(mPattern.size() - 1);
            int dRow = cell.row - last.row;
            int dColumn = cell.column - last.column;
            // Both steps even means a jump of two rows and/or two columns: from 0 (0,0) to 8 (2,2)
            // the middle is (1,1), cell 4; from 6 (2,0) to 0 it is (1,0), cell 3. Java's % and /
            // keep the sign, so negative steps work the same.
            if (dRow % 2 == 0 && dColumn % 2 == 0) {
                int midRow = last.row + dRow / 2;
                int midColumn = last.column + dColumn / 2;
                // A middle cell already in the pattern is passed over, as when going from 0 to 8
                // after 4 was drawn.
                if (!mDrawn[midRow][midColumn]) {
                    addCell(new Cell(midRow, midColumn));
                }
            }
        }
        addCell(cell);
    }

    private void addCell(Cell cell) {
        mDrawn[cell.row][cell.column] = true;
        mPattern.add(cell);
        if (mTactileFeedbackEnabled) {
            // The two flags make the vibration happen even when haptics are turned off for the
            // view or the system; it only runs after setTactileFeedbackEnabled(true).
            performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY,
                    HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING
                            | HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
        }
        if (mOnPatternListener != null) {
            // The listener gets a copy, so it can keep the list while the drag goes on changing
            // mPattern.
            mOnPatternListener.onPatternCellAdded(new ArrayList<Cell>(mPattern));
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            // Returning false means a disabled view does not receive the rest of the gesture.
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A new press replaces the last pattern; clearPattern also tells the listener and
                // clears a Wrong colour.
                if (!mPattern.isEmpty()) {
                    clearPattern();
                }
                mInProgress = true;
                detectAndAddHit(x, y);
                // onPatternStart is sent only once a cell is hit; a press between circles leaves
                // it to the first MOVE that reaches one.
                if (!mPattern.isEmpty() && mOnPatternListener != null) {
                    mOnPatternListener.onPatternStart();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mInProgress) {
                    break;
                }
                boolean started = !mPattern.isEmpty();
                // Batched points in between are tested too, so a quick swipe cannot skip a cell it
                // passed over.
                for (int i = 0; i < event.getHistorySize(); i++) {
                    detectAndAddHit(event.getHistoricalX(i), event.getHistoricalY(i));
                }
                detectAndAddHit(x, y);
                // started makes onPatternStart fire once, on the move that adds the first cell.
                if (!started && !mPattern.isEmpty() && mOnPatternListener != null) {
                    mOnPatternListener.onPatternStart();
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mInProgress) {
                    mInProgress = false;
                    if (!mPattern.isEmpty() && mOnPatternListener != null) {
                        // The pattern is reported only if at least one cell was hit; it stays on
                        // screen until the next press or clearPattern.
                        mOnPatternListener.onPatternDetected(new ArrayList<Cell>(mPattern));
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                if (mInProgress) {
                    // A cancelled drag drops its cells instead of reporting them.
                    clearPattern();
                }
                break;
            default:
                break;
        }
        // Kept for every action so the trailing line follows the finger; returning true keeps the
        // touch stream coming.
        mInProgressX = x;
        mInProgressY = y;
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int color = mDisplayMode == DisplayMode.Wrong ? COLOR_WRONG : COLOR_CORRECT;
        float r = radius();

        if (!mPattern.isEmpty()) {
            // rewind reuses the Path's storage each frame instead of building a new one.
            mPath.rewind();
            for (int i = 0; i < mPattern.size(); i++) {
                Cell cell = mPattern.get(i);
                if (i == 0) {
                    mPath.moveTo(centerX(cell.column), centerY(cell.row));
                } else {
                    mPath.lineTo(centerX(cell.column), centerY(cell.row));
                }
            }
            if (mInProgress) {
                mPath.lineTo(mInProgressX, mInProgressY);
            }
            mPathPaint.setColor(color);
            // setColor resets alpha, so the half-transparent alpha of 128 must come after it; the
            // path is drawn before the circles so they cover its ends.
            mPathPaint.setAlpha(128);
            canvas.drawPath(mPath, mPathPaint);
        }

        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 3; column++) {
                float cx = centerX(column);
                float cy = centerY(row);
                if (mDrawn[row][column]) {
                    mCirclePaint.setStyle(Paint.Style.STROKE);
                    mCirclePaint.setColor(color);
                    canvas.drawCircle(cx, cy, r, mCirclePaint);
                    mCirclePaint.setStyle(Paint.Style.FILL);
                    // Used cells get the outline plus a filled dot a third of the radius; unused
                    // ones only a grey outline.
                    canvas.drawCircle(cx, cy, r / 3, mCirclePaint);
                } else {
                    mCirclePaint.setStyle(Paint.Style.STROKE);
                    mCirclePaint.setColor(COLOR_NORMAL);
                    canvas.drawCircle(cx, cy, r, mCirclePaint);
                }
            }
        }
    }
}

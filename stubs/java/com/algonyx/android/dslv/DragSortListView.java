// Stand-in for the DragSortListView library class: a ListView whose rows can be reordered and
// removed by touch. Long-press a row and drag it to another row, then lift: DropListener.drop(from, to).
// Swipe a row sideways (past a third of the width, or a quick fling): RemoveListener.remove(which).
// The swiped row stays hidden until the adapter reports a data change.
package com.algonyx.android.dslv;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListAdapter;
import android.widget.ListView;

public class DragSortListView extends ListView {

    public interface DropListener {
        void drop(int from, int to);
    }

    public interface RemoveListener {
        void remove(int which);
    }

    private static final int NONE = 0, DRAG = 1, SWIPE = 2;

    private DropListener dropListener;
    private RemoveListener removeListener;

    private final int touchSlop;
    private final float flingSpeed;
    private final Paint dragPaint = new Paint();
    private final Runnable startDrag = this::startDrag;

    private int mode = NONE;
    private int downX, downY, downPos = INVALID_POSITION;
    private View row;              // the row under the finger
    private View hiddenRow;        // a swiped-away row, shown again on the next data change
    private boolean listTouchCancelled;
    private VelocityTracker velocity;
    private Bitmap dragImage;
    private int dragY, dragOffsetY;

    private ListAdapter observedAdapter;
    private final DataSetObserver showHiddenRow = new DataSetObserver() {
        @Override
        public void onChanged() {
            restoreHiddenRow();
        }

        @Override
        public void onInvalidated() {
            restoreHiddenRow();
        }
    };

    public DragSortListView(Context context) {
        this(context, null);
    }

    public DragSortListView(Context context, AttributeSet attrs) {
        // attrs go only to ListView; the library class reads its dslv XML attributes here (drag
        // start mode, remove mode, float alpha and so on), while this stub always starts a drag
        // with a long press on the whole row and removes a row with any sideways swipe.
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        flingSpeed = 600 * context.getResources().getDisplayMetrics().density;
        dragPaint.setAlpha(200);
    }

    public void setDropListener(DropListener listener) {
        dropListener = listener;
    }

    public void setRemoveListener(RemoveListener listener) {
        removeListener = listener;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (observedAdapter != null) {
            observedAdapter.unregisterDataSetObserver(showHiddenRow);
        }
        // The adapter is passed straight to ListView, so getAdapter returns it unchanged; the
        // library class wraps it in its own adapter first.
        super.setAdapter(adapter);
        observedAdapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(showHiddenRow);
        }
    }

    // While a row's own views take the touch, its events pass through here; once a drag or
    // swipe starts this returns true and the rest of the gesture comes to onTouchEvent.
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            touchDown(ev);
            return super.onInterceptTouchEvent(ev);
        }
        return handleGesture(ev) || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() != MotionEvent.ACTION_DOWN && handleGesture(ev)) {
            cancelListTouch();
            return true;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mode == DRAG && dragImage != null) {
            canvas.drawBitmap(dragImage, row.getLeft(), dragY - dragOffsetY, dragPaint);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        endGesture();
    }

    private void touchDown(MotionEvent ev) {
        endGesture();
        downX = (int) ev.getX();
        downY = (int) ev.getY();
        downPos = pointToPosition(downX, downY);
        row = downPos == INVALID_POSITION ? null : getChildAt(downPos - getFirstVisiblePosition());
        listTouchCancelled = false;
        velocity = VelocityTracker.obtain();
        velocity.addMovement(ev);
        if (row != null && dropListener != null) {
            postDelayed(startDrag, ViewConfiguration.getLongPressTimeout());
        }
    }

    /** Returns true when the event belongs to a drag or swipe this list is handling. */
    private boolean handleGesture(MotionEvent ev) {
        if (row == null) {
            return false;
        }
        int x = (int) ev.getX();
        int y = (int) ev.getY();
        if (velocity != null) {
            velocity.addMovement(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (mode == DRAG) {
                    dragTo(y);
                    return true;
                }
                if (mode == SWIPE) {
                    swipeTo(x);
                    return true;
                }
                int dx = Math.abs(x - downX);
                int dy = Math.abs(y - downY);
                if (removeListener != null && dx > touchSlop && dx > 2 * dy) {
                    removeCallbacks(startDrag);
                    mode = SWIPE;
                    getParent().requestDisallowInterceptTouchEvent(true);
                    swipeTo(x);
                    return true;
                }
                if (dx > touchSlop || dy > touchSlop) {
                    // Any other movement before the long press (a scroll) is left to ListView.
                    endGesture();
                }
                return false;
            case MotionEvent.ACTION_UP:
                if (mode == DRAG) {
                    finishDrag(y);
                    return true;
                }
                if (mode == SWIPE) {
                    finishSwipe(x);
                    return true;
                }
                endGesture();
                return false;
            case MotionEvent.ACTION_CANCEL:
                boolean ours = mode != NONE;
                endGesture();
                return ours;
            default:
                return mode != NONE;
        }
    }

    private void startDrag() {
        if (mode != NONE || row == null || row.getWidth() == 0 || row.getHeight() == 0) {
            return;
        }
        mode = DRAG;
        dragImage = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
        row.draw(new Canvas(dragImage));
        row.setAlpha(0.3f);
        dragY = downY;
        dragOffsetY = downY - row.getTop();
        performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        getParent().requestDisallowInterceptTouchEvent(true);
        cancelListTouch();
        invalidate();
    }

    /**
     * Only the floating image follows the finger; the library also moves the other rows apart
     * during the drag and animates the drop, which this stub does not.
     */
    private void dragTo(int y) {
        dragY = y;
        int edge = getHeight() / 6;
        if (y < edge) {
            scrollListBy(-touchSlop);
        } else if (y > getHeight() - edge) {
            scrollListBy(touchSlop);
        }
        invalidate();
    }

    private void finishDrag(int y) {
        int to = pointToPosition(getWidth() / 2, y);
        if (to == INVALID_POSITION) {
            to = y < getHeight() / 2 ? getFirstVisiblePosition() : getLastVisiblePosition();
        }
        int headers = getHeaderViewsCount();
        int items = getCount() - headers - getFooterViewsCount();
        int from = downPos - headers;
        to = Math.max(0, Math.min(items - 1, to - headers));
        endGesture();
        if (dropListener != null && from >= 0 && from < items) {
            dropListener.drop(from, to);
        }
    }

    private void swipeTo(int x) {
        int dx = x - downX;
        row.setTranslationX(dx);
        row.setAlpha(Math.max(0.2f, 1f - Math.abs(dx) / (float) Math.max(1, getWidth())));
    }

    private void finishSwipe(int x) {
        int dx = x - downX;
        velocity.computeCurrentVelocity(1000);
        float vx = velocity.getXVelocity();
        boolean flung = Math.abs(vx) > flingSpeed && Math.signum(vx) == Math.signum(dx);
        int which = downPos - getHeaderViewsCount();
        View swiped = row;
        row = null;
        endGesture();
        if ((Math.abs(dx) > getWidth() / 3 || flung) && which >= 0 && removeListener != null) {
            swiped.setTranslationX(dx < 0 ? -getWidth() : getWidth());
            swiped.setAlpha(0f);
            hiddenRow = swiped;
            removeListener.remove(which);
        } else {
            swiped.setAlpha(1f);
            swiped.animate().translationX(0f);
        }
    }

    private void restoreHiddenRow() {
        if (hiddenRow != null) {
            hiddenRow.setTranslationX(0f);
            hiddenRow.setAlpha(1f);
            hiddenRow = null;
        }
    }

    /** Tells ListView's own touch handling (tap, long press, scroll) that this touch is taken. */
    private void cancelListTouch() {
        if (!listTouchCancelled) {
            listTouchCancelled = true;
            long now = SystemClock.uptimeMillis();
            MotionEvent cancel = MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 0, 0, 0);
            super.onTouchEvent(cancel);
            cancel.recycle();
        }
    }

    /** Puts the touched row back as it was and forgets the current gesture. */
    private void endGesture() {
        removeCallbacks(startDrag);
        if (row != null) {
            row.setTranslationX(0f);
            row.setAlpha(1f);
        }
        if (dragImage != null) {
            dragImage.recycle();
            dragImage = null;
        }
        if (velocity != null) {
            velocity.recycle();
            velocity = null;
        }
        if (mode != NONE) {
            invalidate();
        }
        mode = NONE;
        row = null;
    }
}

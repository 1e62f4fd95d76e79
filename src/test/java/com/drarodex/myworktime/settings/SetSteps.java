/*
 * Shared UI steps for the settings tests, written so that each step drains the main looper before
 * returning. This lets the caller assert at once. Dialogs are always taken as the latest one
 * shown. Row, drag and swipe work on the ListView's laid-out children, so the row involved must
 * first be scrolled into view with row. Touch gestures are built from single MotionEvents, with
 * virtual time advanced between them.
 */
package com.drarodex.myworktime.settings;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;
import androidx.viewpager.widget.ViewPager;


import com.drarodex.myworktime.R;

import net.simonvt.numberpicker.NumberPicker;

import java.time.Duration;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Test steps of the settings screens: leaving a screen and coming back, and answering the
 * dialogs (lists, number pickers) as a user would.
 */
class SetSteps {

    /** The user leaves the screen (another app comes in front) and returns to it. */
    static void leaveAndReturn(Activity activity) {
        // A pause followed by a resume, without stop and start, is like another window coming in
        // front. performResume is reached by reflection with its two arguments (false and a reason
        // string).
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "performResume",
                ClassParameter.from(boolean.class, false), ClassParameter.from(String.class, "test"));
        // Runs whatever the resume posted, such as saves or reloads, before the caller checks
        // anything.
        ShadowLooper.idleMainLooper();
    }

    /** The dialog shown last. */
    static Dialog dialog() {
        // Idling first lets a dialog shown by a posted task appear before it is looked up.
        ShadowLooper.idleMainLooper();
        return ShadowDialog.getLatestDialog();
    }

    /** Picks the row of the latest list dialog (a single-choice AlertDialog or an own list). */
    static void pickRow(int row) {
        Dialog d = dialog();
        // An AlertDialog exposes its ListView directly. Any other dialog is searched depth first
        // for the first ListView in its view tree.
        ListView list = d instanceof AlertDialog ? ((AlertDialog) d).getListView()
                : (ListView) find(d.getWindow().getDecorView(), ListView.class);
        // A new row view is built from the adapter and passed with the row index as both position
        // and id.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        ShadowLooper.idleMainLooper();
    }

    /** Presses a button (DialogInterface.BUTTON_POSITIVE, ...) of the latest AlertDialog. */
    static void press(int which) {
        ((AlertDialog) dialog()).getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Sets the two wheels of the latest number-picker dialog and presses OK. */
    static void pickNumbers(int first, int second) {
        // The dialog must contain both hourNumberPicker and minNumberPicker; values are set
        // directly without scrolling the wheels.
        Dialog d = dialog();
        ((NumberPicker) d.findViewById(R.id.hourNumberPicker)).setValue(first);
        ((NumberPicker) d.findViewById(R.id.minNumberPicker)).setValue(second);
        press(AlertDialog.BUTTON_POSITIVE);
    }

    static void click(Activity activity, int id) {
        // Fails with a NullPointerException if the id is not in the activity's current layout.
        activity.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Clicks the view of the activity showing the given text (a button without an id). */
    static void clickLabel(Activity activity, int textId) {
        String label = activity.getString(textId);
        // Matches the whole text exactly, not a part of it. The first match in depth-first order
        // is clicked.
        View v = find(activity.getWindow().getDecorView(), label);
        v.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The page of a ViewPager showing the given position. */
    static View page(ViewPager pager, int position) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            // ViewPager keeps each page's position in a private field of its LayoutParams, read
            // here by reflection. Page views are not ordered by position.
            if ((int) ReflectionHelpers.getField(child.getLayoutParams(), "position") == position) {
                return child;
            }
        }
        throw new AssertionError("no page " + position);
    }

    /** Scrolls a list to show the given row first and returns that row's view. */
    static View row(ListView list, int position) {
        list.setSelection(position);
        // 100 ms of virtual time lets the list lay out its rows after the selection change.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Child indexes count from the first visible row. For example, position 7 with first
        // visible 5 is child 2. The result is null if the row is not laid out.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** Long-presses a row of a drag-sort list and drags it onto another row. */
    static void drag(ListView list, int from, int to) {
        int x = 10;
        // Both rows must be laid out, or center fails on a null child.
        int y = center(list, from);
        int toY = center(list, to);
        touch(list, MotionEvent.ACTION_DOWN, x, y);
        // Holding the press past the long-press timeout is what starts the drag, before any move.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        // Five moves of one fifth each. For example, from y 50 to 150 they go to 70, 90, 110, 130
        // and 150.
        for (int i = 1; i <= 5; i++) {
            touch(list, MotionEvent.ACTION_MOVE, x, y + (toY - y) * i / 5);
        }
        touch(list, MotionEvent.ACTION_UP, x, toY);
    }

    /** Swipes a row of a drag-sort list sideways out of the list. */
    static void swipe(ListView list, int row) {
        int y = center(list, row);
        touch(list, MotionEvent.ACTION_DOWN, 10, y);
        for (int i = 1; i <= 5; i++) {
            // Moves right in eighths of the list width. For example, with width 800 the x values
            // are 110, 210, 310, 410 and 510, and the lift happens at 510.
            touch(list, MotionEvent.ACTION_MOVE, 10 + list.getWidth() * i / 8, y);
        }
        touch(list, MotionEvent.ACTION_UP, 10 + list.getWidth() * 5 / 8, y);
    }

    private static int center(ListView list, int row) {
        // The vertical middle of the row's laid-out view, in the list's coordinates.
        View child = list.getChildAt(row - list.getFirstVisiblePosition());
        return child.getTop() + child.getHeight() / 2;
    }

    private static void touch(View v, int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now; the last argument leaves the meta state empty.
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
        // 20 ms of virtual time after each event lets handlers and animations posted by it run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** Sets the time of the latest time picker dialog and presses OK. */
    static void pickTime(int hour, int minute) {
        ((TimePickerDialog) dialog()).updateTime(hour, minute);
        press(AlertDialog.BUTTON_POSITIVE);
    }

    private static View find(View v, Object match) {
        // A String is matched against a TextView's full text; anything else is treated as a Class
        // and matched with isInstance. Children are searched depth first, and null is returned if
        // nothing matches.
        if (match instanceof String ? v instanceof TextView && match.equals(((TextView) v).getText().toString())
                : ((Class<?>) match).isInstance(v)) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), match);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}

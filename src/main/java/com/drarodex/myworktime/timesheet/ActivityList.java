/*
 * Shows a dialog listing overtime activities and, when one is tapped, writes it into one timesheet
 * of a shared vector and adjusts that timesheet and the owning schedule to the activity's rules.
 * The constructors store references to the caller's vectors, schedule and pager adapter, and the
 * click handler changes them in place before asking the pager adapter to redraw. An optional
 * target text view gets the activity title, and an optional listener is called after the dialog is
 * dismissed. If the dialog is re-created without its activities, it shows an empty list and
 * dismisses itself.
 */
package com.drarodex.myworktime.timesheet;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.PagerAdapter;

import com.drarodex.myworktime.MyOvertimeApplication;
import com.drarodex.myworktime.R;
import com.drarodex.myworktime.model.OvertimeActivity;
import com.drarodex.myworktime.model.Schedule;
import com.drarodex.myworktime.model.TimeSheet;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.Vector;

public class ActivityList extends DialogFragment implements AdapterView.OnItemClickListener {

    /**
     * Called with the chosen activity after the timesheet and schedule have been updated and the
     * dialog dismissed.
     */
    public interface OnSelectActivityListener {
        void onSelect(OvertimeActivity activity);
    }

    private ActivityListAdapter adapter;
    private Vector<TimeSheet> timeSheets;
    private Vector<OvertimeActivity> activities;
    /**
     * Index of the timesheet being edited within timeSheets, which is separate from the list row
     * index passed to onItemClick.
     */
    private int position = -1;
    private Schedule schedule;
    private TextView targetView;
    private Context context;
    private PagerAdapter pagerAdapter;
    private OnSelectActivityListener listener;

    /**
     * Required no-argument constructor for re-creation by the framework; it leaves every reference
     * null, and onCreateView answers that by dismissing.
     */
    public ActivityList() { super(); }

    /**
     * Variant without a target view or listener, so a selection only updates the data and
     * refreshes the pager.
     */
    public ActivityList(Context context, int position,
                        Vector<OvertimeActivity> activities,
                        Vector<TimeSheet> timeSheets, Schedule schedule,
                        PagerAdapter pagerAdapter) {
        super();
        this.schedule = schedule;
        this.position = position;
        this.activities = activities;
        this.context = context;
        this.timeSheets = timeSheets;
        this.pagerAdapter = pagerAdapter;
    }
    public ActivityList(Context context,
                        TextView targetView,
                        int position,
                        Vector<OvertimeActivity> activities,
                        Vector<TimeSheet> timeSheets,
                        Schedule schedule,
                        PagerAdapter pagerAdapter,
                        OnSelectActivityListener listener) {
        super();
        this.schedule = schedule;
        this.targetView = targetView;
        this.position = position;
        this.activities = activities;
        this.context = context;
        this.timeSheets = timeSheets;
        this.pagerAdapter = pagerAdapter;
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_list_dialog, container,
                false);
        ListView lv = (ListView) view
                .findViewById(R.id.activityListDialogListView);
        if (activities == null) {
            // Re-created without its activities; close instead of showing the list.
            activities = new Vector<OvertimeActivity>();
            context = inflater.getContext();
            dismiss();
        }
        // Resource id 0 is passed because the adapter builds its own rows in getView.
        this.adapter = new ActivityListAdapter(context, 0);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(this);
        getDialog().setTitle(getString(R.string.activitySelectMsg));
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        // The position parameter is the tapped list row and picks the activity, while
        // this.position picks the timesheet to change.
        int initialOffset = 0;
        final OvertimeActivity activitySel = adapter.getItem(position);
        if (targetView!=null) {
            targetView.setText(adapter.getItem(position).getTitle());
        }
        this.timeSheets.get(this.position).setActivityId(activitySel.getId());
        // The schedule date's weekday is read in GMT as a Calendar day-of-week value and used to
        // fetch that weekday's default offset from the database.
        Calendar today = Calendar.getInstance();
        today.setTimeZone(TimeZone.getTimeZone("GMT"));
        today.setTimeInMillis(schedule.getScheduleDate());
        initialOffset = MyOvertimeApplication.get().getDbManager().getWorkingDayItem(
                today.get(Calendar.DAY_OF_WEEK)).getOffset();
        // A non-zero schedule offset that differs from the weekday default wins: with a default of
        // 480, a schedule offset of 0 becomes 480, while a schedule offset of 300 stays 300.
        if (schedule.getOffset() != initialOffset
                && schedule.getOffset() != 0) {
            initialOffset = schedule.getOffset();
        }
        // set the offset
        schedule.setOffset(initialOffset);
        // Flat-mode activities clear the timesheet's amount, comments, start and end times and
        // subsequence, so only a flat time remains.
        if (activitySel.isFlatMode()) {
            final int originalOffset = schedule.getOffset();
            this.timeSheets.get(this.position).setAmount(-1);
            this.timeSheets.get(this.position).setComments("");
            this.timeSheets.get(this.position).setEndTime(-1);
            this.timeSheets.get(this.position).setStartTime(-1);
            timeSheets.get(this.position).setFlatTime(originalOffset);
            this.timeSheets.get(this.position).setSubsequence(0);
            // The flat time is the activity's own offset when it is the user default, otherwise
            // the schedule offset resolved above.
            if (activitySel.isUserDefault()) {
                timeSheets.get(this.position).setFlatTime(
                        activitySel.getOffsetValue());
            } else {
                timeSheets.get(this.position)
                        .setFlatTime(schedule.getOffset());
            }
            // Only a shown lump-sum amount is copied, and every other flat activity gets an amount
            // of 0.
            if (activitySel.isShowAmount()
                    && activitySel.getAmountStyle() == OvertimeActivity.AmountStyle.LUMP_SUM) {
                this.timeSheets.get(this.position).setAmount(
                        activitySel.getAmount());
            } else {
                this.timeSheets.get(this.position).setAmount(
                        Float.parseFloat("0.0"));
            }
            // The flat time was already taken from the offset above, so zeroing the schedule
            // offset here leaves this timesheet's flat time unchanged.
            if (activitySel.isOvertimeReduce()) {
                schedule.setOffset(0);
            }
        }

        // subtracts full hours and minutes to 0 (zero)
        if (activitySel.isOvertimeReduce()
                && activitySel.isEstimateMode()) {
            // For estimate-mode activities that reduce overtime, only the first timesheet of the
            // schedule zeroes the offset.
            if (this.position == 0) {
                schedule.setOffset(0);
            }
        }

        // The break becomes the activity's default break, or -1 when the activity has no flat
        // break.
        if (activitySel.isBreakFlatHours()) {
            timeSheets.get(this.position).setBreakTime(
                    activitySel.getBreakDefault());
        } else {
            timeSheets.get(this.position).setBreakTime(-1);
        }

        // The pager redraws the changed timesheet before the listener hears of the choice.
        this.pagerAdapter.notifyDataSetChanged();
        this.dismiss();

        if( listener != null ) {
            listener.onSelect(activitySel);
        }
    }

    /**
     * Count and items come straight from the dialog's activities vector instead of the
     * ArrayAdapter's own list, so nothing is ever added to the adapter itself.
     */
    protected class ActivityListAdapter extends ArrayAdapter<OvertimeActivity> {

        public ActivityListAdapter(Context context, int resource) {
            super(context, resource);
        }

        @Override
        public int getCount() {
            return activities.size();
        }

        @Override
        public OvertimeActivity getItem(int position) {
            return activities.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // Recycled rows are reused, and new ones use the platform's one-line list item showing
            // the activity title.
            if (view == null) {
                LayoutInflater vi = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = vi.inflate(android.R.layout.simple_list_item_1, null);
            }

            TextView text = (TextView) view.findViewById(android.R.id.text1);
            text.setText(this.getItem(position).getTitle());
            return view;
        }
    }
}

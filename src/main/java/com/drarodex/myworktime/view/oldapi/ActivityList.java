/*
 * Shows the given activities in a list dialog and, when one is tapped, writes it into the time
 * sheet at the stored index. The tapped activity's settings then decide that sheet's flat time,
 * amount, break and the schedule offset. The pager is then refreshed and the dialog closed. The
 * inner adapter reads straight from the shared activities vector, so the list rows and the click
 * handler index the same items. The schedule offset is settled before the flat-mode fields are
 * filled, because flat time is taken from it.
 */
package com.drarodex.myworktime.view.oldapi;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.drarodex.myworktime.MyOvertimeApplication;
import com.drarodex.myworktime.R;
import com.drarodex.myworktime.model.OvertimeActivity;
import com.drarodex.myworktime.model.Schedule;
import com.drarodex.myworktime.model.TimeSheet;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.Vector;

public class ActivityList extends Dialog implements AdapterView.OnItemClickListener {

    private Context context;
    private Vector<OvertimeActivity> activities;
    private ActivityListAdapter adapter;
    private TextView titleView;
    /**
     * Index into timeSheets of the sheet this dialog edits; the click handler uses this field, not
     * the tapped row's index.
     */
    private int position = -1;
    private Vector<TimeSheet> timeSheets;
    private PagerAdapter pagerAdapter;
    private Schedule schedule;

    public ActivityList(Context context, View titleView, int position, Vector<OvertimeActivity> activities,
                        Vector<TimeSheet> timeSheets, Schedule schedule, PagerAdapter pagerAdapter) {
        super(context);
        this.titleView = (TextView) titleView;
        this.position = position;
        this.activities = activities;
        this.context = context;
        this.timeSheets = timeSheets;
        this.pagerAdapter = pagerAdapter;
        this.schedule = schedule;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_dialog);

        ListView activityLv = findViewById(R.id.activityListDialogListView);

        // Resource id 0 is passed because getView inflates its own row; items and count come from
        // the activities vector, not the adapter's own storage.
        adapter = new ActivityListAdapter(context, 0);
        activityLv.setAdapter(adapter);

        activityLv.setOnItemClickListener(this);
        setTitle(context.getString(R.string.activitySelectMsg));
    }


    @Override
    public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
        // The tapped row index picks the activity, while the stored position picks the sheet that
        // receives it.
        OvertimeActivity item = this.adapter.getItem(position);
        titleView.setText(this.adapter.getItem(position).getTitle());

        timeSheets.get(this.position).setActivityId(item.getId());

        int todayOffset = getTodayOffset();

        // The weekday offset replaces the schedule's only when the schedule holds 0; a nonzero
        // offset is kept. E.g. schedule 0 and weekday 480 gives 480; schedule 240 and weekday 480
        // keeps 240.
        if(schedule.getOffset() != todayOffset  && schedule.getOffset() != 0) {
            todayOffset = schedule.getOffset();
        }
        schedule.setOffset(todayOffset);

        if(item.isFlatMode()) {
            // Flat mode clears the timed fields: start and end become -1, comments empty,
            // subsequence 0.
            int offset = schedule.getOffset();
            timeSheets.get(this.position).setAmount(-1f);
            timeSheets.get(this.position).setComments("");
            timeSheets.get(this.position).setEndTime(-1);
            timeSheets.get(this.position).setStartTime(-1);
            timeSheets.get(this.position).setFlatTime(offset);
            timeSheets.get(this.position).setSubsequence(0);
            // User-default activities use their own offset value as flat time; others use the
            // schedule offset settled above.
            if(item.isUserDefault()) {
                timeSheets.get(this.position).setFlatTime(item.getOffsetValue());
            } else {
                timeSheets.get(this.position).setFlatTime(schedule.getOffset());
            }

            if(item.isShowAmount())
                timeSheets.get(this.position).setAmount(item.getAmount());
            else
                timeSheets.get(this.position).setAmount(0f);

            // An overtime-reducing flat entry leaves the schedule with offset 0 after the sheet
            // has taken its flat time.
            if(item.isOvertimeReduce())
                schedule.setOffset(0); //reset for schedule Overtime
        }

        // Break time is -1 when the activity has no flat break hours, otherwise its default break.
        if(item.isBreakFlatHours()) {
            timeSheets.get(this.position).setBreakTime(item.getBreakDefault());
        } else {
            timeSheets.get(this.position).setBreakTime(-1);
        }

        // The pager must redraw so the edited sheet shows its new values once the dialog closes.
        pagerAdapter.notifyDataSetChanged();
        this.dismiss();
    }

    /**
     * The schedule date is read in GMT to pick the weekday, and that working day's offset comes
     * from the database manager. DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday.
     */
    private int getTodayOffset() {
        Calendar date = Calendar.getInstance();
        date.setTimeZone(TimeZone.getTimeZone("GMT"));
        date.setTimeInMillis(schedule.getScheduleDate());

        return MyOvertimeApplication.get().getDbManager().getWorkingDayItem(date.get(Calendar.DAY_OF_WEEK)).getOffset();
    }

    protected class ActivityListAdapter extends ArrayAdapter<OvertimeActivity> {

        public ActivityListAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
        }

        @Override
        public OvertimeActivity getItem(int position) {
            return activities.get(position);
        }

        @Override
        public int getCount() {
            return activities.size();
        }

        @Override
        public View getView(int position, View cView, ViewGroup parent) {
            View view = cView;

            // A recycled row is reused; only a missing one is inflated from the platform's
            // one-line list layout.
            if(view == null) {
                LayoutInflater inf = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                view = inf.inflate(android.R.layout.simple_list_item_1, null);
            }

            final TextView textView = (TextView) view.findViewById(android.R.id.text1);
            textView.setText(this.getItem(position).getTitle());

            return view;
        }
    }
}

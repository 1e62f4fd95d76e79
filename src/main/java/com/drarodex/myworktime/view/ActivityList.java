/*
 * Dialog that lists the overtime activities; picking one copies that activity's settings into the
 * time sheet at the given index and refreshes the pager. The list, the time sheets, the schedule
 * and the pager adapter all come through the constructor, and onItemClick reads every one of them.
 * The day's default offset comes from the working-day entry for the weekday of the schedule date,
 * read through the application's database manager.
 */
package com.drarodex.myworktime.view;

import android.app.DialogFragment;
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

public class ActivityList extends DialogFragment implements AdapterView.OnItemClickListener{

    private Vector<OvertimeActivity> activities;
    private Context context;
    private ActivityListAdapter adapter;
    private TextView v;
    /**
     * Index into timeSheets of the sheet being edited. It stays -1 unless the full constructor
     * sets it.
     */
    private int position = -1;
    private Vector<TimeSheet> timeSheets;
    private Schedule schedule;
    private PagerAdapter pagerAdapter;
    public ActivityList() { super(); }

    public ActivityList(Context context, TextView v, int position,Vector<OvertimeActivity> activities,Vector<TimeSheet> timeSheets,Schedule schedule, PagerAdapter pagerAdapter){
        this.schedule = schedule;
        this.v = v;
        this.position = position;
        this.activities = activities;
        this.context = context;
        this.timeSheets = timeSheets;
        this.pagerAdapter = pagerAdapter;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.activity_list_dialog, container, false);
        ListView list = (ListView) rootView.findViewById(R.id.activityListDialogListView);
        if (activities == null) {
            // Re-created without its activities; close instead of showing the list.
            activities = new Vector<OvertimeActivity>();
            context = inflater.getContext();
            dismiss();
        }
        adapter = new ActivityListAdapter(context,0);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        getDialog().setTitle(getString(R.string.activitySelectMsg));

        return rootView;
    }
    /**
     * Backed by the outer activities vector rather than ArrayAdapter's own storage, so getCount
     * and getItem follow that vector.
     */
    protected class ActivityListAdapter extends ArrayAdapter<OvertimeActivity>{

        public ActivityListAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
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
            // Reuses a recycled row when one is given; otherwise inflates the platform's
            // single-text row.
            View view = convertView;
            if (view == null) {
                LayoutInflater vi;
                vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = vi.inflate(android.R.layout.simple_list_item_1, null);
            }
            OvertimeActivity item = getItem(position);
            TextView tv = (TextView)view.findViewById(android.R.id.text1);
            tv.setText(item.getTitle());
            return view;
        }
    }
    @Override
    public void onItemClick(AdapterView<?> a, View view, int position, long id) {

        OvertimeActivity activity = adapter.getItem(position);
        v.setText(adapter.getItem(position).getTitle());
        timeSheets.get(this.position).setActivityId(activity.getId());

        // The schedule offset is kept when it is non-zero and differs from the weekday default;
        // otherwise the weekday default is used. For example, a default of 480 with a stored 0
        // gives 480, while a stored 300 stays 300.
        int defaultHour = getTodayOffset();
        int hour = 0;
        if (schedule.getOffset() != Long.valueOf(defaultHour) && schedule.getOffset() != 0) {
            hour = schedule.getOffset();
        } else {
            hour = defaultHour;
        }
        schedule.setOffset(hour);

        // Flat mode resets amount, start and end to -1, clears the comments and sets subsequence
        // to 0. The flat time then comes from the activity's own offset value when it is a user
        // default, and from the schedule offset otherwise.
        if(activity.isFlatMode()){
            hour = schedule.getOffset();
            timeSheets.get(this.position).setAmount(-1);
            timeSheets.get(this.position).setComments("");
            timeSheets.get(this.position).setEndTime(-1);
            timeSheets.get(this.position).setStartTime(-1);
            timeSheets.get(this.position).setFlatTime(hour);
            timeSheets.get(this.position).setSubsequence(0);

            if (activity.isUserDefault()){
                timeSheets.get(this.position).setFlatTime(activity.getOffsetValue());
            } else {
                timeSheets.get(this.position).setFlatTime((int)(long)schedule.getOffset());
            }

            if (activity.isShowAmount()) {
                timeSheets.get(this.position).setAmount(activity.getAmount());
            } else {
                timeSheets.get(this.position).setAmount(0);
            }

            // The offset is zeroed only after it has been copied into the flat time, so the sheet
            // keeps it while the schedule no longer does.
            if (activity.isOvertimeReduce())
                schedule.setOffset(0);
        }
        // Break time stays -1 unless the activity supplies a default break.
        if(activity.isBreakFlatHours()){
            timeSheets.get(this.position).setBreakTime(activity.getBreakDefault());
        } else {
            timeSheets.get(this.position).setBreakTime(-1);
        }
        // Lets the pager redraw the page showing these time sheets before the dialog closes.
        pagerAdapter.notifyDataSetChanged();
        dismiss();
    }

    private int getTodayOffset() {
        Calendar cal = Calendar.getInstance();
        cal.setTimeZone(TimeZone.getTimeZone("GMT"));
        cal.setTimeInMillis(schedule.getScheduleDate());

        // The weekday is taken in GMT, not the device zone. Its DAY_OF_WEEK value (Sunday 1 to
        // Saturday 7) selects the working-day entry whose offset is returned.
        return MyOvertimeApplication.get().getDbManager().getWorkingDayItem(cal.get(Calendar.DAY_OF_WEEK)).getOffset();

    }
}

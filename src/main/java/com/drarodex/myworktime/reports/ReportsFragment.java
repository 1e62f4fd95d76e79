/*
 * Runs the reports screen, where the user sets a date range, an activity filter and a set of extra
 * report columns, and each report row opens its own activity with the range passed as epoch
 * milliseconds. The range can be picked by hand in a calendar dialog or set by a quick-range
 * spinner. fromDate, toDate, actReportOptions and reportActivities are the shared state that every
 * handler and both inner dialogs read and write. Dates are loaded in onViewCreated and the column
 * flags in onResume. Both are saved in onPause, while the spinner position is saved on each
 * selection. onResume reloads the enabled activities with a synthetic All entry at index 0, and
 * the dialogs map list positions straight onto that list and onto the flags. The database is
 * opened in onResume and closed in onPause, so queries belong between the two.
 */
package com.drarodex.myworktime.reports;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.caldroid.CaldroidDialog;
import com.drarodex.myworktime.AbsFragment;
import com.drarodex.myworktime.CalendarDialogFragment;
import com.drarodex.myworktime.R;
import com.drarodex.myworktime.database.DataBase;
import com.drarodex.myworktime.model.OvertimeActivity;
import com.drarodex.myworktime.reports.activity.ActivityReportActivity;
import com.drarodex.myworktime.reports.activitygraph.ActivityGraphReport;
import com.drarodex.myworktime.reports.allowance.AllowanceBalanceReportActivity;
import com.drarodex.myworktime.reports.myovertime.MyOvertimeActivity;
import com.drarodex.myworktime.reports.overtimestat.OvertTimeStatsAcitivity;
import com.drarodex.myworktime.reports.ovetimegraph.OverTimeGraphActivity;
import com.drarodex.myworktime.utils.BooleanArray;
import com.drarodex.myworktime.utils.PreferenceManager;
import com.drarodex.myworktime.utils.Util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Acts as its own click and spinner listener: onClick dispatches by view id, and onItemSelected
 * applies the quick ranges.
 */
public class ReportsFragment extends AbsFragment implements AdapterView.OnItemSelectedListener, View.OnClickListener {

    private TextView activityTv;
    private ImageView activityOptionIv;
    private Spinner reportRangeSpinner;
    protected DateFormat formatter;
    /**
     * Start of the report range, from saved preferences, calendar picks or quick ranges; every
     * report receives it as getTime() milliseconds.
     */
    private Date fromDate;
    /**
     * End of the report range, set by the same three sources as fromDate.
     */
    private Date toDate;
    /**
     * Activities chosen in ActivityList; an empty list means the All row was chosen. It is cleared
     * on every onResume and sent to the activity report as a parcelable list.
     */
    private ArrayList<OvertimeActivity> reportActivities = new ArrayList<>();

    /**
     * One flag per optional activity-report column, in the order of
     * ActivityReportOptionAdapter.options without its leading NONE row, so index k matches list
     * position k+1 (17 flags for 18 rows). onResume replaces the array from preferences.
     */
    private boolean[] actReportOptions = new boolean[17];
    /**
     * Enabled activities with the synthetic All entry at index 0; ActivityList positions index
     * this vector directly.
     */
    private Vector<OvertimeActivity> activities = new Vector<OvertimeActivity>();

    /**
     * Created in onViewCreated, opened in onResume and closed in onPause.
     */
    private DataBase dataBase;

    @Override
    public void onResume() {
        // Set before super.onResume() runs, so the inherited field already holds the root layout
        // during that call.
        view = getView().findViewById(R.id.rootlinear);
        super.onResume();
        // Opened before the query below; onPause closes it again.
        dataBase.open();
        actReportOptions = manager.getReportOptionsState();
        boolean areTrue = true;
        // The filter goes back to All on each resume, which matches the label set just below.
        reportActivities.clear();
        activities = dataBase.getAllEnabledActivity(); // lista de activitati
        // The synthetic All entry goes in at index 0, so list position 0 in ActivityList means no
        // filter and real activities start at position 1.
        OvertimeActivity a = new OvertimeActivity(getString(R.string.TITLE_ALL), 0, 0, false, false, true, 0, false, false, 0, false, false, false, 1);
        activities.add(0, a);// se adauga si all
        OvertimeActivity actTemp = activities.get(0);
        activityTv.setText(actTemp.getTitle());
        // Replaces the screen title only if the user or company name is non-empty; otherwise the
        // title stays as it was.
        if (manager.getHeadingCompanyName().length() > 0 || manager.getHeadingUserName().length() > 0)
            getActivity().setTitle(manager.getHeadingUserName() + " " + manager.getHeadingCompanyName());
        // areTrue stays true only when no column flag is set, and the icon then shows the disabled
        // edit state.
        for (boolean option : actReportOptions) {
            if (option) {
                areTrue = false;
                break;
            }
        }
        if (areTrue) {
            activityOptionIv.setImageResource(R.drawable.edit_disable);
        } else {
            activityOptionIv.setImageResource(R.drawable.edit_enable);
        }
    }

    @Override
    public void onPause() {
        // Saves the current range and column flags so that onViewCreated and onResume can restore
        // them next time.
        manager.setReportEndDay(toDate);
        manager.setReportStartDay(fromDate);
        manager.setReportOptionsState(actReportOptions);
        // Closed after the save; onResume reopens it.
        dataBase.close();
        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.reports, container, false);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The formatter must exist before initView, which formats both dates into their labels.
        formatter = Util.getLongDateFormat(getActivity());
        // Saved range boundaries are stored as epoch milliseconds and wrapped back into Date
        // objects here.
        fromDate = new Date(manager.getReportStartDay());
        toDate = new Date(manager.getReportEndDay());
        // Only constructed here; the connection is opened in onResume.
        dataBase = new DataBase(getActivity());
        initView(view);
    }

    private void initView(View view) {
        TextView stDt = (TextView) view.findViewById(R.id.reportStartDayTv);
        stDt.setText(formatter.format(fromDate));
        TextView endDt = (TextView) view.findViewById(R.id.reportEndDayTv);
        endDt.setText(formatter.format(toDate));
        activityTv = (TextView) view.findViewById(R.id.activityInputTv);
        activityOptionIv = (ImageView) view.findViewById(R.id.activityReportOptionsBtn);
        reportRangeSpinner = (Spinner) view.findViewById(R.id.reportQuickSelectSpinner);
        // Registered before the adapter and the saved position are set, so the position restored
        // at the end of initView can be reported to onItemSelected.
        reportRangeSpinner.setOnItemSelectedListener(this);
        String[] mItems = getResources().getStringArray(R.array.report_selection_period_array);
        ArrayAdapter<String> reportRangeAdapter = new ArrayAdapter<String>(getContext(), R.layout.date_spinner_item, mItems);
        reportRangeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        reportRangeSpinner.setAdapter(reportRangeAdapter);

        activityTv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The dialog writes its result back into reportActivities and the activityTv
                // label.
                ActivityList actList = new ActivityList(getActivity(), activityTv);
                actList.show();
            }
        });

        activityOptionIv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onActivityReportOptionBtnClicked(v);
            }
        });

        view.findViewById(R.id.reportStartDayTv).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onStartDayTvClicked(v);
            }
        });
        view.findViewById(R.id.reportEndDayTv).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onEndDayTvClicked(v);
            }
        });
        // Setting this replaces the anonymous listeners given above to both date views, and the
        // call for the options icon below replaces its earlier listener too; onClick routes all
        // three to the same handlers.
        stDt.setOnClickListener(this);
        endDt.setOnClickListener(this);
        view.findViewById(R.id.rl_myovertime_report).setOnClickListener(this);
        view.findViewById(R.id.rl_activity_report).setOnClickListener(this);
        view.findViewById(R.id.activityReportOptionsBtn).setOnClickListener(this);
        view.findViewById(R.id.rl_starts_report).setOnClickListener(this);
        view.findViewById(R.id.rl_overtime_graph_report).setOnClickListener(this);
        view.findViewById(R.id.rl_allowance_report).setOnClickListener(this);
        view.findViewById(R.id.rl_activity_graph_report).setOnClickListener(this);
        // Restores the saved quick-range position. For positions 1 to 8, onItemSelected then
        // recomputes both dates and overrides the ones loaded from preferences.
        reportRangeSpinner.setSelection(manager.getRangeDateSettingsOption());
    }

    public void onAllowanceBalReportViewClicked(View v) {
        Intent i = new Intent(getActivity(), AllowanceBalanceReportActivity.class);
        // The allowance and activity-graph reports read their range under the joa_ key pair.
        i.putExtra("joa_start_date", fromDate.getTime());
        i.putExtra("joa_end_date", toDate.getTime());
        startChildActivity(i, "OvertTimeStatsAcitivity");
    }

    public void onActivityGraphReportViewClicked(View v) {
        Intent i = new Intent(getActivity(), ActivityGraphReport.class);
        i.putExtra("joa_start_date", fromDate.getTime());
        i.putExtra("joa_end_date", toDate.getTime());
        startChildActivity(i, "ActivityGraphReport");
    }

    public void onOverTimeGraphVieClicked(View v) {
        Intent i = new Intent(getActivity(), OverTimeGraphActivity.class);
        // The graph, stats and my-overtime reports share the key_start_day_mili /
        // key_end_date_mili pair.
        i.putExtra("key_start_day_mili", fromDate.getTime());
        i.putExtra("key_end_date_mili", toDate.getTime());
        startChildActivity(i, "ActivityReportActivity");
    }

    public void onOverTimeStasViewClicked(View v) {
        Intent i = new Intent(getActivity(), OvertTimeStatsAcitivity.class);
        i.putExtra("key_start_day_mili", fromDate.getTime());
        i.putExtra("key_end_date_mili", toDate.getTime());
        startChildActivity(i, "OvertTimeStatsAcitivity");
    }

    public void onActivityReportViewClicked(View v) {
        Intent i = new Intent(getActivity(), ActivityReportActivity.class);
        // Only the activity report also receives the filter and column flags, and it uses the
        // _milli spelling for its range keys.
        i.putExtra("key_start_day_milli", fromDate.getTime());
        i.putExtra("key_end_date_milli", toDate.getTime());
        // The list is empty when All is chosen.
        i.putParcelableArrayListExtra("idslajl", reportActivities);
        // The flags are wrapped in BooleanArray for the intent, in the column order of
        // ActivityReportOptionAdapter after its NONE row.
        i.putExtra("key_enable_field", new BooleanArray(actReportOptions));
        startChildActivity(i, "ActivityReportActivity");
    }

    public void onActivityReportOptionBtnClicked(View v) {
        showActivityReportOptions();
    }

    private void showActivityReportOptions() {
        // The dialog edits actReportOptions in place and refreshes the icon when OK is pressed.
        ActivityReportOptions opt = new ActivityReportOptions(getActivity());
        opt.show();
    }

    public void onEndDayTvClicked(View v) {
        // Android M and later use CalendarDialogFragment; older versions use the Caldroid dialog
        // with the todateCal listener.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            CalendarDialogFragment calendar = new CalendarDialogFragment();
            calendar.setSelectedDate(toDate);
            calendar.show(getActivity().getSupportFragmentManager(), "CalendarDialogFragment");
            // The listener is attached after show(). The picked date is stored as delivered,
            // without the GMT round trip that the Caldroid path applies.
            calendar.setDateSelectListener(new CalendarDialogFragment.OnDateSelectListener() {
                @Override
                public void onSelectDate(Date date) {
                    toDate = date;
                    TextView toDateTv = (TextView) getView().findViewById(R.id.reportEndDayTv);
                    toDateTv.setText(formatter.format(toDate));
                }
            });
        } else {
            Calendar cal = Calendar.getInstance();
            cal.setTime(toDate);
            // Calendar.MONTH is zero-based, so adding 1 gives a month from 1 to 12; for example,
            // MONTH 2 passes 3.
            CaldroidDialog cd = CaldroidDialog.newInstance(getActivity(), getString(R.string.dateSelectMsg), cal.get(Calendar.MONTH) + 1,
                    cal.get(Calendar.YEAR));
            cal.setTimeZone(TimeZone.getTimeZone("GMT"));
            // Passing the same instant as start and end marks a single selected day.
            cd.setSelectedDates(cal.getTime(), cal.getTime());
            cd.show();
            cd.setCaldroidListener(todateCal);
        }
    }

    public void onStartDayTvClicked(View v) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            CalendarDialogFragment calendar = new CalendarDialogFragment();
            // Same split by Android version as the end-date handler, but it writes fromDate and
            // uses the fromdateCal listener.
            calendar.setSelectedDate(fromDate);
            calendar.show(getActivity().getSupportFragmentManager(), "CalendarDialogFragment");
            calendar.setDateSelectListener(new CalendarDialogFragment.OnDateSelectListener() {
                @Override
                public void onSelectDate(Date date) {
                    fromDate = date;
                    TextView fromDateTv = (TextView) getView().findViewById(R.id.reportStartDayTv);
                    fromDateTv.setText(formatter.format(fromDate));
                }
            });
        } else {
            Calendar cal = Calendar.getInstance();
            cal.setTime(fromDate);
            cal.setTimeZone(TimeZone.getTimeZone("GMT"));
            CaldroidDialog cd = CaldroidDialog.newInstance(getActivity(), getString(R.string.dateSelectMsg), cal.get(Calendar.MONTH) + 1,
                    cal.get(Calendar.YEAR));
            cd.setSelectedDates(cal.getTime(), cal.getTime());
            cd.show();
            cd.setCaldroidListener(fromdateCal);
        }
    }

    public void onMyOverTimeViewClicked(View v) {
        Intent i = new Intent(getActivity(), MyOvertimeActivity.class);
        i.putExtra("key_start_day_mili", fromDate.getTime());
        i.putExtra("key_end_date_mili", toDate.getTime());
        startChildActivity(i, "MyOvertimeActivity");
    }

    private void startChildActivity(Intent i, String title) {
        startActivity(i);
    }

    /**
     * Normalises a picked start date to midnight GMT before storing it and updating the start
     * label.
     */
    private final CaldroidDialog.CaldroidDialogListener fromdateCal = new CaldroidDialog.CaldroidDialogListener() {
        @Override
        public void onSelectDate(Date date, View view, CaldroidDialog dialog) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            // Time fields are zeroed in the device zone first.
            cal.set(Calendar.MILLISECOND, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            // setTimeZone keeps the same instant; only the formatting below sees GMT fields.
            cal.setTimeZone(TimeZone.getTimeZone("GMT"));
            // Formatting to dd-MM-yyyy and parsing back drops everything below the day, which
            // gives midnight GMT of the GMT calendar day the instant falls on.
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
            String d = sdf.format(cal.getTime());
            try {
                fromDate = sdf.parse(d);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            TextView stDt = (TextView) getView().findViewById(R.id.reportStartDayTv);
            stDt.setText(formatter.format(fromDate));
            // The dialog closes only after the label has been updated.
            dialog.dismiss();
        }

        @Override
        public void onChangeMonth(int month, int year) {
        }
    };

    /**
     * Applies the same normalisation as fromdateCal, but sets the local time to 23:00 first.
     */
    private final CaldroidDialog.CaldroidDialogListener todateCal = new CaldroidDialog.CaldroidDialogListener() {

        @Override
        public void onSelectDate(Date date, View view, CaldroidDialog dialog) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            cal.set(Calendar.MILLISECOND, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MINUTE, 0);
            // Hour 23 only decides which GMT day is kept, because the round trip below drops the
            // time. For example, at GMT+2, 23:00 local is 21:00 GMT on the same day, so toDate
            // becomes that day's midnight GMT.
            cal.set(Calendar.HOUR_OF_DAY, 23);
            cal.setTimeZone(TimeZone.getTimeZone("GMT"));
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
            String d = sdf.format(cal.getTime());
            try {
                toDate = sdf.parse(d);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            TextView stDt = (TextView) getView().findViewById(R.id.reportEndDayTv);
            stDt.setText(formatter.format(toDate));
            dialog.dismiss();
        }

        @Override
        public void onChangeMonth(int month, int year) {

        }
    };

    @Override
    public void onClick(View v) {
        // Dispatches by view id to the matching handler; ids without a case are ignored.
        switch (v.getId()) {
            case R.id.reportEndDayTv:
                onEndDayTvClicked(v);
                break;
            case R.id.reportStartDayTv:
                onStartDayTvClicked(v);
                break;
            case R.id.rl_myovertime_report:
                onMyOverTimeViewClicked(v);
                break;
            case R.id.rl_starts_report:
                onOverTimeStasViewClicked(v);
                break;
            case R.id.rl_activity_report:
                onActivityReportViewClicked(v);
                break;
            case R.id.rl_overtime_graph_report:
                onOverTimeGraphVieClicked(v);
                break;
            case R.id.rl_allowance_report:
                onAllowanceBalReportViewClicked(v);
                break;
            case R.id.rl_activity_graph_report:
                onActivityGraphReportViewClicked(v);
                break;
            case R.id.activityReportOptionsBtn:
                onActivityReportOptionBtnClicked(v);
                break;
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> v, View arg1, int pos, long arg3) {
        // The position is saved before the dates change, so the spinner choice persists even for
        // positions that the range code ignores.
        PreferenceManager.getInstance(getContext()).setRangeDateSettingsOption(pos);
        setDateRangeSettings(pos);
    }

    private void setDateRangeSettings(int pos) {
        // Position 0 and anything above 8 leave both dates as they are; only the saved position
        // changes.
        if (pos <= 0 || pos > 8) {
            return;
        }
        // Starts from the current moment and zeroes the time to get today's midnight in the device
        // zone.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.MILLISECOND, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.setTimeZone(TimeZone.getTimeZone("GMT"));
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        // toDate becomes today at midnight GMT through the format/parse round trip. Positions 4
        // and 7 replace it; all other positions keep today as the range end.
        String d = sdf.format(cal.getTime());
        try {
            toDate = sdf.parse(d);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        if (pos == 1) {
            // Positions 1, 2 and 3 step back 7, 14 or 30 days from today to set the start.
            cal.add(Calendar.DAY_OF_YEAR, -7);
            try {
                fromDate = sdf.parse(sdf.format(cal.getTime()));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        } else if (pos == 2) {
            cal.add(Calendar.DAY_OF_YEAR, -14);
            try {
                fromDate = sdf.parse(sdf.format(cal.getTime()));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        } else if (pos == 3) {
            cal.add(Calendar.DAY_OF_YEAR, -30);
            try {
                fromDate = sdf.parse(sdf.format(cal.getTime()));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        } else if (pos == 4) {
            try {
                // Position 4 starts today and ends 30 days ahead, using the same round trip for
                // both ends.
                fromDate = sdf.parse(sdf.format(cal.getTime()));
                cal.add(Calendar.DAY_OF_YEAR, 30);
                toDate = sdf.parse(sdf.format(cal.getTime()));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        } else if (pos == 5) {
            // The start is set to Monday of the current week, stepping back to the most recent
            // Monday (or today when it is Monday), whatever the calendar's first day of week.
            cal.add(Calendar.DAY_OF_YEAR, -((cal.get(Calendar.DAY_OF_WEEK) + 5) % 7));
            // Worked numbers: Sunday has DAY_OF_WEEK 1, so (1+5)%7 = 6 days back; Monday (2) gives
            // 0, and Saturday (7) gives 5.
            try {
                fromDate = sdf.parse(sdf.format(cal.getTime()));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        } else if (pos == 6) {
            // Position 6 runs from the first of the current month to today.
            cal.set(Calendar.DAY_OF_MONTH, 1);
            try {
                fromDate = sdf.parse(sdf.format(cal.getTime()));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        } else if (pos == 7) {
            // The day is set to 1 before the month changes, so a day such as 31 cannot spill over
            // into the following month.
            cal.set(Calendar.DAY_OF_MONTH, 1);
            // In January MONTH becomes -1, which the lenient Calendar turns into December of the
            // previous year.
            cal.set(Calendar.MONTH, cal.get(Calendar.MONTH) - 1);
            try {
                fromDate = sdf.parse(sdf.format(cal.getTime()));
                // The end becomes the last day of that previous month (for example 29 for a
                // leap-year February), replacing today as toDate.
                cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
                toDate = sdf.parse(sdf.format(cal.getTime()));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        } else if (pos == 8) {
            // Position 8 runs from the first day of the year to today.
            cal.set(Calendar.DAY_OF_YEAR, 1);
            try {
                fromDate = sdf.parse(sdf.format(cal.getTime()));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        // Both labels are rewritten even when a branch changes only fromDate.
        TextView fromDateTv = (TextView) getView().findViewById(R.id.reportStartDayTv);
        fromDateTv.setText(formatter.format(fromDate));
        TextView toDateTv = (TextView) getView().findViewById(R.id.reportEndDayTv);
        toDateTv.setText(formatter.format(toDate));
    }

    @Override
    public void onNothingSelected(AdapterView<?> arg0) {

    }

    /**
     * Supplies the option rows: position 0 is NONE, and positions 1 to 17 are the columns whose
     * flags live at index position-1 of actReportOptions.
     */
    class ActivityReportOptionAdapter extends BaseAdapter {

        int[] options = {R.string.NONE, R.string.ACTIVITY_REPORT_HEADER_START, R.string.ACTIVITY_REPORT_HEADER_END,
                R.string.ACTIVITY_REPORT_HEADER_BREAK, R.string.MULTIPLIER_REPORT_TITLE, R.string.condition_1,
                R.string.ACTIVITY_REPORT_HEADER_CONDITION_1_FROM, R.string.ACTIVITY_REPORT_HEADER_CONDITION_1_FACTOR,
                R.string.condition_2, R.string.ACTIVITY_REPORT_HEADER_CONDITION_2_FROM,
                R.string.ACTIVITY_REPORT_HEADER_CONDITION_2_FACTOR, R.string.ACTIVITY_REPORT_HEADER_BONUS, R.string.Apply_Bonus,
                R.string.ACTIVITY_REPORT_HEADER_OWN_ACCOUNT, R.string.ACTIVITY_REPORT_HEADER_AMOUNT, R.string.ACTIVITY_REPORT_HEADER_BREAK_MIN,
                R.string.ACTIVITY_REPORT_HEADER_BALANCE_MIN, R.string.ACTIVITY_REPORT_HEADER_COMMENTS};

        public ActivityReportOptionAdapter() {
            super();
        }

        @Override
        public int getCount() {
            return options.length;
        }

        @Override
        public Object getItem(int position) {
            // Returns the string resource id, which getView passes on to setText.
            return options[position];
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are inflated once and then reused; only the text is reset for each position.
            if (convertView == null) {
                LayoutInflater li = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = li.inflate(R.layout.simple_list_item_multiple_choice, null);
            }
            TextView titleTv = (TextView) convertView.findViewById(android.R.id.text1);
            titleTv.setText((Integer) getItem(position));

            return convertView;
        }

    }

    /**
     * Multi-choice dialog that edits the fragment's actReportOptions in place when OK is pressed.
     */
    class ActivityReportOptions extends Dialog implements AdapterView.OnItemClickListener {

        ListView optionLv;
        private ActivityReportOptionAdapter adapter;

        public ActivityReportOptions(Context context) {
            super(context);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_report_list_dialog);
            optionLv = (ListView) findViewById(R.id.activityListDialogListView);
            adapter = new ActivityReportOptionAdapter();
            optionLv.setAdapter(adapter);
            optionLv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            optionLv.setOnItemClickListener(this);
            setTitle(getString(R.string.ACITIVITY_REPORT_SELECT_OPTION_TITLE));
            Button positiveBtn = (Button) ActivityReportOptions.this.findViewById(R.id.positiveBtn);
            Button negativeBtn = (Button) ActivityReportOptions.this.findViewById(R.id.negativeBtn);

            positiveBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    int count = optionLv.getCount();

                    // Checked state is read from the ListView, not from the adapter.
                    SparseBooleanArray selectedListItem = optionLv.getCheckedItemPositions();
                    // list position 0 is the "none" entry, the options start at position 1
                    for (int i = 0; i < count; i++) {
                        if (i != 0)
                            actReportOptions[i - 1] = selectedListItem.get(i);
                    }
                    // The same all-false test as in onResume decides which icon to show.
                    boolean temp = true;
                    for (boolean option : actReportOptions) {
                        if (option) {
                            temp = false;
                            break;
                        }
                    }

                    if (temp) {
                        activityOptionIv.setImageResource(R.drawable.edit_disable);
                    } else {
                        activityOptionIv.setImageResource(R.drawable.edit_enable);
                    }
                    ActivityReportOptions.this.dismiss();
                }
            });
            negativeBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    ActivityReportOptions.this.dismiss();
                }
            });
            // Restores the checks with the +1 offset, and NONE is checked only when no flag is
            // set; for example, flags at indices 0 and 3 check rows 1 and 4.
            boolean temp = true;
            for (int ii = 0; ii < actReportOptions.length; ++ii) {
                if (actReportOptions[ii]) {
                    optionLv.setItemChecked(ii + 1, true);
                    temp = false;
                }
            }
            optionLv.setItemChecked(0, temp);
        }

        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
            // Keeps NONE exclusive: checking row 0 unchecks every column row, and clicking any
            // other row unchecks row 0.
            if (arg2 == 0) {
                if (optionLv.isItemChecked(0)) {
                    int cc = optionLv.getCount();
                    for (int i = 1; i < cc; ++i) {
                        optionLv.setItemChecked(i, false);
                    }
                }
            } else {
                optionLv.setItemChecked(0, false);
            }
        }

    }

    /**
     * Multi-choice dialog over the activities vector. It writes the chosen activities into
     * reportActivities and a short summary into activityTv.
     */
    private class ActivityList extends Dialog implements AdapterView.OnItemClickListener {

        ListView activityList;
        private ActivityListAdapter adapter;
        private TextView anchorView;
        private Context context;

        public ActivityList(Context context, TextView anchorView) {
            super(context);
            this.anchorView = anchorView;
            this.context = context;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_report_list_dialog);
            activityList = (ListView) findViewById(R.id.activityListDialogListView);
            // The adapter reads the fragment's activities vector directly, so list positions equal
            // vector indices.
            adapter = new ActivityListAdapter(context, 0);
            activityList.setAdapter(adapter);
            activityList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            activityList.setOnItemClickListener(this);
            setTitle(getString(R.string.activitySelectMsg));
            Button positiveBtn = (Button) findViewById(R.id.positiveBtn);
            Button negativeBtn = (Button) findViewById(R.id.negativeBtn);
            positiveBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    int count = activityList.getCount();
                    SparseBooleanArray selectedListItem = activityList.getCheckedItemPositions();
                    // The label starts as All, which remains if the All row is checked or nothing
                    // is checked.
                    String selectedItemTitle = context.getString(R.string.TITLE_ALL);
                    reportActivities.clear();
                    for (int i = 0; i < count; i++) {
                        // A checked All row stops the loop with reportActivities still empty, so
                        // no filter is sent.
                        if (i == 0 && selectedListItem.get(i)) {
                            break;
                        }
                        if (selectedListItem.get(i)) {
                            OvertimeActivity oa = activities.get(i);
                            reportActivities.add(oa);
                            // One pick shows its title, and from the second pick on the label
                            // becomes "...+"; for example, rows 2 and 5 first give row 2's title
                            // and then "...+".
                            selectedItemTitle = (reportActivities.size() > 1 ? "...+" : oa.getTitle());
                        }
                    }

                    activityTv.setText(selectedItemTitle);
                    ActivityList.this.dismiss();
                }
            });
            negativeBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    ActivityList.this.dismiss();
                }
            });
            // With no saved filter the All row is checked; otherwise each saved activity is
            // matched to a row by id, and only the first match is checked.
            if (reportActivities.size() <= 0) {
                activityList.setItemChecked(0, true);
            } else {
                for (OvertimeActivity ac : reportActivities) {
                    for (int i = 0; i < adapter.getCount(); ++i) {
                        if (ac.getId() == adapter.getItem(i).getId()) {
                            activityList.setItemChecked(i, true);
                            break;
                        }
                    }
                }
            }
        }

        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
            // Applies the same exclusivity rule as the options dialog, with row 0 as All.
            if (arg2 == 0) {
                if (activityList.isItemChecked(0)) {
                    int cc = activityList.getCount();
                    for (int i = 1; i < cc; ++i) {
                        activityList.setItemChecked(i, false);
                    }
                }
            } else {
                activityList.setItemChecked(0, false);
            }
        }

        /**
         * Overrides count, item and view so that the rows come from the fragment's activities
         * vector rather than from the ArrayAdapter's own list.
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
                if (convertView == null) {
                    LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = li.inflate(R.layout.simple_list_item_multiple_choice, null);
                }
                TextView titleTv = (TextView) convertView.findViewById(android.R.id.text1);
                titleTv.setText(getItem(position).getTitle());
                return convertView;
            }
        }
    }
}

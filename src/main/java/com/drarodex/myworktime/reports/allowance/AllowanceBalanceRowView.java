/*
 * Builds one row of an allowance balance table as a horizontal LinearLayout holding five
 * single-line TextViews for activity, allowance, date, applied and balance. The constructor sizes
 * the columns from two screen-configuration booleans and reads the time style and total format
 * from preferences. Callers then set the package-private flags and totals and call setHeaderText
 * or a bind method before adding getView() to a parent. The bind methods both display values and
 * write back into allowanceHours, totalApplied and balance, so those fields hold whatever the last
 * bind left.
 */
package com.drarodex.myworktime.reports.allowance;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drarodex.myworktime.R;
import com.drarodex.myworktime.model.OvertimeActivity;
import com.drarodex.myworktime.model.TimeSheet;
import com.drarodex.myworktime.utils.PreferenceManager;
import com.drarodex.myworktime.utils.Util;

import java.text.DateFormat;

class AllowanceBalanceRowView {
    private boolean isDecimal = false;
    private int totalValueFormat;

    private Context context;
    private LinearLayout layout;
    TextView activityLabel;
    TextView allowanceLabel;
    TextView dateLabel;
    TextView appliedLabel;
    TextView balanceLabel;
    boolean isHeader;
    boolean isDaysTotal;
    boolean isHoursTotal;
    float allowanceHours;
    float totalApplied;
    float balance;

    public AllowanceBalanceRowView(Context context, int width, int actWidth) {
        this.context = context;
        layout = new LinearLayout(context);

        PreferenceManager pm = PreferenceManager.getInstance(context);
        // Time style 2 selects decimal output in Util.convertPeriodToString; any other value
        // passes false.
        isDecimal = pm.getTimeStyle() == 2;
        totalValueFormat = pm.getTotalValueFormat();

        // The activity column takes the caller's actWidth in pixels; every other column is a
        // fraction of width.
        activityLabel = getTv();
        activityLabel.setWidth(actWidth);
        activityLabel.setGravity(Gravity.LEFT);

        allowanceLabel = getTv();
        allowanceLabel.setGravity(Gravity.RIGHT);
        allowanceLabel.setPadding(0,0,Util.convertDpToPixel(4f,context),0);
        dateLabel = getTv();
        // Defaults to 30% of width; only the case with neither portrait_only nor tab_pot narrows
        // it below.
        dateLabel.setWidth((int) (width * (0.3)));

        appliedLabel = getTv();

        // Column widths depend on the screen configuration
        if (!context.getResources().getBoolean(R.bool.portrait_only) && !context.getResources().getBoolean(R.bool.tab_pot))
            dateLabel.setWidth((int) (width * (0.22)));

        // Three layouts: tab_pot without portrait_only, neither flag, or portrait_only whatever
        // tab_pot is. Example with width 1000 and portrait_only true: allowance 250, date 300,
        // applied 250, balance 200 pixels.
        if (!context.getResources().getBoolean(R.bool.portrait_only) && context.getResources().getBoolean(R.bool.tab_pot)) {
            allowanceLabel.setWidth((int) (width * (0.12)));
        } else if (!context.getResources().getBoolean(R.bool.portrait_only) && !context.getResources().getBoolean(R.bool.tab_pot)) {
            allowanceLabel.setWidth((int) (width * (0.22)));
        }else{
            allowanceLabel.setWidth((int) (width * (0.25)));
        }
        if (!context.getResources().getBoolean(R.bool.portrait_only) && context.getResources().getBoolean(R.bool.tab_pot)) {
            appliedLabel.setWidth((int) (width * (0.2)));
        } else if (!context.getResources().getBoolean(R.bool.portrait_only) && !context.getResources().getBoolean(R.bool.tab_pot)) {
            appliedLabel.setWidth((int) (width * (0.22)));
        }else {
            appliedLabel.setWidth((int) (width * (0.25)));
        }
        balanceLabel = getTv();
        if (!context.getResources().getBoolean(R.bool.portrait_only) && context.getResources().getBoolean(R.bool.tab_pot)) {
            balanceLabel.setWidth((int) (width * (0.2)));
        } else if (!context.getResources().getBoolean(R.bool.portrait_only) && !context.getResources().getBoolean(R.bool.tab_pot)) {
            balanceLabel.setWidth((int) (width * (0.22)));
        }else{
            balanceLabel.setWidth((int) (width * (0.2)));
        }

        balanceLabel.setGravity(Gravity.RIGHT);


        // Copying WRAP_CONTENT LinearLayout params yields plain ViewGroup.LayoutParams sized to
        // content in both directions.
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        layout.setGravity(Gravity.LEFT);
        layout.setLayoutParams(params);
        layout.setOrientation(LinearLayout.HORIZONTAL);
    }

    public void setHeaderText(String activity, String allowance, String date, String applied, String balanceText){
        appliedLabel.setGravity(Gravity.RIGHT);
        activityLabel.setText(activity);
        allowanceLabel.setText(allowance);
        dateLabel.setText(date);
        appliedLabel.setText(applied);
        balanceLabel.setText(balanceText);

    }
    public LinearLayout getView() {
        // Clearing first lets getView be called again on the same row; re-adding a label that
        // already has this parent would throw.
        layout.removeAllViews();
        layout.addView(activityLabel);
        layout.addView(allowanceLabel);
        layout.addView(dateLabel);
        layout.addView(appliedLabel);
        layout.addView(balanceLabel);
        return layout;
    }

    @SuppressLint("SetTextI18n")
    public void bindDataToDaysView(float totalDays) {
        appliedLabel.setGravity(Gravity.RIGHT);
        balanceLabel.setGravity(Gravity.RIGHT);
        activityLabel.setTypeface(null,Typeface.BOLD);
        allowanceLabel.setTypeface(null,Typeface.BOLD);
        appliedLabel.setTypeface(null,Typeface.BOLD);
        balanceLabel.setTypeface(null,Typeface.BOLD);
        activityLabel.setText(R.string.totalInDays);
        // Zero total days falls back to 1, so the divisions show the raw values instead of
        // infinity or NaN.
        if (totalDays == 0)
            totalDays=1;
        // Example: allowanceHours 24, totalApplied 6 and totalDays 8 give 3.00, 0.75 and a balance
        // of 2.25.
        float allowanceDays = allowanceHours /totalDays;
        float appliedDays = totalApplied /totalDays;
        allowanceLabel.setText(String.format("%.2f",allowanceDays));
        appliedLabel.setText(String.format("%.2f",appliedDays));
        // This balance in hours is replaced at the end of the method by the balance in days.
        this.balance = this.allowanceHours - this.totalApplied;
        float balanceDays = (allowanceHours - totalApplied)/ totalDays;
        balanceLabel.setText(String.format("%.2f", balanceDays));

        // The fields now hold day values, so a second call would divide the already divided
        // numbers again.
        this.allowanceHours = allowanceDays;
        this.totalApplied = appliedDays;
        this.balance = balanceDays;
    }

    @SuppressLint("SetTextI18n")
    public void bindDataToView(TimeSheet ts, OvertimeActivity activity) {
        appliedLabel.setGravity(Gravity.RIGHT);
        balanceLabel.setGravity(Gravity.RIGHT);
        // Total rows show the accumulated totals cut to whole units by the int casts; ts and
        // activity are not read in this branch.
        if (isHoursTotal){
            activityLabel.setTypeface(null,Typeface.BOLD);
            allowanceLabel.setTypeface(null,Typeface.BOLD);
            appliedLabel.setTypeface(null,Typeface.BOLD);
            balanceLabel.setTypeface(null,Typeface.BOLD);
            activityLabel.setText(R.string.totalInHrs);
            allowanceLabel.setText(Util.convertPeriodToString((int) allowanceHours,isDecimal, totalValueFormat));
            appliedLabel.setText(Util.convertPeriodToString((int) totalApplied,isDecimal, totalValueFormat));
            // balance keeps the truncated difference, not the exact float result.
            this.balance = (int) (this.allowanceHours -  this.totalApplied);
            balanceLabel.setText(Util.convertPeriodToString((int) (allowanceHours - totalApplied),isDecimal, totalValueFormat));
        }else {
            DateFormat shortDateFormat = Util.getDateShortFormat();
            dateLabel.setText(shortDateFormat.format(ts.getDate()));
            // Only the header row of an activity shows its title; the following rows show two
            // double-quote characters instead.
            if (this.isHeader) {
                activityLabel.setText(activity.getTitle());
            }else {
                activityLabel.setText("\"\"");
            }
            // Flat mode takes the stored flat time; otherwise applied is worked time minus break
            // time, both scaled by the hourly rate.
            if (activity.isFlatMode()) {
                this.totalApplied = ts.getFlatTime();
                appliedLabel.setText(Util.convertPeriodToString(ts.getFlatTime(), isDecimal, totalValueFormat));
            } else {
                // The int cast affects only the value passed for display; totalApplied keeps the
                // unrounded product. Example with a fractional rate: end minus start 8, break 1,
                // rate 1.5 gives 12 minus 1.5, so 10.5 is stored and 10 is formatted.
                int applied = (int) ((ts.getEndTime() - ts.getStartTime()) * activity.getHourlyRate() - ts.getBreakTime() * activity.getHourlyRate());
                this.totalApplied = ((ts.getEndTime() - ts.getStartTime()) * activity.getHourlyRate() - ts.getBreakTime() * activity.getHourlyRate());
                appliedLabel.setText(Util.convertPeriodToString(applied, isDecimal, totalValueFormat));
            }
        }
    }

    /**
     * Each label is 40dp tall and single-line. The dimension is read in pixels and applied with
     * COMPLEX_UNIT_PX, so it is not scaled a second time. Centered gravity is a default that the
     * constructor and bind methods override per column.
     */
    private TextView getTv() {
        TextView tv = new TextView(context);
        tv.setHeight(Util.convertDpToPixel(40f,context));
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.report_text_size));
        tv.setSingleLine();

        tv.setGravity(Gravity.CENTER);
        return tv;
    }

}

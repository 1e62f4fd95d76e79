// Stand-in for the Caldroid library's CaldroidDialog: a plain Dialog showing a month calendar
// (the platform CalendarView); tapping a day calls the CaldroidDialogListener's onSelectDate.
package com.caldroid;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import java.util.Date;

public class CaldroidDialog extends Dialog {

    public interface CaldroidDialogListener {

        /** A day was picked; date is the start of that day in the default time zone. */
        void onSelectDate(Date date, View view, CaldroidDialog dialog);

        /** The calendar now shows this month (1 to 12) of this year. */
        default void onChangeMonth(int month, int year) {
        }
    }

    private final int month;
    private final int year;
    private Date selected;
    private CaldroidDialogListener listener;

    private CaldroidDialog(Context context, String title, int month, int year) {
        super(context);
        this.month = month;
        this.year = year;
        setTitle(title);
    }

    /** month is 1 to 12. */
    public static CaldroidDialog newInstance(Context context, String title, int month, int year) {
        return new CaldroidDialog(context, title, month, year);
    }

    /** This picker selects a single day, so only fromDate is shown as selected. */
    public void setSelectedDates(Date fromDate, Date toDate) {
        // toDate is ignored here, unlike Caldroid, whose setSelectedDates marks every day from
        // fromDate through toDate as selected.
        selected = fromDate;
    }

    public void setCaldroidListener(CaldroidDialogListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(CalendarPanel.create(getContext(), month, year, selected, new CalendarPanel.Callback() {
            @Override
            public void onSelectDate(Date date, View view) {
                if (listener != null) {
                    listener.onSelectDate(date, view, CaldroidDialog.this);
                }
            }

            @Override
            public void onChangeMonth(int m, int y) {
                if (listener != null) {
                    listener.onChangeMonth(m, y);
                }
            }
        }));
    }
}

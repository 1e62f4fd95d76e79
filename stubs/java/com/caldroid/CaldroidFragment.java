// Stand-in for the Caldroid library's CaldroidFragment: a dialog fragment showing a month
// calendar (the platform CalendarView); tapping a day calls the CaldroidListener's onSelectDate.
package com.caldroid;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import java.util.Date;

public class CaldroidFragment extends DialogFragment {

    private static final String ARG_TITLE = "title";
    private static final String ARG_MONTH = "month";
    private static final String ARG_YEAR = "year";
    private static final String ARG_SELECTED = "selected";

    private CaldroidListener caldroidListener;

    /** month is 1 to 12. The context is not kept; the dialog uses the hosting activity. */
    public static CaldroidFragment newInstance(Context context, String title, int month, int year) {
        CaldroidFragment fragment = new CaldroidFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putInt(ARG_MONTH, month);
        args.putInt(ARG_YEAR, year);
        fragment.setArguments(args);
        return fragment;
    }

    /** This picker selects a single day, so only fromDate is shown as selected. */
    public void setSelectedDates(Date fromDate, Date toDate) {
        // Only fromDate is stored and toDate is never read, unlike Caldroid, which selects the
        // whole range from fromDate to toDate.
        if (fromDate != null) {
            requireArguments().putLong(ARG_SELECTED, fromDate.getTime());
        }
    }

    public void setCaldroidListener(CaldroidListener listener) {
        caldroidListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = requireArguments();
        Date selected = args.containsKey(ARG_SELECTED) ? new Date(args.getLong(ARG_SELECTED)) : null;
        Dialog dialog = new Dialog(requireContext());
        dialog.setTitle(args.getString(ARG_TITLE));
        dialog.setContentView(CalendarPanel.create(requireContext(), args.getInt(ARG_MONTH),
                args.getInt(ARG_YEAR), selected, new CalendarPanel.Callback() {
                    @Override
                    public void onSelectDate(Date date, View view) {
                        if (caldroidListener != null) {
                            caldroidListener.onSelectDate(date, view, CaldroidFragment.this);
                        }
                    }

                    @Override
                    public void onChangeMonth(int month, int year) {
                        if (caldroidListener != null) {
                            caldroidListener.onChangeMonth(month, year);
                        }
                    }
                }));
        return dialog;
    }
}

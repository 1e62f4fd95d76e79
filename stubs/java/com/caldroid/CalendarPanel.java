// Helper for the Caldroid stand-ins (CaldroidFragment, CaldroidDialog): builds the platform
// CalendarView they show and turns its day taps into onSelectDate/onChangeMonth calls.
package com.caldroid;

import android.content.Context;
import android.view.View;
import android.widget.CalendarView;

import java.util.Calendar;
import java.util.Date;

final class CalendarPanel {

    interface Callback {
        void onSelectDate(Date date, View view);

        void onChangeMonth(int month, int year);
    }

    private CalendarPanel() {
    }

    /**
     * A CalendarView opened on the selected date, or on the 1st of month (1 to 12) of year when
     * there is none. The month shown first is reported at once, then again whenever the user
     * picks a day of another month.
     */
    static CalendarView create(Context context, int month, int year, Date selected, Callback callback) {
        Calendar shown = Calendar.getInstance();
        if (selected != null) {
            shown.setTime(selected);
        } else {
            shown.clear();
            shown.set(year, month - 1, 1);
        }
        final int[] reported = {shown.get(Calendar.MONTH) + 1, shown.get(Calendar.YEAR)};

        CalendarView view = new CalendarView(context);
        view.setDate(shown.getTimeInMillis(), false, true);
        // Moving to another month without tapping a day sends no onChangeMonth here, unlike
        // Caldroid, which reports each month it pages to.
        view.setOnDateChangeListener((v, y, m, day) -> {
            if (m + 1 != reported[0] || y != reported[1]) {
                reported[0] = m + 1;
                reported[1] = y;
                callback.onChangeMonth(m + 1, y);
            }
            Calendar picked = Calendar.getInstance();
            picked.clear();
            picked.set(y, m, day);
            callback.onSelectDate(picked.getTime(), v);
        });
        callback.onChangeMonth(reported[0], reported[1]);
        return view;
    }
}

// Stand-in for the Caldroid library's CaldroidListener: the callbacks a CaldroidFragment
// reports to when the user picks a day or the shown month changes.
package com.caldroid;

import android.view.View;

import java.util.Date;

public interface CaldroidListener {

    /** A day was picked; date is the start of that day in the default time zone. */
    void onSelectDate(Date date, View view, CaldroidFragment caldroidFragment);

    /** The calendar now shows this month (1 to 12) of this year. */
    default void onChangeMonth(int month, int year) {
    }
}

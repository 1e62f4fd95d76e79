/*
 * Declares an empty fragment with no members beyond those inherited from Fragment.
 */
package com.drarodex.myworktime.timesheet;

import androidx.fragment.app.Fragment;

public class TimeSheetHomeFragment extends Fragment {
}

// Stand-in for the segmented-control library's SegmentedRadioGroup: here a plain RadioGroup
// (check, getCheckedRadioButtonId, OnCheckedChangeListener), inflatable from XML.
package com.algonyx.android.segmentController;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioGroup;

public class SegmentedRadioGroup extends RadioGroup {

    public SegmentedRadioGroup(Context context) {
        super(context);
    }

    public SegmentedRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

/*
 * Wires seven per-day checkboxes from an inflated layout into fields of SetworkingDaysFragment1,
 * and later releases them. The constructor looks up each checkbox by resource id and stores it on
 * the fragment. unbind nulls the same seven fields and drops the fragment reference, so it
 * succeeds only once.
 */
package com.drarodex.myworktime.settings;

import android.view.View;
import android.widget.CheckBox;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.drarodex.myworktime.R;

public class SetworkingDaysFragment1_ViewBinding implements Unbinder {
    /**
     * Holds the fragment until unbind; null means the bindings are already cleared.
     */
    private SetworkingDaysFragment1 target;

    public SetworkingDaysFragment1_ViewBinding(SetworkingDaysFragment1 target, View source) {
        this.target = target;

        // Butter Knife's required lookup throws if the id is missing from source or the view is
        // not a CheckBox. The quoted text names the field in that error.
        target.mondayCondition2Cb = Utils.findRequiredViewAsType(source, R.id.cb_monday_bonus_add_to_balance, "field 'mondayCondition2Cb'", CheckBox.class);
        target.tuesdayCondition2Cb = Utils.findRequiredViewAsType(source, R.id.cb_tuesday_bonus_add_to_balance, "field 'tuesdayCondition2Cb'", CheckBox.class);
        target.wednesdayCondition2Cb = Utils.findRequiredViewAsType(source, R.id.cb_wednesday_bonus_add_to_balance, "field 'wednesdayCondition2Cb'", CheckBox.class);
        target.thursdayCondition2Cb = Utils.findRequiredViewAsType(source, R.id.cb_thursday_bonus_add_to_balance, "field 'thursdayCondition2Cb'", CheckBox.class);
        target.fridayCondition2Cb = Utils.findRequiredViewAsType(source, R.id.cb_friday_bonus_add_to_balance, "field 'fridayCondition2Cb'", CheckBox.class);
        target.saturdayCondition2Cb = Utils.findRequiredViewAsType(source, R.id.cb_saturday_bonus_add_to_balance, "field 'saturdayCondition2Cb'", CheckBox.class);
        target.sundayCondition2Cb = Utils.findRequiredViewAsType(source, R.id.cb_sunday_bonus_add_to_balance, "field 'sundayCondition2Cb'", CheckBox.class);
    }

    @Override
    public void unbind() {
        SetworkingDaysFragment1 target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // Clearing the reference first means any second unbind call fails the null check above.
        this.target = null;

        // Nulling each field stops the fragment from holding the views after unbinding.
        target.mondayCondition2Cb = null;
        target.tuesdayCondition2Cb = null;
        target.wednesdayCondition2Cb = null;
        target.thursdayCondition2Cb = null;
        target.fridayCondition2Cb = null;
        target.saturdayCondition2Cb = null;
        target.sundayCondition2Cb = null;
    }
}

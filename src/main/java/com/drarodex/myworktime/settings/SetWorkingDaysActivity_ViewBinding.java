/*
 * Binds the activity's two ButterKnife-annotated fields to the views with matching ids, and clears
 * them again on unbind. The one-argument constructor searches from the window's decor view.
 */
package com.drarodex.myworktime.settings;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.drarodex.myworktime.R;
import com.drarodex.myworktime.view.Switch;

public class SetWorkingDaysActivity_ViewBinding implements Unbinder {
  private SetWorkingDaysActivity target;

  public SetWorkingDaysActivity_ViewBinding(SetWorkingDaysActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public SetWorkingDaysActivity_ViewBinding(SetWorkingDaysActivity target, View source) {
    this.target = target;

    // findRequiredViewAsType fails when the id is absent or the view has another type, and puts
    // the quoted field description in the error message.
    target.switchDayMissing = Utils.findRequiredViewAsType(source, R.id.dateMissingSwitch, "field 'switchDayMissing'", Switch.class);
    target.viewPager = Utils.findRequiredViewAsType(source, R.id.working_days_view_pager, "field 'viewPager'", ViewPager.class);
  }

  @Override
  public void unbind() {
    SetWorkingDaysActivity target = this.target;
    // A second unbind throws, because the first call sets target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.switchDayMissing = null;
    target.viewPager = null;
  }
}

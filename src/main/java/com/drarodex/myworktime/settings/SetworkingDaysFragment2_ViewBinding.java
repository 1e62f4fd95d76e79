/*
 * Connects a SetworkingDaysFragment2 to the 21 TextViews in its layout and later disconnects them:
 * for each day from Monday to Sunday there is a condition-1 label, a condition-1 start time and a
 * condition-1 factor. The constructor finds each view by resource id under the given root and
 * writes it directly into the fragment's fields. unbind() releases the fragment and nulls those
 * same fields. Build it once from the inflated layout, and call unbind() at most once, because a
 * second call throws.
 */
package com.drarodex.myworktime.settings;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.drarodex.myworktime.R;

/**
 * Implements the Butterknife Unbinder interface, so a caller holding only an Unbinder can release
 * the views without knowing which fragment they belong to.
 */
public class SetworkingDaysFragment2_ViewBinding implements Unbinder {
  /**
   * This is the fragment whose fields are filled in. It is non-null from construction until the
   * first unbind(), and that null state is what unbind() uses to detect a repeated call.
   */
  private SetworkingDaysFragment2 target;

  /**
   * source must be the root view that contains all 21 ids. If any lookup fails, the constructor
   * throws, so the fragment never ends up bound to only some of its views.
   */
  public SetworkingDaysFragment2_ViewBinding(SetworkingDaysFragment2 target, View source) {
    this.target = target;

    // findRequiredViewAsType looks up the id under source and casts the view to TextView. The
    // quoted field description is used only in the error message when the view is missing or has a
    // different type.
    target.mondayCondition1Tv = Utils.findRequiredViewAsType(source, R.id.mondayCondition1Tv, "field 'mondayCondition1Tv'", TextView.class);
    target.tuesdayCondition1Tv = Utils.findRequiredViewAsType(source, R.id.tuesdayCondition1Tv, "field 'tuesdayCondition1Tv'", TextView.class);
    target.wednesdayCondition1Tv = Utils.findRequiredViewAsType(source, R.id.wednesdayCondition1Tv, "field 'wednesdayCondition1Tv'", TextView.class);
    target.thursdayCondition1Tv = Utils.findRequiredViewAsType(source, R.id.thursdayCondition1Tv, "field 'thursdayCondition1Tv'", TextView.class);
    target.fridayCondition1Tv = Utils.findRequiredViewAsType(source, R.id.fridayCondition1Tv, "field 'fridayCondition1Tv'", TextView.class);
    target.saturdayCondition1Tv = Utils.findRequiredViewAsType(source, R.id.saturdayCondition1Tv, "field 'saturdayCondition1Tv'", TextView.class);
    target.sundayCondition1Tv = Utils.findRequiredViewAsType(source, R.id.sundayCondition1Tv, "field 'sundayCondition1Tv'", TextView.class);
    // These are the per-day start-time views for condition 1, bound in the same Monday-to-Sunday
    // order as the labels above.
    target.mondayCondition1StartTimeTv = Utils.findRequiredViewAsType(source, R.id.mondayCondition1StartTimeTv, "field 'mondayCondition1StartTimeTv'", TextView.class);
    target.tuesdayCondition1StartTimeTv = Utils.findRequiredViewAsType(source, R.id.tuesdayCondition1StartTimeTv, "field 'tuesdayCondition1StartTimeTv'", TextView.class);
    target.wednesdayCondition1StartTimeTv = Utils.findRequiredViewAsType(source, R.id.wednesdayCondition1StartTimeTv, "field 'wednesdayCondition1StartTimeTv'", TextView.class);
    target.thursdayCondition1StartTimeTv = Utils.findRequiredViewAsType(source, R.id.thursdayCondition1StartTimeTv, "field 'thursdayCondition1StartTimeTv'", TextView.class);
    target.fridayCondition1StartTimeTv = Utils.findRequiredViewAsType(source, R.id.fridayCondition1StartTimeTv, "field 'fridayCondition1StartTimeTv'", TextView.class);
    target.saturdayCondition1StartTimeTv = Utils.findRequiredViewAsType(source, R.id.saturdayCondition1StartTimeTv, "field 'saturdayCondition1StartTimeTv'", TextView.class);
    target.sundayCondition1StartTimeTv = Utils.findRequiredViewAsType(source, R.id.sundayCondition1StartTimeTv, "field 'sundayCondition1StartTimeTv'", TextView.class);
    // These are the per-day factor views for condition 1. This is the last group of seven, so 3
    // groups × 7 days = 21 fields are bound in total.
    target.mondayCondition1FactorTv = Utils.findRequiredViewAsType(source, R.id.mondayCondition1FactorTv, "field 'mondayCondition1FactorTv'", TextView.class);
    target.tuesdayCondition1FactorTv = Utils.findRequiredViewAsType(source, R.id.tuesdayCondition1FactorTv, "field 'tuesdayCondition1FactorTv'", TextView.class);
    target.wednesdayCondition1FactorTv = Utils.findRequiredViewAsType(source, R.id.wednesdayCondition1FactorTv, "field 'wednesdayCondition1FactorTv'", TextView.class);
    target.thursdayCondition1FactorTv = Utils.findRequiredViewAsType(source, R.id.thursdayCondition1FactorTv, "field 'thursdayCondition1FactorTv'", TextView.class);
    target.fridayCondition1FactorTv = Utils.findRequiredViewAsType(source, R.id.fridayCondition1FactorTv, "field 'fridayCondition1FactorTv'", TextView.class);
    target.saturdayCondition1FactorTv = Utils.findRequiredViewAsType(source, R.id.saturdayCondition1FactorTv, "field 'saturdayCondition1FactorTv'", TextView.class);
    target.sundayCondition1FactorTv = Utils.findRequiredViewAsType(source, R.id.sundayCondition1FactorTv, "field 'sundayCondition1FactorTv'", TextView.class);
  }

  @Override
  public void unbind() {
    // The field is copied to a local variable first, so it can be cleared before the views are
    // nulled while the fragment can still be reached.
    SetworkingDaysFragment2 target = this.target;
    // A repeated call fails fast here instead of silently doing nothing. For example,
    // constructing, then calling unbind() twice, throws on the second call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The binding's reference is dropped first, so it no longer keeps the fragment reachable, and
    // any later unbind() call hits the check above.
    this.target = null;

    // Every field the constructor set is nulled in the same order. A field added to the
    // constructor without a matching line here would keep its view alive after unbind().
    target.mondayCondition1Tv = null;
    target.tuesdayCondition1Tv = null;
    target.wednesdayCondition1Tv = null;
    target.thursdayCondition1Tv = null;
    target.fridayCondition1Tv = null;
    target.saturdayCondition1Tv = null;
    target.sundayCondition1Tv = null;
    target.mondayCondition1StartTimeTv = null;
    target.tuesdayCondition1StartTimeTv = null;
    target.wednesdayCondition1StartTimeTv = null;
    target.thursdayCondition1StartTimeTv = null;
    target.fridayCondition1StartTimeTv = null;
    target.saturdayCondition1StartTimeTv = null;
    target.sundayCondition1StartTimeTv = null;
    target.mondayCondition1FactorTv = null;
    target.tuesdayCondition1FactorTv = null;
    target.wednesdayCondition1FactorTv = null;
    target.thursdayCondition1FactorTv = null;
    target.fridayCondition1FactorTv = null;
    target.saturdayCondition1FactorTv = null;
    target.sundayCondition1FactorTv = null;
  }
}

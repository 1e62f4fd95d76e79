/*
 * Binds the amountStyleTv TextView of an EditOvertimeActActivity, found by id in a source view
 * that defaults to the window's decor view, and clears that field again in unbind.
 */
package com.drarodex.myworktime.settings;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.drarodex.myworktime.R;

public class EditOvertimeActActivity_ViewBinding implements Unbinder {
  private EditOvertimeActActivity target;

  public EditOvertimeActActivity_ViewBinding(EditOvertimeActActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public EditOvertimeActActivity_ViewBinding(EditOvertimeActActivity target, View source) {
    this.target = target;

    target.amountStyleTv = Utils.findRequiredViewAsType(source, R.id.amountStyleTv, "field 'amountStyleTv'", TextView.class);
  }

  @Override
  public void unbind() {
    EditOvertimeActActivity target = this.target;
    // The target is cleared before the field, so a second unbind call throws instead of running
    // again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.amountStyleTv = null;
  }
}

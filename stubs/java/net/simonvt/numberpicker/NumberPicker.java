// Stand-in for the simonvt NumberPicker library class: a LinearLayout holding one platform
// android.widget.NumberPicker, forwarding the value range, the value and value-change events to it.
package net.simonvt.numberpicker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;

public class NumberPicker extends LinearLayout {

    public interface OnValueChangeListener {
        void onValueChange(NumberPicker picker, int oldVal, int newVal);
    }

    private final android.widget.NumberPicker picker;

    public NumberPicker(Context context) {
        this(context, null);
    }

    public NumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        // The inner picker's text field is kept from taking focus, so values cannot be typed; the
        // simonvt picker, like the platform one, accepts typed input.
        picker = new android.widget.NumberPicker(context);
        // Values are picked by the wheel or the arrows, not typed.
        picker.setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
        addView(picker, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setMinValue(int minValue) {
        picker.setMinValue(minValue);
    }

    public void setMaxValue(int maxValue) {
        picker.setMaxValue(maxValue);
    }

    public int getMinValue() {
        return picker.getMinValue();
    }

    public int getMaxValue() {
        return picker.getMaxValue();
    }

    /** As the platform picker: a value outside the range wraps round while the wheel wraps, else is clamped. */
    public void setValue(int value) {
        picker.setValue(value);
    }

    public int getValue() {
        return picker.getValue();
    }

    /** Called when the user changes the value, not for setValue. */
    public void setOnValueChangedListener(OnValueChangeListener listener) {
        if (listener == null) {
            picker.setOnValueChangedListener(null);
        } else {
            picker.setOnValueChangedListener((p, oldVal, newVal) -> listener.onValueChange(this, oldVal, newVal));
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        picker.setEnabled(enabled);
    }
}

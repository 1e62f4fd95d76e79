/*
 * An alert dialog whose body is inflated from the number picker layout in its constructor; it adds
 * no listeners or value handling.
 */
package com.drarodex.myworktime.view.oldapi;

import android.app.AlertDialog;
import android.content.Context;
import android.view.ViewGroup;

import com.drarodex.myworktime.R;

public class NumberPicker extends AlertDialog {

    protected NumberPicker(Context context) {
        super(context);
        setView(getLayoutInflater().inflate(R.layout.number_picker_dialog, (ViewGroup)getCurrentFocus()));
    }
}

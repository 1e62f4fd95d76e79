/*
 * Shows a dialog with an optional title, an underline under it and three buttons, and forwards
 * each button's click to one ButtonClickListener. onCreate sets the layout and wires the buttons.
 * The setters look views up by id, so they only work once onCreate has set the layout, which the
 * first show() triggers. The listener is read when a click happens, so it can be set before or
 * after showing.
 */
package com.nineoldandroids.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.drarodex.myworktime.R;

public class VerticalButtonDialog extends Dialog {
    /**
     * While this is null, clicks reach no callback.
     */
    private ButtonClickListener listener = null;

    public VerticalButtonDialog(Context context) {
        super(context);
    }

    public void setOnClickListener(ButtonClickListener buttonClickListener) {
        listener = buttonClickListener;
    }

    /**
     * Writes into the layout's own title view rather than the window title, which onCreate
     * removes.
     */
    public void setTitle(String title) {
        ((TextView) findViewById(R.id.dialogTitleTv)).setText(title);
    }

    @Override
    public void show() {
        super.show();
    }

    /**
     * The title and its underline always change together; GONE also frees the space they took.
     */
    public void showTitle(boolean isShow) {
        if (isShow) {
            findViewById(R.id.dialogTitleTv).setVisibility(View.VISIBLE);
            findViewById(R.id.titleUnderlineTv).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.dialogTitleTv).setVisibility(View.GONE);
            findViewById(R.id.titleUnderlineTv).setVisibility(View.GONE);
        }
    }

    public void setBordarColor(int color) {
        findViewById(R.id.titleUnderlineTv).setBackgroundColor(color);
    }

    /**
     * The first, second and third buttons map to defaultBtn, positiveBtn and cancelBtn in that
     * order.
     */
    public void setFirstBtnText(String btnText) {
        ((Button) findViewById(R.id.defaultBtn)).setText(btnText);
    }

    public void setSecondBtnText(String btnText) {
        ((Button) findViewById(R.id.positiveBtn)).setText(btnText);
    }

    public void setThirdBtnText(String btnText) {
        ((Button) findViewById(R.id.cancelBtn)).setText(btnText);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, since Android rejects window features requested after
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.vertical_btn_dialog);

        findViewById(R.id.defaultBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onFirstBtnClicked(v);
            }
        });
        findViewById(R.id.positiveBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onSecondBtnClicked(v);
                }
            }
        });
        findViewById(R.id.cancelBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onThirdBtnClicked(v);
            }
        });
    }

    /**
     * Has one callback per button, and each gets the clicked button view.
     */
    public interface ButtonClickListener {
        void onFirstBtnClicked(View buttonView);

        void onSecondBtnClicked(View buttonView);

        void onThirdBtnClicked(View buttonView);
    }
}

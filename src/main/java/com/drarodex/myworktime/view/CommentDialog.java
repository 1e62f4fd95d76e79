/*
 * Small dialog that edits the comment text of one time sheet in place. The current comments
 * prefill the text field, and the Done button writes the edited text back to the same object
 * before closing. The caller therefore sees the change without any result callback.
 */
package com.drarodex.myworktime.view;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.drarodex.myworktime.R;
import com.drarodex.myworktime.model.TimeSheet;

public class CommentDialog extends DialogFragment
{

    private TimeSheet comment = null;
    public CommentDialog() { super(); }

    public CommentDialog(TimeSheet comment) {
        this.comment  = comment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.comment_dialog, container, false);
        Button done = (Button) rootView.findViewById(R.id.commentDoneBtn);
        final EditText simpleEditText =(EditText) rootView.findViewById(R.id.commentEt);
        // Returning before the listener is attached means nothing can write to a missing sheet.
        if (comment == null) {
            // Re-created without its time sheet; close instead of editing.
            dismiss();
            return rootView;
        }
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickedView) {
                comment.setComments(simpleEditText.getText().toString());
                // The text is already stored by this point, so cancelling only closes the dialog.
                getDialog().cancel();
            }
        });
        getDialog().setTitle(R.string.ACTIVITY_REPORT_HEADER_COMMENTS);
        simpleEditText.setText(comment.getComments());
        return rootView;
    }


}

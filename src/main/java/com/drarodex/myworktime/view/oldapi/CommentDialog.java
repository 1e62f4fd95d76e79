/*
 * Edits the comment text of one time sheet. onCreate fills the text field with the sheet's current
 * comments, and the Done button writes the field back into that same sheet object before
 * cancelling. Closing the dialog any other way leaves the comments unchanged.
 */
package com.drarodex.myworktime.view.oldapi;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.drarodex.myworktime.R;
import com.drarodex.myworktime.model.TimeSheet;

public class CommentDialog extends Dialog {

    private TimeSheet comment;

    public CommentDialog(Context context, TimeSheet comment) {
        super(context);
        this.comment = comment;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.comment_dialog);

        Button donebtn = (Button) findViewById(R.id.commentDoneBtn);
        final EditText commentEt = (EditText) findViewById(R.id.commentEt);

        donebtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                comment.setComments(commentEt.getText().toString());
                cancel();
            }
        });

        this.setTitle("Comment");

        commentEt.setText(comment.getComments());
    }
}

/*
 * Shows a start and an end day through CreateBulkTimeSheetActivity's helpers. Once the user
 * confirms, it runs DeleteTask on the two day keys read from the views' tags. onDestroy and the
 * task share the deleteTask field, and whichever finishes last closes the DataBase. A delete still
 * running when the screen is destroyed therefore keeps the DataBase open until it ends.
 */
package com.drarodex.myworktime.settings;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.drarodex.myworktime.AbsActivity;
import com.drarodex.myworktime.R;
import com.drarodex.myworktime.database.DataBase;
import com.drarodex.myworktime.utils.Util;

import java.util.Date;

/**
 * Reset time sheets: after a confirmation, deletes every time sheet from a start to an end day
 * through DataBase.deleteTimesheet(start, end). The days' schedules, the templates, activities
 * and settings stay.
 */
public class ResetTimesheetsActivity extends AbsActivity {

    private DataBase dataBase;
    private TextView startDayTv;
    private TextView endDayTv;
    /**
     * The running task, or null after onDestroy has given up on it; onPostExecute compares itself
     * against this field to learn whether the screen is gone.
     */
    private DeleteTask deleteTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reset_timesheets);
        dataBase = new DataBase(this);
        dataBase.open();

        startDayTv = findViewById(R.id.startDayTv);
        endDayTv = findViewById(R.id.endDayTv);
        long today = Util.getMidNightDate(new Date()).getTime();
        CreateBulkTimeSheetActivity.showDay(startDayTv, today);
        CreateBulkTimeSheetActivity.showDay(endDayTv, today);
    }

    @Override
    protected void onResume() {
        view = findViewById(R.id.rootlinear);
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A task that is still running keeps the DataBase open, and clearing the field tells its
        // onPostExecute to close it; the dialog is dismissed here because its window is going
        // away.
        if (deleteTask != null && deleteTask.getStatus() != AsyncTask.Status.FINISHED) {
            deleteTask.progressDialog.dismiss();
            deleteTask = null;
        } else {
            dataBase.close();
        }
    }

    public void onBackBtnClicked(View v) {
        finish();
    }

    public void onDayTvClicked(View v) {
        CreateBulkTimeSheetActivity.pickDay(this, (TextView) v);
    }

    public void onResetBtnClicked(View v) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.lt_set_reset_time_sheet)
                .setMessage(getString(R.string.lt_six_reset_confirm, startDayTv.getText(), endDayTv.getText()))
                .setPositiveButton(R.string.DELETE, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // execute returns the task itself, so the cast keeps a handle on the
                        // running instance.
                        deleteTask = (DeleteTask) new DeleteTask().execute((Long) startDayTv.getTag(), (Long) endDayTv.getTag());
                    }
                })
                .setNegativeButton(R.string.CANCEL, null)
                .show();
    }

    private class DeleteTask extends AsyncTask<Long, Void, Void> {

        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(ResetTimesheetsActivity.this);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Long... days) {
            // days[0] is the start key and days[1] the end key, in the order they were passed to
            // execute.
            dataBase.deleteTimesheet(days[0], days[1]);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // A different value, null after onDestroy, means the screen is gone, so only the
            // DataBase is closed: no dialog, toast or finish.
            if (deleteTask != this) {
                dataBase.close();
                return;
            }
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            Util.showShortToast(getString(R.string.lt_six_reset_done), ResetTimesheetsActivity.this);
            finish();
        }
    }
}

/*
 * Shows the user's saved templates in a drag-sortable list where they can be added, opened,
 * duplicated, reordered and deleted. The database is opened in onCreate and again on every
 * onResume, where the template list is reloaded. onPause writes the current list order back before
 * closing the database, so drag reorders are persisted only there or just before a duplicate. The
 * list adapter reads the myTemplates field directly, so replacing that field and calling
 * notifyDataSetChanged is how changes reach the screen. Overtime activities are loaded once and
 * serve only the allowance check made when a template is duplicated.
 */
package com.drarodex.myworktime.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.algonyx.android.dslv.DragSortListView;
import com.drarodex.myworktime.AbsActivity;
import com.drarodex.myworktime.R;
import com.drarodex.myworktime.database.DataBase;
import com.drarodex.myworktime.model.MyTemplate;
import com.drarodex.myworktime.model.OvertimeActivity;
import com.drarodex.myworktime.model.Schedule;
import com.drarodex.myworktime.model.TimeSheet;

import java.util.Vector;

public class MyTemplatesActivity extends AbsActivity implements  AdapterView.OnItemLongClickListener {

    private DragSortListView listView;
    private TemplateListAdapter adapter;
    private DataBase dataBase;
    /**
     * Backing list for the adapter. It is replaced wholesale on resume and after a duplicate, and
     * edited in place by drop and remove.
     */
    private Vector<MyTemplate> myTemplates = new Vector<>();
    /**
     * Loaded only in onCreate, so getActivity does not see activity changes made while this screen
     * stays created.
     */
    private Vector<OvertimeActivity> activities = new Vector<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_templates);
        dataBase = new DataBase(this);
        // The connection opened here is closed in onPause and reopened in onResume.
        dataBase.open();
        activities = dataBase.getAllActivity();
        initView();
    }

    private void initView(){
        listView = findViewById(R.id.templateList);

        adapter = new TemplateListAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(mItemClickListener);
        listView.setOnItemLongClickListener(this);
        listView.setDropListener(onDrop);
        listView.setRemoveListener(onRemove);
    }

    /**
     * Handles taps on a whole row; the row's text view has its own listener in getView that opens
     * the same editor.
     */
    AdapterView.OnItemClickListener mItemClickListener =
            new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    MyTemplate template = adapter.getItem(position);
                    Intent intent = new Intent(MyTemplatesActivity.this, TemplateDetailsActivity.class);
                    intent.putExtra("template_id", template);
                    startChildActivity(intent, "HoursPayoutTemplateActivity");
                }
            };


    public void onTemplateAddBtnClicked(final View v) {
        // A schedule is stored first because the template needs its generated id, which the
        // returned object carries.
        Schedule mschedule = new Schedule(480, -1L);
        mschedule = dataBase.insertSchedule(mschedule);
        int scheduleId = mschedule.getId();
        // The first argument is one past the current count, so with three templates listed it is
        // 4.
        MyTemplate defaultTemplate = new MyTemplate(myTemplates.size()+1, "", scheduleId);
        defaultTemplate = dataBase.insertMyTemplate(defaultTemplate);
        Intent intent = new Intent(this, TemplateDetailsActivity.class);
        // The object returned by the insert, not the local one, is handed to the editor.
        intent.putExtra("template_id", defaultTemplate);
        startChildActivity(intent, "EditMyTemplate");
    }

    private void onItemClick(MyTemplate template){
        Intent intent = new Intent(this, TemplateDetailsActivity.class);
        intent.putExtra("template_id", template);
        startChildActivity(intent, "HoursPayoutTemplateActivity");
    }

    /**
     * Linear search of the cached activities by id. It returns null when none matches, so callers
     * must check for null.
     */
    private OvertimeActivity getActivity(int ActivityId){
        OvertimeActivity defaultActivity = null;
        for (int i = 0; i < activities.size(); i++) {
            OvertimeActivity activity = activities.get(i);
            if(activity.getId() == ActivityId) {
                return activity;
            }
        }
        return defaultActivity;
    }

    @Override
    protected void onResume() {
        // Assigns the inherited view field before the base class's onResume runs.
        view = findViewById(R.id.rootlinear);
        super.onResume();
        // Reopened here because onPause closes the connection each time the screen leaves the
        // foreground.
        dataBase.open();
        // Reloading picks up templates added or edited in the detail screen; any drag order was
        // already written in onPause.
        myTemplates = dataBase.getAllTemplates();
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The order must be written before close, because drag reorders live only in memory until
        // this call.
        dataBase.updateTemplateOrder(myTemplates);
        dataBase.close();
    }

    public void onBackBtnClicked(View v) {
        onBackPressed();
    }

    private void startChildActivity(final Intent intent, final String tag) {
        startActivity(intent);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Returns false so the long press is not consumed.
        return false;
    }

    /**
     * Adapter backed by the activity's myTemplates field instead of ArrayAdapter's own storage.
     * That is why getCount and getItem are overridden, and the superclass list stays empty.
     */
    private class TemplateListAdapter extends ArrayAdapter<MyTemplate> {
        private Context context;

        public TemplateListAdapter(Context context) {
            super(context, 0);
            this.context = context;
        }

        @Override
        public int getCount() {
            return myTemplates.size();
        }

        @Override
        public MyTemplate getItem(int position) {
            return myTemplates.get(position);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Rows are recycled: a view is inflated only when none is supplied. Listeners are
            // reset on every bind so they refer to the current position.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.list_item_handle_left, null);
            }
            final TextView textView = convertView.findViewById(R.id.text);
            textView.setText(getItem(position).getName());
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MyTemplate mItem = getItem(position);
                    onItemClick(mItem);
                }
            });

            // Duplicates the template together with a copy of its schedule's time sheets
            convertView.findViewById(R.id.click_add).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    boolean hasAllowance = false;
                    // Saves the on-screen order first, since the list is reloaded from the
                    // database below and an unsaved drag order would otherwise be lost.
                    dataBase.updateTemplateOrder(myTemplates);
                    MyTemplate mItem = getItem(position);
                    Schedule mSchedule = dataBase.getSchedule(mItem.getScheduleId());
                    Vector<TimeSheet> timeSheetVector = dataBase.getAllTimeSheet(mSchedule);
                    // Stops at the first time sheet whose activity has a positive allowance;
                    // sheets whose activity id matches no cached activity are skipped.
                    for (int i = 0; i < timeSheetVector.size(); i++) {
                        TimeSheet timeSheet = timeSheetVector.get(i);
                        OvertimeActivity activity = getActivity(timeSheet.getActivityId());
                        if(activity != null){
                            if(activity.getAllowance() > 0){
                                hasAllowance = true;
                                break;
                            }
                        }
                    }
                    // Renames the in-memory object, e.g. Morning becomes Morning (2), which is
                    // then stored as a new row.
                    mItem.setName(mItem.getName()+" (2)");
                    mSchedule = new Schedule(480, -1L);
                    mSchedule = dataBase.insertSchedule(mSchedule);
                    int scheduleId = mSchedule.getId();
                    // Each copied sheet is re-pointed at the new schedule before insert, so the
                    // copy gets its own set of sheets.
                    for (int i = 0; i < timeSheetVector.size(); i++) {
                        TimeSheet timeSheet = timeSheetVector.get(i);
                        timeSheet.setScheduleId(scheduleId);
                        dataBase.insertTimesheet(timeSheet);
                    }
                    mItem.setScheduleId(scheduleId);
                    dataBase.insertMyTemplateWithOutId(mItem);
                    // Reloads so the new template appears with its stored values.
                    myTemplates = dataBase.getAllTemplates();
                    adapter.notifyDataSetChanged();
                    // The notice comes only after the copy is fully stored and does not stop the
                    // duplication.
                    if (hasAllowance){
                        showAlert(getString(R.string.ALLOWANCE_ACTIVITY_MSG));
                    }
                }
            });

            return convertView;
        }

    }

    /**
     * Drag-to-remove asks for confirmation first; which is the index of the row being removed.
     */
    private DragSortListView.RemoveListener onRemove =
            new DragSortListView.RemoveListener() {
                @Override
                public void remove(final int which) {

                    AlertDialog.Builder alert = new AlertDialog.Builder(MyTemplatesActivity.this);
                    alert.setTitle(getString(R.string.DELETE));
                    alert.setMessage(getString(R.string.TEMPLATE_DELETE_MESSAGE));

                    alert.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Deletes from the database before removing the same index from the
                            // list, so both act on the same template.
                            dataBase.deleteMyTemplate(myTemplates.get(which));
                            myTemplates.remove(which);
                            adapter.notifyDataSetChanged();
                            dialog.dismiss();
                        }
                    });
                    alert.setNegativeButton(getString(R.string.CANCEL), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Nothing is removed on cancel; the refresh redraws rows from the
                            // unchanged list.
                            adapter.notifyDataSetChanged();
                            dialog.dismiss();
                        }
                    });
                    alert.show();
                }
    };

    private DragSortListView.DropListener onDrop =
            new DragSortListView.DropListener() {
                @Override
                public void drop(int from, int to) {
                    // Moves one item. For example, with A,B,C,D, drop(0,2) removes A giving B,C,D,
                    // then inserts it at 2 giving B,C,A,D.
                    if(from != to) {
                        MyTemplate itemFrom = adapter.getItem(from);
                        myTemplates.remove(from);
                        myTemplates.add(to, itemFrom);
                        adapter.notifyDataSetChanged();
                    }
                }
    };

    /**
     * Message dialog with a single OK button that closes it.
     */
    private void showAlert(String msg) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setMessage(msg);
        alert.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        alert.show();
    }
}

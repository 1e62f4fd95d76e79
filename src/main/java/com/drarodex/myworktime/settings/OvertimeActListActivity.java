/*
 * Lists the enabled overtime activities in a drag-sortable list where they can be added, edited,
 * duplicated, reordered and deleted. The current list can also be passed to an email-generation
 * task. The database is opened in onResume, where the list is reloaded, and closed in onPause
 * after the current order is written back, so drag reorders stay in memory until then. The adapter
 * reads the vector field directly, so reassigning it and calling notifyDataSetChanged is how
 * changes reach the screen. On API levels 23 to 30, exporting first needs write-storage
 * permission, which is requested and answered through onRequestPermissionsResult.
 */
package com.drarodex.myworktime.settings;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.algonyx.android.dslv.DragSortListView;
import com.drarodex.myworktime.AbsActivity;
import com.drarodex.myworktime.R;
import com.drarodex.myworktime.database.DataBase;
import com.drarodex.myworktime.model.OvertimeActivity;
import com.drarodex.myworktime.model.PInfo;
import com.drarodex.myworktime.utils.Util;

import java.util.ArrayList;
import java.util.Vector;

public class OvertimeActListActivity extends AbsActivity implements
        View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener{
	
	private DataBase dataBase;
	/**
	 * Backing list for the adapter. It holds enabled activities only and is reloaded on resume and
	 * after a duplicate.
	 */
	private Vector<OvertimeActivity> vector = new Vector<OvertimeActivity>();
    private DragSortListView listView;
    private ActivityAdapter adapter;
    /**
     * Request code matched in onRequestPermissionsResult to recognise the storage permission
     * answer.
     */
    private static final int REQUEST_WRITE_STORAGE = 112;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activities);
		// Not opened here; onResume opens the connection each time the screen returns, and onPause
		// closes it.
		dataBase = new DataBase(this);
        initView();
	}

	private void initView() {
		// Both buttons route through onClick below, which switches on the view id.
		findViewById(R.id.activityListAddABtn).setOnClickListener(this);
		findViewById(R.id.activityListBackABtn).setOnClickListener(this);

        listView = (DragSortListView) findViewById(R.id.activityList);
        adapter = new ActivityAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);

        listView.setDropListener(onDrop);
        listView.setRemoveListener(onRemove);

        // Shows the selected mail app's icon on the email button when its package info is found;
        // otherwise the layout's default image stays.
        PInfo emailReaderInfo = Util.getPInfo(manager.getSelectedMailApp()[1], this);
        ImageButton emailBtn = (ImageButton) findViewById(R.id.emailBtn);
        if(emailReaderInfo != null){
            Drawable drawable = emailReaderInfo.icon;
            emailBtn.setImageDrawable(drawable);
        }
	}

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(this, EditOvertimeActActivity.class);
        OvertimeActivity selectedActivity = adapter.getItem(position);
        intent.putExtra("DefineOvertimeActivityAddActivity_key", selectedActivity);
        startChildActivity(intent, "DefineOvertimeActivityAddActivity");
    }

    private void onItemClick(OvertimeActivity mItem){
        Intent intent = new Intent(this, EditOvertimeActActivity.class);
        intent.putExtra("DefineOvertimeActivityAddActivity_key", mItem);
        startChildActivity(intent, "DefineOvertimeActivityAddActivity");
    }

    public void onEmailBtnClicked(View v) {
        // Storage permission is checked only on API 23 to 30. Below 23 permissions are granted at
        // install, and from 31 on the code exports without asking.
        if(Build.VERSION.SDK_INT >= 23 && Build.VERSION.SDK_INT < 31){
            boolean result = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED;
            if (result) {
                generateActivityList();
            } else {
                // If the user grants access, the export runs from onRequestPermissionsResult.
                requestWriteStoragePermission();
            }
        }
        else generateActivityList();
    }

    private void generateActivityList(){
        // Passes a separate list so adds, removes and reorders of vector while the task runs do
        // not change the list it was given.
        new GenerateActListEmailFileTask(this, manager.getHeadingCompanyName(), manager.getHeadingUserName(),
                new ArrayList<OvertimeActivity>(vector)).execute();
    }

	private void onAddActivityBtnClicked(View v){
		Intent intent = new Intent(this, EditOvertimeActActivity.class);
		// Stores a new activity with an empty title and fixed default values right away; the
		// editor receives the object returned by the insert.
		OvertimeActivity newActivity = new OvertimeActivity("", (float)0.0, (float)0.0,
				true, false, true, 0, false, false, 0,
				true, false, false, (float) 1.0);
		newActivity = dataBase.insertActivity(newActivity);
		intent.putExtra("DefineOvertimeActivityAddActivity_key", newActivity);
		startChildActivity(intent, "DefineOvertimeActivityAddActivity");
	}
	
	private void onBackBtnClicked(View v){
		onBackPressed();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()){
		case R.id.activityListAddABtn:{
			onAddActivityBtnClicked(v);
			break;
		}
		case R.id.activityListBackABtn:{
			onBackBtnClicked(v);
			break;
		}
		default:
			break;
		}
	}
	
	@Override
	protected void onPause() {
        // Writes the on-screen order before closing; drag reorders would be lost if this were
        // skipped.
        dataBase.updateActivityOrder(vector);
		dataBase.close();
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		view = findViewById(R.id.rootlinear);
		// Reopens the connection that onPause closed.
		dataBase.open();
		// Clears the old list, then replaces the reference with the freshly loaded one. The
		// adapter reads the field, so the notify below shows the new data.
		vector.clear();
		vector = dataBase.getAllEnabledActivity();
        adapter.notifyDataSetChanged();
		super.onResume();
	}

	private void startChildActivity(final Intent intent, final String tag) {
        startActivity(intent);
	}

	/**
	 * Confirms, then deletes the activity at rowNumber from both the database and the list; cancel
	 * only redraws the rows.
	 */
	public void onDeleteBtnClicked(View v, final int rowNumber) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(getString(R.string.DELETE));
        alert.setMessage(getString(R.string.ACTIVITY_DELETE_MESSAGE));

        alert.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
				dataBase.deleteActivity(vector.get(rowNumber));
                vector.remove(rowNumber);
				adapter.notifyDataSetChanged();
                dialog.dismiss();
            }
        });
        alert.setNegativeButton(getString(R.string.CANCEL), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                adapter.notifyDataSetChanged();
                dialog.dismiss();
            }
        });
        alert.show();
	}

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

    /**
     * Adapter over the activity's vector field rather than ArrayAdapter's own storage. That is why
     * getCount and getItem are overridden, and the superclass list stays empty.
     */
    private class ActivityAdapter extends ArrayAdapter<OvertimeActivity> {
        Context context;

        public ActivityAdapter(Context context) {
            super(context, 0);
            this.context = context;
        }

        @Override
        public int getCount() {
            return vector.size();
        }

        @Override
        public OvertimeActivity getItem(int position) {
            return vector.get(position);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Recycled row views are reused; listeners are set again on every bind so they capture
            // the current position.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.list_item_handle_left, null);
            }
            final TextView textView = convertView.findViewById(R.id.text);
            textView.setText(getItem(position).getTitle());
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    OvertimeActivity mItem = getItem(position);
                    onItemClick(mItem);
                }
            });

            // Duplicates the activity under a new title
            convertView.findViewById(R.id.click_add).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    OvertimeActivity mItem = getItem(position);
                    // The allowance notice is a non-blocking dialog, so the copy below is stored
                    // at once whether or not the user has read it.
                    if (mItem.getAllowance() > 0){
                        showAlert(getString(R.string.ALLOWANCE_ACTIVITY_MSG));
                    }
                    // Renames the in-memory item, e.g. Night becomes Night (2), and inserts it;
                    // the reload then replaces the list with stored data.
                    mItem.setTitle(mItem.getTitle()+" (2)");
                    dataBase.insertActivity(mItem);
                    // Reloads enabled activities only, so the list matches what onResume would
                    // show.
                    vector = dataBase.getAllEnabledActivity();
                    adapter.notifyDataSetChanged();
                }
            });

            return convertView;
        }

    }

    private DragSortListView.RemoveListener onRemove =
            new DragSortListView.RemoveListener() {
                // Drag-to-remove asks for confirmation first; which is the index of the row being
                // removed.
                @Override
                public void remove(final int which) {

                    AlertDialog.Builder alert = new AlertDialog.Builder(OvertimeActListActivity.this);
                    alert.setTitle(getString(R.string.DELETE));
                    alert.setMessage(getString(R.string.ACTIVITY_DELETE_MESSAGE));

                    alert.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Deletes the object at which before removing that index from the
                            // list, so both refer to the same activity.
                            dataBase.deleteActivity(vector.get(which));
                            vector.remove(which);
                            adapter.notifyDataSetChanged();
                            dialog.dismiss();
                        }
                    });
                    alert.setNegativeButton(getString(R.string.CANCEL), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // On cancel the list data is unchanged; the refresh redraws every row
                            // from it.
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
                    // Moves one item. For example, with A,B,C, drop(2,0) removes C giving A,B,
                    // then inserts it at 0 giving C,A,B. The order is persisted in onPause.
                    if(from != to) {
                        OvertimeActivity itemFrom = adapter.getItem(from);
                        vector.remove(from);
                        vector.add(to, itemFrom);
                        adapter.notifyDataSetChanged();
                    }
                }
            };

    /**
     * The user's answer arrives in onRequestPermissionsResult with this request code.
     */
    private void requestWriteStoragePermission() {
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                REQUEST_WRITE_STORAGE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_WRITE_STORAGE) {
            // An empty result array, as when the request is interrupted, is treated like a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                generateActivityList();
            } else {
                // On denial, shows a dialog that cannot be cancelled by back or an outside touch;
                // its OK button only closes it, and the export does not run.
                new AlertDialog.Builder(this)
                        .setTitle(R.string.permission_required)
                        .setMessage(R.string.permission_required_message)
                        .setCancelable(false)
                        .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        }).create().show();
            }
        }
    }
}

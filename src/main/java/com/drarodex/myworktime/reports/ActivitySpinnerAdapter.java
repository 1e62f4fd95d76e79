/*
 * Feeds OvertimeActivity titles to a Spinner, with an "all" entry placed at position 0 ahead of
 * the real activities. getView fills a custom one-line layout for the closed spinner, and
 * getDropDownView fills the platform simple list row. Observer registration is ignored, so the
 * spinner is never told about later changes to the vector.
 */
package com.drarodex.myworktime.reports;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.drarodex.myworktime.R;
import com.drarodex.myworktime.model.OvertimeActivity;

import java.util.Vector;

public class ActivitySpinnerAdapter implements SpinnerAdapter {

    private Vector<OvertimeActivity> activities;
    private Context context;

    public ActivitySpinnerAdapter(Context context, Vector<OvertimeActivity> activities) {
        this.context = context;
        this.activities = activities;
        // This inserts into the caller's own vector and shifts every real activity up by one, so
        // position 0 always means all activities; building two adapters on the same vector adds
        // two such entries.
        activities.add(0, new OvertimeActivity(context.getString(R.string.TITLE_ALL), 0.0f, 0.0f, false, false, true, 0,
                false, false, 0, false, false, false, 1.0f));
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {

    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {

    }

    @Override
    public int getCount() {
        return activities.size();
    }

    @Override
    public OvertimeActivity getItem(int position) {
        return activities.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every item has ID 0 and IDs are not stable, so callers must identify a selection by its
        // position.
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflating with a null parent means the layout params of the XML root are not
            // applied.
            convertView = inflater.inflate(R.layout.activity_spinner_view, null);
        }

        ((TextView)convertView.findViewById(R.id.activityListItemTv)).setText(getItem(position).getTitle());

        return convertView;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        // Reports one view type and never empty; convertView is reused without type checks,
        // relying on a single layout.
        return 1;
    }

    @Override
    public boolean isEmpty() {
        // False is consistent with the constructor, which always adds at least the "all" entry.
        return false;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // simple_list_item_1 supplies the text1 view looked up below.
            convertView = inflater.inflate(android.R.layout.simple_list_item_1, null);
        }

        ((TextView)convertView.findViewById(android.R.id.text1)).setText(getItem(position).getTitle());

        return convertView;
    }
}

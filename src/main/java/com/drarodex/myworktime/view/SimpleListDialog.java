/*
 * Dialog that shows a list of strings, reports the tapped row to an optional listener and then
 * closes. The caller owns the names list and the adapter reads it directly. After changing that
 * list, the caller calls nofityDatasetChanged to refresh the rows. The layout, list and adapter
 * are built in onCreate, which runs when the dialog is first shown.
 */
package com.drarodex.myworktime.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.drarodex.myworktime.R;

import java.util.ArrayList;

public class SimpleListDialog extends Dialog implements AdapterView.OnItemClickListener{

    private ArrayList<String> names;
    private Context context;
    private ActivityListAdapter adapter;
    private ItemClickeListener listener;
    String title;
    public void setItemClickedListener(
            ItemClickeListener itemClickedListener) {
        this.listener = itemClickedListener;
    }


    public SimpleListDialog(Context context, ArrayList<String> names, String title){
        super(context);
        this.context = context;
        this.names = names;
        this.title = title;

    }
    /**
     * The adapter exists only after onCreate, so call this only once the dialog has been shown.
     */
    public void nofityDatasetChanged(){
        adapter.notifyDataSetChanged();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_dialog);
        ListView list = (ListView) findViewById(R.id.activityListDialogListView);
        View emptyList = findViewById(R.id.empty_list_view);
        // An empty names list shows the layout's empty view instead of a blank list.
        list.setEmptyView(emptyList); // to show up in case the list is empty
        adapter = new ActivityListAdapter(context,0);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        setTitle(title);
    }
    /**
     * Backed by names rather than ArrayAdapter's own storage, so getCount and getItem follow that
     * list.
     */
    protected class ActivityListAdapter extends ArrayAdapter<String> {

        public ActivityListAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
        }

        @Override
        public int getCount() {
            return names.size();
        }

        @Override
        public String getItem(int position) {
            return names.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                LayoutInflater vi;
                vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = vi.inflate(android.R.layout.simple_list_item_1, null);
            }
            String item = getItem(position);
            TextView tv = (TextView)view.findViewById(android.R.id.text1);
            tv.setText(item);
            return view;
        }
    }
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Without a listener, a tap just closes the dialog.
        if(listener != null){
            listener.onItemClick(parent, view, position, id);
        }
        dismiss();
    }

    /**
     * Receives the same arguments as AdapterView.OnItemClickListener; position indexes the names
     * list.
     */
    public interface ItemClickeListener{
        void onItemClick(AdapterView<?> parent, View view, int position, long id);
    }




}

/*
 * Shows a dialog listing template names and passes each tap, unchanged, to a registered listener
 * before closing. The caller supplies the templates vector, which the adapter reads directly, and
 * must map the reported position back into that same vector. If re-created without templates, the
 * dialog shows an empty list and dismisses itself.
 */
package com.drarodex.myworktime.timesheet;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.drarodex.myworktime.R;
import com.drarodex.myworktime.model.MyTemplate;

import java.util.Vector;

public class TemplateList extends DialogFragment implements AdapterView.OnItemClickListener {

	private TemplateListAdapter adapter;
	private Vector<MyTemplate> templates;
	private Context context;

	/**
	 * Receives the raw list click, so the caller decides what choosing a template does.
	 */
	private TemplateListListener listener;

	public interface TemplateListListener {
		void onItemClick(AdapterView<?> parent, View view, int position, long id);
	}

	/**
	 * Set this before the dialog is shown; without a listener, a tap only closes the dialog.
	 */
	public void setTemplateListListerner(TemplateListListener listener) {
		this.listener = listener;
	}
	public TemplateListListener getTemplateListListener() {
		return listener;
	}

	/**
	 * Framework constructor that leaves templates null, which onCreateView answers by dismissing.
	 */
	public TemplateList() { super(); }

	public TemplateList(Context context,
			Vector<MyTemplate> templates) {
		super();
		this.templates = templates;
		this.context = context;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.activity_list_dialog, container,
				false);
		ListView lv = (ListView) view
				.findViewById(R.id.activityListDialogListView);
		if (templates == null) {
			// Re-created without its templates; close instead of showing the list.
			templates = new Vector<MyTemplate>();
			context = inflater.getContext();
			dismiss();
		}
		// Resource 0 goes unused because getView inflates its own rows.
		this.adapter = new TemplateListAdapter(context, 0);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(this);
		getDialog().setTitle(getString(R.string.TEMPLATE_ACTION_MESSAGE));
		return view;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The listener gets the raw row position, which only means something against the vector
		// passed to the constructor.
		if(listener!=null) {
			listener.onItemClick(parent,view,position,id);
		}
		dismiss();
	}

	/**
	 * Reads count and items from the outer templates vector, bypassing the ArrayAdapter's own
	 * storage.
	 */
	protected class TemplateListAdapter extends ArrayAdapter<MyTemplate> {

		public TemplateListAdapter(Context context, int resource) {
			super(context, resource);
		}

		@Override
		public int getCount() {
			return templates.size();
		}

		@Override
		public MyTemplate getItem(int position) {
			return templates.get(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			// Recycled rows are reused, and new ones use the platform's one-line item showing the
			// template name.
			if (view == null) {
				LayoutInflater vi = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = vi.inflate(android.R.layout.simple_list_item_1, null);
			}

			TextView text = (TextView) view.findViewById(android.R.id.text1);
			text.setText(this.getItem(position).getName());
			return view;
		}
	}
}

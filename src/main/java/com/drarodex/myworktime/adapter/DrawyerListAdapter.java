/*
 * Supplies a drawer list of four fixed entries. The constructor builds them from string and
 * drawable resources, and getView fills reused or newly inflated rows through a ViewHolder kept in
 * each row's tag.
 */
package com.drarodex.myworktime.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarodex.myworktime.R;

import java.util.ArrayList;

public class DrawyerListAdapter extends BaseAdapter {

	public class DrawerItem {
		public String name;

		public int iconId;

	}

	private ArrayList<DrawerItem> items = new ArrayList<DrawerItem>();

	private LayoutInflater inflater;

	public DrawyerListAdapter(Context c) {

		inflater = (LayoutInflater) c
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Titles and icons are paired by index, so both arrays must keep the same order and the
		// loop bound of 4 must match their length.
		String[] str = { c.getString(R.string.time_sheet),
				c.getString(R.string.report), c.getString(R.string.settings),
				c.getString(R.string.help) };
		
		int[] icons = { R.drawable.time_sheet_icon, R.drawable.reporticon,
				R.drawable.settings_icon_w, R.drawable.helpicon };
		
		for (int i = 0; i < 4; i++) {
			DrawerItem n = new DrawerItem();
			n.name = str[i];
			n.iconId = icons[i];
			items.add(n);
		}
	}

	/**
	 * Positions at or past the end give "Invalid"; a negative position is not checked and throws
	 * from the list.
	 */
	public String getTitle(int position) {
		if (position < items.size())
			return items.get(position).name;
		return "Invalid";
	}

	@Override
	public int getCount() {
		return items.size();

	}

	@Override
	public Object getItem(int position) {

		return items.get(position);
	}

	@Override
	public long getItemId(int position) {

		// Ids are the positions, which stay stable because the list is only filled in the
		// constructor.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		{
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.drawyer_list_item,
						parent, false);
			}

			DrawerItem item = ((DrawerItem) getItem(position));
			ViewHolder holder = ViewHolder.get(convertView);

			holder.iconIv.setImageResource(item.iconId);

			holder.nameTv.setText(item.name);

			return convertView;
		}
	}

	private static class ViewHolder {
		public final ImageView iconIv;
		public final TextView nameTv;

		private ViewHolder(View convertView) {

			iconIv = (ImageView) convertView.findViewById(R.id.iv_option_image);
			nameTv = (TextView) convertView.findViewById(R.id.tv_option_name);
			convertView.setTag(this);

		}

		/**
		 * Reuses the holder already stored in the row's tag. Otherwise the constructor looks up
		 * the two views once and stores itself in the tag for later calls.
		 */
		public static ViewHolder get(View convertView) {
			ViewHolder holder;
			Object holder_obj = convertView.getTag();
			if (holder_obj instanceof ViewHolder) {
				holder = (ViewHolder) convertView.getTag();
			} else {
				holder = new ViewHolder(convertView);
			}
			return holder;
		}
	}

}

/*
 * Shows IconItems in a list, inflating custom_iconified_text_view for each row and filling it with
 * the item's text, icon and overlay. The constructor copies the array's elements into its own
 * list, so later changes to the array do not reach the adapter.
 */
package com.belberen.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.belberen.cashregister.R;

import java.util.ArrayList;
import java.util.List;

public class IconListAdapter extends BaseAdapter
{
	private List<IconItem> items = new ArrayList<IconItem>();
	private Context context;

	public IconListAdapter(Context context, IconItem[] items)
	{
		this.context = context;
		for(int i = 0; i < items.length; i++)
		{
			addItem(items[i]);
		}
	}

	public void removeItem(int position)
	{
		if (items != null)
		{
			items.remove(position);
		}
		notifyDataSetChanged();
	}

	public void addItem(IconItem item)
	{
		// Unlike removeItem this does not call notifyDataSetChanged, so an attached list shows the
		// item only after the next notification.
		items.add(item);
	}

	@Override
	public int getCount()
	{
		return items.size();
	}

	@Override
	public Object getItem(int position)
	{
		return items.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// Ids are positions, so they shift when items are removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		IconItem item = items.get(position);

		CustomIconifiedTextView view = (CustomIconifiedTextView)LayoutInflater
				.from(context).inflate(R.layout.custom_iconified_text_view, null);
		view.setText(item.getText());
		view.setIcon(item.getIcon());
		view.setIconOverlay(item.getIconOverlay());

		return view;
	}
}

/*
 * Lists items in the platform's one-line layout, replacing the base adapter's default text with
 * name, size and type.
 */
package org.garlelor.zontek.sendshop.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import org.garlelor.zontek.sendshop.models.Item;

public class ViewItemsAdapter extends ArrayAdapter<Item>
{
	public ViewItemsAdapter(Context context, ArrayList<Item> list)
	{
		super(context, android.R.layout.simple_list_item_1, list);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		TextView view = (TextView) super.getView(position, convertView, parent);
		Item row = getItem(position);
		// A name of novel, a size of 16 Bytes and a type of txt show as novel (16 Bytes, txt); a
		// null field prints as null.
		view.setText(row.getName() + " (" + row.getFsize() + ", " + row.getFtype() + ")");
		return view;
	}
}

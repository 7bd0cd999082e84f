/*
 * Lists shops by name in the platform's one-line layout, reusing the TextView that the base
 * adapter inflates or recycles.
 */
package org.garlelor.zontek.sendshop.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import org.garlelor.zontek.sendshop.models.Shop;

public class ViewShopsAdapter extends ArrayAdapter<Shop>
{
	public ViewShopsAdapter(Context context, ArrayList<Shop> list)
	{
		super(context, android.R.layout.simple_list_item_1, list);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		TextView view = (TextView) super.getView(position, convertView, parent);
		Shop row = getItem(position);
		// A shop built from its id alone has a null name, which TextView shows as empty.
		view.setText(row.getName());
		return view;
	}
}

/*
 * Shows each transfer as its message followed by a whole-number percentage.
 */
package org.garlelor.zontek.sendshop.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import org.garlelor.zontek.sendshop.models.TransactionStatus;

public class ViewTransactionsAdapter extends ArrayAdapter<TransactionStatus>
{
	public ViewTransactionsAdapter(Context context, ArrayList<TransactionStatus> list)
	{
		super(context, android.R.layout.simple_list_item_1, list);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		TextView view = (TextView) super.getView(position, convertView, parent);
		TransactionStatus row = getItem(position);
		// %.0f rounds to whole numbers and %% prints a literal percent sign: 25.0 with novel.txt
		// gives novel.txt 25%, and a row whose percentage was never set shows 0%.
		view.setText(String.format("%s %.0f%%", row.getMsg(), row.getPercentage()));
		return view;
	}
}

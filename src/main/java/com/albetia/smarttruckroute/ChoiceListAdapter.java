package com.albetia.smarttruckroute;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * Single-choice items for the route type and toll dialogs: each name with its description
 * (the parallel array) in small type below it.
 */
public class ChoiceListAdapter extends ArrayAdapter<String> {
	public final String[] descriptions;

	public ChoiceListAdapter (Context context, Context owner, String[] names, String[] descriptions) {
		super(context, android.R.layout.simple_list_item_single_choice, android.R.id.text1, names);
		this.descriptions = descriptions;
	}

	@Override
	public View getView (int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		((TextView)view.findViewById(android.R.id.text1)).setText(Html.fromHtml(
			"<b>" + getItem(position) + "</b><br/><small>" + descriptions[position] + "</small>"));
		return view;
	}
}

package com.albetia.smarttruckroute;

import android.content.Context;
import android.view.View;
import android.widget.TabHost;

/**
 * The tabs only select pages of the pager below them, so each tab's content is an empty view.
 */
public class DestTabContent implements TabHost.TabContentFactory {
	public final Context context;

	public DestTabContent (Context context, Context owner) {
		this.context = context;
	}

	@Override
	public View createTabContent (String tag) {
		return new View(context);
	}
}

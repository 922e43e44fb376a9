package com.albetia.smarttruckroute;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import app.ui.ClosuresFragment;
import app.ui.FavoritesFragment;
import app.ui.RecentsFragment;

/**
 * The three pages of the new-route screen: 0 closures, 1 recents, 2 favorites.
 */
public class DestPagerAdapter extends FragmentPagerAdapter {
	public final ActivityRouteNew activity;
	public final Fragment[] fragments = new Fragment[3];

	public DestPagerAdapter (ActivityRouteNew activity, FragmentManager fm) {
		super(fm);
		this.activity = activity;
	}

	@Override
	public Fragment getItem (int position) {
		switch (position) {
			case 0:
				return new ClosuresFragment();
			case 1:
				return new RecentsFragment();
			default:
				return new FavoritesFragment();
		}
	}

	@Override
	public int getCount () {
		return 3;
	}

	@Override
	public Object instantiateItem (ViewGroup container, int position) {
		// Also hands back the fragments the fragment manager restored, so the array always holds
		// the page's current fragment.
		Fragment f = (Fragment)super.instantiateItem(container, position);
		fragments[position] = f;
		return f;
	}

	/**
	 * A page the pager has not made yet (it makes them at its first layout) is made here, so a
	 * result can be handed to it right away.
	 */
	public Fragment getFragment (int position) {
		if (fragments[position] == null) {
			startUpdate(activity.destPager);
			instantiateItem(activity.destPager, position);
			finishUpdate(activity.destPager);
		}
		return fragments[position];
	}
}

package com.albetia.smarttruckroute;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import app.ui.AddressSearchFragment;
import app.ui.PoiSearchFragment;

/**
 * Destination search: page 0 searches addresses, page 1 points of interest (extra STARTPAGE picks
 * the first page shown). The pages set this activity's result and finish it: 1 route, 2 or -1
 * show, 3 favorite, 4 via.
 */
public class ActivitySearch extends FragmentActivity {
	public ViewPager pager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
		pager = (ViewPager) findViewById(R.id.SearchPager);
		pager.setAdapter(new SearchPagerAdapter(getSupportFragmentManager()));
		if (savedInstanceState == null) {
			pager.setCurrentItem(getIntent().getIntExtra("com.albetia.smarttruckroute.extra.STARTPAGE", 0));
		}
	}

	public static class SearchPagerAdapter extends FragmentPagerAdapter {
		public SearchPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			return position == 0 ? new AddressSearchFragment() : new PoiSearchFragment();
		}

		@Override
		public int getCount() {
			return 2;
		}
	}
}

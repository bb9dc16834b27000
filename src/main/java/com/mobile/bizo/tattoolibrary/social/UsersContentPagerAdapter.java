/*
 * Supplies the fragments and tab headers for a paged users-content screen from a fixed TabInfo
 * array. Each tab becomes a ranking fragment or a gallery fragment, built with that tab's argument
 * bundle. Live fragments are tracked by position: instantiateItem records them and destroyItem
 * removes them, so getTabFragment only returns fragments the pager currently holds. createTabView
 * builds a custom tab header with the title, the icon and a text width tied to the screen width.
 */
package com.mobile.bizo.tattoolibrary.social;

import android.content.Context;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.mobile.bizo.tattoolibrary.AppResources;

public class UsersContentPagerAdapter extends FragmentStatePagerAdapter {

	protected Context context;
	protected TabInfo[] tabs;
	/**
	 * Holds only positions that are currently instantiated. Other positions return null from
	 * getTabFragment.
	 */
	protected SparseArray<Fragment> tabFragments = new SparseArray<Fragment>();
	
	public UsersContentPagerAdapter(Context context, FragmentManager fm, TabInfo[] tabs) {
		super(fm);
		this.context = context;
		this.tabs = tabs;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Drops the position before the superclass destroys the fragment, so getTabFragment stops
		// returning it.
		tabFragments.remove(position);
		super.destroyItem(container, position, object);
	}

	@Override
	public int getCount() {
		// A null tabs array gives an empty pager rather than a crash.
		return tabs != null ? tabs.length : 0;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return context.getString(tabs[position].titleRes);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// The superclass may hand back an existing or state-restored fragment instead of calling
		// getItem, so the returned object is the one recorded.
		Fragment fragment = (Fragment) super.instantiateItem(container, position);
		tabFragments.put(position, fragment);
		return fragment;
	}

	@Override
	public Fragment getItem(int i) {
		TabInfo tab = tabs[i];
		Fragment f;
		
		if(tab.isRanking) {
			f = new UsersContentRankingFragment();
		} else {
			f = new UsersContentGalleryFragment();
		}

		f.setArguments(tab.args);
		
		return f;
	}
	
	public Fragment getTabFragment(int position) {
		return tabFragments.get(position);
	}

	public View createTabView(int position) {
		View result = LayoutInflater.from(context).inflate(AppResources.LayoutRes.users_content_tab, null);
		
		TextView text = (TextView)result.findViewById(AppResources.IdRes.usersContentTab_text);
		text.setText(tabs[position].titleRes);
		
		((ImageView)result.findViewById(AppResources.IdRes.usersContentTab_icon)).setImageResource(tabs[position].iconRes);
		ViewGroup.LayoutParams params = text.getLayoutParams();
		// The tab text is set to 17% of the screen width, truncated. For example, 1080 px gives
		// (int) 183.6 = 183 px.
		params.width = (int)(0.17f * context.getResources().getDisplayMetrics().widthPixels); 
		text.setLayoutParams(params);
		
		return result;
	}
	
	/**
	 * The constructor used decides the fragment kind. The sort-order/only-mine constructor gives a
	 * gallery tab (isRanking false), and the disableAutostartLogin one gives a ranking tab. A null
	 * argument leaves its key out of the bundle.
	 */
	protected static class TabInfo {
		public final int titleRes;
		public final int iconRes;
		public final Bundle args;
		public final boolean isRanking;
		
		public TabInfo(int title, int icon, UsersContentGalleryFragment.SortOrder defaultSortOrder, Boolean defaultOnlyMine) {
			this(title, icon, false);
			if(defaultSortOrder != null) {
				// Stored as the enum's ordinal, so the value depends on SortOrder's declaration
				// order.
				args.putInt("defaultSortOrderIndex", defaultSortOrder.ordinal());
			}
			if(defaultOnlyMine != null) {
				args.putBoolean("defaultOnlyMine", defaultOnlyMine);
			}
		}
		
		public TabInfo(int title, int icon, Boolean disableAutostartLogin) {
			this(title, icon, true);
			if(disableAutostartLogin != null) {
				args.putBoolean("disableAutostartLogin", disableAutostartLogin);
			}
		}
		
		/**
		 * Creates the empty Bundle that the public constructors fill after this(...) returns.
		 */
		private TabInfo(int title, int icon, boolean isRanking) {
			this.titleRes = title;
			this.iconRes = icon;
			this.isRanking = isRanking;
			this.args = new Bundle();
		}
	}
}

package com.mobile.bizo.tattoolibrary.social;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import com.mobile.bizo.tattoolibrary.BaseTattooFragment2;
import com.mobile.bizo.tattoolibrary.R;

/**
 * The users' gallery: tabs 0 ranking, 1 most liked, 2 newest, 3 the local author's photos. Opens
 * on the page given by setInitialPage (1 from the menu, 2 for new content).
 */
public class UsersContentFragment extends BaseTattooFragment2 {
	protected static final String ARG_INITIAL_PAGE = "initialPage";
	protected static final String STATE_PAGER_ID = "pagerId";

	protected ViewPager pager;
	protected int pagerId;
	protected UsersContentPagerAdapter adapter;

	/**
	 * Call before the fragment is added.
	 */
	public void setInitialPage(int page) {
		Bundle args = new Bundle();
		args.putInt(ARG_INITIAL_PAGE, page);
		setArguments(args);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		UsersContentPagerAdapter.TabInfo[] tabs = {
				new UsersContentPagerAdapter.TabInfo(R.string.users_content_tab_ranking, R.drawable.users_content_ranking_default_photo, Boolean.TRUE),
				new UsersContentPagerAdapter.TabInfo(R.string.users_content_tab_popular, R.drawable.category_trending, UsersContentGalleryFragment.SortOrder.LIKES, Boolean.FALSE),
				new UsersContentPagerAdapter.TabInfo(R.string.users_content_tab_newest, R.drawable.category_promotion, UsersContentGalleryFragment.SortOrder.DATE, Boolean.FALSE),
				new UsersContentPagerAdapter.TabInfo(R.string.users_content_tab_mine, R.drawable.category_custom, UsersContentGalleryFragment.SortOrder.DATE, Boolean.TRUE) };

		LinearLayout root = new LinearLayout(getActivity());
		root.setOrientation(LinearLayout.VERTICAL);
		final LinearLayout tabsLayout = new LinearLayout(getActivity());
		tabsLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		root.addView(tabsLayout);
		pager = new ViewPager(getActivity());
		// FragmentStatePagerAdapter needs the pager to have an id. The id and the adapter are kept
		// for the fragment's life (the id also over a restore), so pages kept by the child fragment
		// manager (back from the back stack, restored state) go back into the same pager.
		if (pagerId == 0) {
			pagerId = savedInstanceState != null ? savedInstanceState.getInt(STATE_PAGER_ID) : View.generateViewId();
		}
		pager.setId(pagerId);
		root.addView(pager, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

		if (adapter == null) {
			adapter = new UsersContentPagerAdapter(getActivity(), getChildFragmentManager(), tabs);
		}
		pager.setAdapter(adapter);
		for (int i = 0; i < tabs.length; i++) {
			final int page = i;
			View tab = adapter.createTabView(i);
			tab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					pager.setCurrentItem(page);
				}
			});
			tabsLayout.addView(tab);
		}
		ViewPager.OnPageChangeListener tabsHighlighter = new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				for (int i = 0; i < tabsLayout.getChildCount(); i++) {
					tabsLayout.getChildAt(i).setAlpha(i == position ? 1f : 0.5f);
				}
			}
		};
		pager.addOnPageChangeListener(tabsHighlighter);
		int page = getArguments() != null ? getArguments().getInt(ARG_INITIAL_PAGE, 1) : 1;
		pager.setCurrentItem(page);
		tabsHighlighter.onPageSelected(page);
		return root;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(STATE_PAGER_ID, pagerId);
	}
}

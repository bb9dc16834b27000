/*
 * Supplies a ViewPager with four fixed tutorial pages. Each page is inflated when requested, and
 * its image is loaded through the activity's Picasso instance. A tap on a page reports its
 * position to an optional listener.
 */
package com.mobile.bizo.tattoolibrary;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

public class TutorialPagerAdapter extends PagerAdapter {

	public static interface PageClickListener {
		
		void onPageClick(int position);
	}
	
	private static class TutorialPage {
		
		int resId;
		
		public TutorialPage(int resId) {
			this.resId = resId;
		}
		
		View createView(MainActivity activity, ViewGroup container) {
			View v = LayoutInflater.from(activity).inflate(AppResources.LayoutRes.simple_tutorial_page, container, false);		
			ImageView img = (ImageView) v.findViewById(AppResources.IdRes.simple_tutorial_image);
			
			activity.getPicasso().load(resId).into(img);
			
			return v;
		}
	}
	
	protected MainActivity activity;
	
	/**
	 * The array order is the page order, and getCount follows its length.
	 */
	protected TutorialPage[] tutorialPages = new TutorialPage[] {
			new TutorialPage(AppResources.DrawableIds.simple_tutorial_move),
			new TutorialPage(AppResources.DrawableIds.simple_tutorial_edit),
			new TutorialPage(AppResources.DrawableIds.simple_tutorial_effects),
			new TutorialPage(AppResources.DrawableIds.simple_tutorial_share)
	};
	
	protected PageClickListener pageListener;
	
	public TutorialPagerAdapter(MainActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public int getCount() {
		return tutorialPages.length;
	}

	@Override
	public Object instantiateItem(ViewGroup container, final int position) {
		// The position indexes the array directly; the pager keeps it within getCount.
		View page = tutorialPages[position].createView(activity, container);
		page.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The listener is read at click time, so one set after pages exist still receives
				// clicks; with none set, taps are ignored.
				if(pageListener != null) {
					pageListener.onPageClick(position);
				}
			}
		});
		container.addView(page);
		// The page view itself is the key object, which is why isViewFromObject compares identity
		// and destroyItem casts it back to a View.
		return page;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
	
	public void setPageListener(PageClickListener pageListener) {
		this.pageListener = pageListener;
	}
}

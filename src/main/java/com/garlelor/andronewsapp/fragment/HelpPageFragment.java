/*
 * Shows a four-page swipeable help tutorial. onCreateView inflates the help layout, gives its
 * pager an adapter that builds one image view per page, and links a circle indicator to that
 * pager. One listener instance is set on both the pager and the indicator. The pager and adapter
 * have getters and setters, but each onCreateView call replaces both.
 */
package com.garlelor.andronewsapp.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.garlelor.andronewsapp.R;
import com.viewpagerindicator.CirclePageIndicator;

public class HelpPageFragment extends Fragment {

	public static final String TAG = HelpPageFragment.class.getCanonicalName();
	/**
	 * Kept between view creations, so onCreateView can detach the old view before inflating a new
	 * one.
	 */
	private View helpPageView = null;

	private ViewPager mPager;
	private ViewPagerAdapter mPagerAdapter;
	private ViewPagerListener mPageChangeListener;
	private CirclePageIndicator mPageIndicator;

	public ViewPager getViewPager() {
		return mPager;
	}

	public void setViewPager(ViewPager mPager) {
		this.mPager = mPager;
	}

	public ViewPagerAdapter getPagerAdapter() {
		return mPagerAdapter;
	}

	public void setViewPagerAdapter(ViewPagerAdapter mPagerAdapter) {
		this.mPagerAdapter = mPagerAdapter;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// A view from an earlier creation may still have a parent, so detach it first
		if (helpPageView != null) {
			ViewGroup parent = (ViewGroup) helpPageView.getParent();
			if (parent != null) {
				parent.removeView(helpPageView);
			}
		}

		try {
			// attachToRoot is false because the fragment's returned view is added to the container
			// by the framework; the container only supplies layout parameters here.
			helpPageView = inflater.inflate(R.layout.help_layout,
					container, false);
		} catch (InflateException ie) {
			Log.e(TAG, ie.getMessage());
		}

		mPager = (ViewPager) helpPageView
				.findViewById(R.id.helpPageViewPager);
		mPagerAdapter = new ViewPagerAdapter();
		mPager.setAdapter(mPagerAdapter);
		mPageChangeListener = new ViewPagerListener();
		mPager.setOnPageChangeListener(mPageChangeListener);
		mPager.setCurrentItem(0);
		// A limit equal to the page count keeps every page alive: with 4 pages, the other three
		// are always within 4 of the current page.
		mPager.setOffscreenPageLimit(mPagerAdapter.getCount());

		mPageIndicator = (CirclePageIndicator) helpPageView.findViewById(R.id.helpPageIndicator);
		mPageIndicator.setViewPager(mPager);
		mPageIndicator.setOnPageChangeListener(mPageChangeListener);
		
		return helpPageView;
	}

	public class ViewPagerAdapter extends PagerAdapter {
		@Override
		public Object instantiateItem(ViewGroup container, int position) {

			// A new view is made per call and returned as the page key, which isViewFromObject
			// matches by identity.
			ImageView imag = new ImageView(getActivity());
			int r = 0;
			// Maps a position to its tutorial drawable; for example, position 2 gives
			// tut_03_trans.
			switch (position) {
			case 0:
				r = R.drawable.tut_01_trans;
				break;

			case 1:
				r = R.drawable.tut_02_trans;
				break;

			case 2:
				r = R.drawable.tut_03_trans;
				break;

			case 3:
				r = R.drawable.tut_04_trans;
				break;

			default:
				r = 0;
				break;
			}
			imag.setImageResource(r);
			imag.setBackgroundResource(R.drawable.application_background);

			// The adapter itself must add the page to the container; the pager does not add it.
			container.addView(imag);
			return imag;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// The object is the view returned by instantiateItem for this position, so casting and
			// removing it undoes that add.
			container.removeView((View) object);
		}

		@Override
		public int getCount() {
			// Must match the positions handled in instantiateItem.
			return 4;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}

	public class ViewPagerListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		/**
		 * Receives the index of the newly selected page, 0 to 3 for this adapter.
		 */
		@Override
		public void onPageSelected(int position) {
			switch (position) {
			case 0:
				break;

			case 1:
				break;

			case 2:
				break;

			case 3:
				break;

			default:
				break;
			}
		}

	}
}

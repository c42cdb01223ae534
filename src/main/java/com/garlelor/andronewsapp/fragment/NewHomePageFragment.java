package com.garlelor.andronewsapp.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.URLUtil;
import android.widget.ScrollView;
import android.widget.TextView;

import com.garlelor.andronewsapp.NestedListView;
import com.garlelor.andronewsapp.NewsActivity;
import com.garlelor.andronewsapp.R;
import com.garlelor.andronewsapp.controller.ConnectionDetector;
import com.garlelor.andronewsapp.controller.HeadlineListArticleAdapter;
import com.garlelor.andronewsapp.model.CommonUtilities;
import com.garlelor.andronewsapp.struct.AdvertisementStruct;
import com.garlelor.andronewsapp.struct.ArticleStruct;
import com.garlelor.andronewsapp.sync.AdvertisementFetch;
import com.garlelor.andronewsapp.sync.HeadlineArticlesFetch;
import com.garlelor.andronewsapp.sync.HeadlineListArticlesFetch;
import com.garlelor.andronewsapp.utils.FileDownloader;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.cysato.gifanimationdrawable.GifAnimationDrawable;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.Locale;

public class NewHomePageFragment extends Fragment {
	
	public static final String TAG = NewHomePageFragment.class.getCanonicalName();
	
	/** The activity of which this view is embedded. */
	private NewsActivity mActivity = null;
	
	/**
	 * Root view of this fragment, from its latest view creation.
	 */
	private View homeView = null;
	
	/**
	 * Fetcher for the headline articles shown in the view pager.
	 */
	private HeadlineArticlesFetch m_haf = null;
	
	/**
	 * Listener for when headline article data is updated.
	 */
	private HeadlineArticlesFetch.IHeadlineDataUpdated m_hdu = null;
	
	/**
	 * Headline Articles List that downloaded from online
	 */
	private ArrayList<ArticleStruct> m_headlineArticles;
	
	/* Variables for view pager */
	boolean stopSliding = false;
	private Handler handler;
	private Runnable animateViewPager;
	private static final long ANIM_VIEWPAGER_DELAY = 5000;
	private static final long ANIM_VIEWPAGER_DELAY_USER_VIEW = 10000;
	
	/**
	 * Fetcher for the advertisements.
	 */
	private AdvertisementFetch m_af = null;
	
	/**
	 * Listener for when advertisement data is updated.
	 */
	private AdvertisementFetch.IDataUpdated m_adu = null;
	
	/** Advertisements list */
	private ArrayList<AdvertisementStruct> m_advertisements;
	
	private static final String _ADVERTISEMENT_DIRECTORY = Environment.getExternalStorageDirectory() + "/" + "ads" + "/";
	
	/**
	 * Fetcher for the headline list articles.
	 */
	private HeadlineListArticlesFetch m_hlaf = null;
	
	private String m_lastUpdate = "";
	private String m_lastOldUpdate = "";
	private LinkedList<ArticleStruct> m_newHeadlineListItems;
	
	/**
	 * Listener for when headline list data is updated.
	 */
	private HeadlineListArticlesFetch.IDataUpdated m_hldu = null;
	
	/**
	 * Headline list articles downloaded from online
	 */
	private ArrayList<ArticleStruct> m_newHeadlineListArticles = null;
	private HeadlineListArticleAdapter m_newHeadlineAdapter = null;
	
	/** Image display options. */
	DisplayImageOptions options = null;

	
	/**
	 * Holder for the views of the home layout, stored as the tag of the home view.
	 */
	@SuppressWarnings("unused")
	private static class ViewHolder {
		public PullToRefreshScrollView homeScrollView;
		public ViewPager headlineViewPager;
		public CirclePageIndicator headlineViewPagerIndicator;
		public TextView currentDateText;
		public NestedListView headlineListView;
	}
	
	@Override
	public void onAttach(Activity act) {
		super.onAttach(act);
		mActivity = (NewsActivity) act;
		Log.e(TAG, "onAttach Called");
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		m_newHeadlineListItems = new LinkedList<ArticleStruct>();
		Log.e(TAG, "onCreate Called");
	}
	
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// homeView may still hold the view of an earlier creation, so it is detached from its old
		// parent before the field is reassigned.
		if (homeView != null) {
			ViewGroup parent = (ViewGroup) homeView.getParent();
			if (parent != null) {
				parent.removeView(homeView);
			}
		}
		try {
			// If inflation throws, homeView keeps its previous value, and the findViewById calls
			// below run on it, or hit a null on the first creation.
			homeView = inflater.inflate(R.layout.new_home_layout, container, false);
		} catch (InflateException e) {
			Log.e(TAG, e.getMessage());
		}
		ViewHolder viewHolder = new ViewHolder();
		viewHolder.homeScrollView = (PullToRefreshScrollView) homeView.findViewById(R.id.newHomeFragmentLayout);
		viewHolder.currentDateText = (TextView) homeView.findViewById(R.id.newHomeCurrentDateText);
		viewHolder.headlineViewPager = (ViewPager) homeView.findViewById(R.id.newHeadlineViewPager);
		viewHolder.headlineViewPagerIndicator = (CirclePageIndicator) homeView.findViewById(R.id.newHeadlineViewPagerIndicator);
		viewHolder.headlineListView = (NestedListView) homeView.findViewById(R.id.newHeadlineListView);
		
		// POPULATE HOLDER WITH THE HOME VIEW
		homeView.setTag(viewHolder);
		
		Log.e(TAG, "onCreateView Called");
		return homeView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// setup options for caching
		if (options == null) options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.ic_noimage) // default stub
		.showImageForEmptyUri(R.drawable.ic_empty) // default if url is empty
		.showImageOnFail(R.drawable.ic_error) // default if failed loading image
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.considerExifParams(true)
		.displayer(new RoundedBitmapDisplayer(20))
		.build();
		
		ViewHolder holder = (ViewHolder)homeView.getTag();
		
		holder.homeScrollView.setMode(PullToRefreshBase.Mode.BOTH);
		holder.homeScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
			@Override
			public void onRefresh(
					PullToRefreshBase<ScrollView> refreshView) {
				String label = DateUtils.formatDateTime(homeView.getContext(), System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				
				// Update the LastUpdatedLabel
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				
				// Pulling from the top refetches the latest items; pulling from the bottom loads
				// older items older than the last one shown.
				if (refreshView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_START) {
					startFetching();
				}
				else if (refreshView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_END) {
					m_hlaf.setLastOldDateTime(m_lastOldUpdate);
					m_hlaf.startOldRetract();
				}
			}
		});
		holder.headlineViewPager.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				ViewParent parent = v.getParent();
				// Stops the enclosing pull-to-refresh scroll view from taking horizontal swipes
				// meant for the pager.
				parent.requestDisallowInterceptTouchEvent(true);
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// Do not do anything if the user is just touching the screen.
					break;
				case MotionEvent.ACTION_UP:
					// User just removed finger from the screen.
					stopSliding = false;
					// Time to start handling automatic animation of view pager again.
					if (handler != null) {
						// After the user lifts a finger, auto sliding resumes with the longer 10 s
						// delay instead of the 5 s one, in place of any slide still queued.
						handler.removeCallbacks(animateViewPager);
						handler.postDelayed(animateViewPager, ANIM_VIEWPAGER_DELAY_USER_VIEW);
					}
					break;
				case MotionEvent.ACTION_MOVE:
					// The user is scrolling through the screen.
					// Stop all activities here by cancelling all callbacks from the handler.
					if (handler != null && !stopSliding) {
						// Since users can keep on scrolling through the view pager without removing
						// finger from the screen, and we must make sure we queue up the first
						// callback only to avoid "stacking up" of callbacks.
						stopSliding = true;
						handler.removeCallbacks(animateViewPager);
					}
					break;
				}

				// Returning false leaves the event to the ViewPager, so swiping still works.
				return false;
			}

		});
		holder.headlineViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				ViewHolder holder = (ViewHolder)homeView.getTag();
				ViewParent parent = holder.headlineViewPager.getParent();
		    	parent.requestDisallowInterceptTouchEvent(true);
			}
		});
		
		if (mActivity != null) {
			mActivity.loadingContent();
		}
		Log.e(TAG, "onActivityCreated Called");
	}

    @Override
    public void onStart() {
    	super.onStart();
    	
    	initArticlesFetch();
    	Log.e(TAG, "onStart Called");
    }

    @Override
    public void onResume() {
    	super.onResume();
    	
    	startFetching();
    	Log.e(TAG, "onResume Called");
    	
    	// Analytics Tracker.
   	 CommonUtilities.getInstance().sendAnalyticsTrackerScreen(getString(R.string.headlineScreen));
    }

    @Override
    public void onPause() {
    	// Auto sliding stops while the fragment is paused; it starts again only after the next
    	// headline update or touch.
    	if (handler != null)
    		handler.removeCallbacks(animateViewPager);
    	
    	super.onPause();
    	Log.e(TAG, "onPause Called");
    }

    @Override
    public void onStop() {
    	super.onStop();
    	
    	removeArticlesFetch();
    	Log.e(TAG, "onStop Called");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.e(TAG, "onDestroyView Called");
    }

    @Override
    public void onDestroy() {
    	super.onDestroy();
    	Log.e(TAG, "onDestroy Called");
    }

    @Override
    public void onDetach() {
    	super.onDetach();
    	Log.e(TAG, "onDetach Called");
    }
	
	private void initArticlesFetch() {
		// FOR HEADLINE SECTION
		// Create class for fetch
		if (m_haf == null && m_hdu == null) {
			m_haf = new HeadlineArticlesFetch(mActivity);
			
			m_hdu = new HeadlineArticlesFetch.IHeadlineDataUpdated() {
				/**
	        	 * Fetch status: shows the reload screen or a quit dialog on failure
	        	 */
				@Override
				public void onDataUpdateStatus(String retractStatus) {
					// A failed headline fetch replaces this screen with the reload screen; losing
					// the connection asks whether to quit the activity.
					if (retractStatus.contentEquals("Failed")) {
						Fragment fragment = new ReloadFragment();
						switchFragment(fragment, ReloadFragment.TAG);
					}
					else if (retractStatus.contentEquals("NoInternetConnection")) {
						new AlertDialog.Builder(mActivity)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setTitle(R.string.no_connection)
						.setMessage(R.string.no_connection_really_quit)
						.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								mActivity.finish();
							}
						}).show();
					}
				}
				
				/**
	        	 * Data Not Updated
	        	 */
				@Override
				public void onDataNotUpdated() {
					
				}
				
				/**
	        	 * Data Updated in List Format
	        	 */
				@Override
				public void onDataUpdate(ArrayList<ArticleStruct> articles) {
					m_headlineArticles = articles;
					refreshHeadlineList();
					
					if (mActivity != null) {
						// The loading screen closes only once both the headline and the list fetch
						// have reported; both flags are then cleared for the next round.
						mActivity.mHeadlineFinishRetract = true;
						if (mActivity.mHeadlineFinishRetract && mActivity.mPopularFinishRetract) {
							mActivity.mHeadlineFinishRetract = false;
							mActivity.mPopularFinishRetract = false;
							mActivity.finishLoadingContent();
							
							// Fetch callbacks may come from other threads, so view updates are
							// posted to the UI thread.
							mActivity.runOnUiThread(new Runnable() {
								public void run() {
									ViewHolder holder = (ViewHolder)homeView.getTag();
									
									holder.homeScrollView.onRefreshComplete();
								}
							});
						}
					}
				}
			};
			m_haf.setOnDataUpdateListener(m_hdu);
		}
		// END
		
		// FOR ADVERTISEMENT SECTION
		// Create class for fetch
		if (m_af == null && m_adu == null) {
			m_af = new AdvertisementFetch();
			
			m_adu = new AdvertisementFetch.IDataUpdated() {
				@Override
				public void onDataUpdateStatus(String retractStatus) {
					if (retractStatus.contentEquals("Failed")) {
						// Any status other than "Failed" turns ads back on.
						m_showAdvertisement = false;
					}
					else {
						m_showAdvertisement = true;
					}
				}
				@Override
				public void onDataUpdate(ArrayList<AdvertisementStruct> advertisements) {
					m_advertisements = advertisements;
					
					// Each ad image is downloaded to external storage under its guessed file name,
					// replacing any earlier copy; the local path is saved on the ad for its list
					// row.
					if (m_advertisements.size() > 0) {
						for (int i = 0; i < m_advertisements.size(); i++) {
							File advertisementDirectory = new File(_ADVERTISEMENT_DIRECTORY);
							if (!advertisementDirectory.exists()) {
								advertisementDirectory.mkdir();
							}
							
							File fileOnDisk = null;
							if (m_advertisements.get(i).getImageUrl().endsWith(".jpg")) {
								fileOnDisk = new File(_ADVERTISEMENT_DIRECTORY + URLUtil.guessFileName(m_advertisements.get(i).getImageUrl(), null, "image/jpeg"));
							}
							else if (m_advertisements.get(i).getImageUrl().endsWith(".png")) {
								fileOnDisk = new File(_ADVERTISEMENT_DIRECTORY + URLUtil.guessFileName(m_advertisements.get(i).getImageUrl(), null, "image/png"));
							}
							else if (m_advertisements.get(i).getImageUrl().endsWith(".gif")) {
								fileOnDisk = new File(_ADVERTISEMENT_DIRECTORY + URLUtil.guessFileName(m_advertisements.get(i).getImageUrl(), null, "image/gif"));
							}
							else {
								fileOnDisk = new File(_ADVERTISEMENT_DIRECTORY + URLUtil.guessFileName(m_advertisements.get(i).getImageUrl(), null, null));
							}
							// If the old file cannot be deleted, no download happens, but the path
							// is still recorded.
							if (fileOnDisk.exists()) {
								boolean deleted = fileOnDisk.delete();
								if (deleted) {
									FileDownloader.downloadFile(m_advertisements.get(i).getImageUrl(), fileOnDisk);
								}
							} else {
								FileDownloader.downloadFile(m_advertisements.get(i).getImageUrl(), fileOnDisk);
							}
							
							m_advertisements.get(i).setImageFilePath(fileOnDisk.getPath());
						}
					}
				}
			};
			m_af.setOnDataUpdateListener(m_adu);
			// Ads are fetched once, when the fetcher is created, unlike headlines, which refetch
			// on every resume and pull.
			m_af.startRetract();
		}
		// END
		
		// FOR HEADLINE LIST SECTION
		// Create class for fetch
		if (m_hlaf == null && m_hldu == null) {
			m_hlaf = new HeadlineListArticlesFetch(mActivity);
			
			m_hldu = new HeadlineListArticlesFetch.IDataUpdated() {
				@Override
				public void onDataUpdate(ArrayList<ArticleStruct> articles) {
					m_newHeadlineListArticles = articles;
					
					if (m_newHeadlineListArticles.size() > 0) {
						// The first load of the list goes through the non-new path, which also
						// sets m_lastUpdate for later pull-to-refresh loads.
						if (m_lastUpdate == "") {
							refreshNewHeadlineList(false);
						}
						else {
							refreshNewHeadlineList(true);
						}
					}
					
					if (mActivity != null) {
						mActivity.mPopularFinishRetract = true;
						if (mActivity.mHeadlineFinishRetract && mActivity.mPopularFinishRetract) {
							mActivity.mHeadlineFinishRetract = false;
							mActivity.mPopularFinishRetract = false;
							mActivity.finishLoadingContent();
							
							mActivity.runOnUiThread(new Runnable() {
								public void run() {
									ViewHolder holder = (ViewHolder)homeView.getTag();
									
									holder.homeScrollView.onRefreshComplete();
								}
							});
						}
					}
				}
				
				/**
	        	 * Data Not Updated
	        	 */
				@Override
				public void onDataNotUpdated() {
					
				}
				
				@Override
				public void onHistoryDataUpdate(ArrayList<ArticleStruct> articles) {
					m_newHeadlineListArticles = articles;
					
					// An empty history page leaves the refresh indicator running, because
					// onRefreshComplete is only posted for a non-empty page.
					if (m_newHeadlineListArticles.size() > 0) {
						refreshNewHeadlineList(false);
						
						if (m_newHeadlineAdapter != null) m_newHeadlineAdapter.notifyDataSetChanged();
						
						mActivity.runOnUiThread(new Runnable() {
							public void run() {
								ViewHolder holder = (ViewHolder)homeView.getTag();
								
								holder.homeScrollView.onRefreshComplete();
							}
						});
					}
				}
				
				@Override
				public void onDataUpdateStatus(String retractStatus) {
					if (retractStatus.contentEquals("Failed")) {
						Fragment fragment = new ReloadFragment();
						switchFragment(fragment, ReloadFragment.TAG);
					}
					else if (retractStatus.contentEquals("NoInternetConnection")) {
						new AlertDialog.Builder(mActivity)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setTitle(R.string.no_connection)
						.setMessage(R.string.no_connection_really_quit)
						.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								mActivity.finish();
							}
						}).show();
					}
				}
			};
			m_hlaf.setOnDataUpdateListener(m_hldu);
		}
		// END
	}
	
	private void removeArticlesFetch() {
		// FOR HEADLINE SECTION
		if (m_hdu != null && m_haf != null) {
			// Remove listener when this fragment is not active or not used anymore
			m_haf.removeOnDataUpdateListener(m_hdu);
			
			m_hdu = null;
			m_haf = null;
		}
		// END
		
		// FOR ADVERTISEMENT SECTION
		if (m_adu != null && m_af != null) {
			// Remove listener when this fragment is not active or not used anymore
			m_af.removeOnDataUpdateListener(m_adu);
			
			m_adu = null;
			m_af = null;
		}
		// END
		
		// FOR HEADLINE LIST SECTION
		if (m_hldu != null && m_hlaf != null) {
			// Remove listener when this fragment is not active or not used anymore
			m_hlaf.removeOnDataUpdateListener(m_hldu);
			
			m_hldu = null;
			m_hlaf = null;
		}
		// END
	}
	
	/**
	 * Start fetch updated data from server
	 */
	private void startFetching() {
		// With no connection the method returns before the list fetch as well, so neither section
		// refreshes.
		if (mActivity != null) {
			ConnectionDetector cd = new ConnectionDetector(mActivity);
			if (cd.isConnected()) {
				m_haf.startRetract();
			}
			else {
				return;
			}
		}
		
		if (mActivity != null) {
			ConnectionDetector cd = new ConnectionDetector(mActivity);
			if (cd.isConnected()) {
				m_hlaf.startFirstRetract();
			}
		}
	}
	
	/**
	 * Refresh and manage headline list to displayed into view pager.
	 */
	private void refreshHeadlineList() {
		if (m_headlineArticles != null) {
			
			mActivity.runOnUiThread(new Runnable() {
				public void run() {
					ViewHolder holder = (ViewHolder)homeView.getTag();

					Calendar calendar = Calendar.getInstance(); //Default Locale
					SimpleDateFormat dateFormater = new SimpleDateFormat("EEEE, dd MMMM yyyy", Locale.getDefault());

					String dateText = dateFormater.format(calendar.getTime());
					holder.currentDateText.setText(dateText);

					ScreenSlidePagerAdapter headlinePagerAdapter = new ScreenSlidePagerAdapter(getChildFragmentManager(), m_headlineArticles);
					holder.headlineViewPager.setAdapter(headlinePagerAdapter);
					// Keeping every page off screen alive means all headline fragments stay
					// created, so finishUpdate can measure them all.
					holder.headlineViewPager.setOffscreenPageLimit(headlinePagerAdapter.getCount());
					holder.headlineViewPagerIndicator.setViewPager(holder.headlineViewPager);
					holder.headlineViewPager.getAdapter().notifyDataSetChanged();
					
					// A new handler and runnable are made for each headline update, bound to the
					// current page count; the slide the old ones queued is taken off first.
					if (handler != null) {
						handler.removeCallbacks(animateViewPager);
					}
					initAnimateViewPager(headlinePagerAdapter.getCount());
					
					// Auto animate view pager
					handler.postDelayed(animateViewPager, ANIM_VIEWPAGER_DELAY);
				}
			});
		}
	}
	
	/** Method to auto init handler to animate view pager*/
	public void initAnimateViewPager(final int size) {
		// Handler to animate view pager
		handler = new Handler();
		animateViewPager = new Runnable() {
			public void run() {
				ViewHolder holder = (ViewHolder)homeView.getTag();
				if (!stopSliding) {
					// On the last page, the pager jumps back to the first page without animation.
					if (holder.headlineViewPager.getCurrentItem() == size - 1) {
						holder.headlineViewPager.setCurrentItem(0);
					}
					else {
						holder.headlineViewPager.setCurrentItem(holder.headlineViewPager.getCurrentItem() + 1, true);
					}
					// The runnable posts itself again, so it keeps sliding until a drag sets
					// stopSliding or onPause removes it.
					handler.postDelayed(animateViewPager, ANIM_VIEWPAGER_DELAY);
				}
			}
		};
	}
	
	private boolean m_showAdvertisement = true;
	private int m_advertisementCount = 0;
	/**
	 * Refresh and manage the headline list view, merging in advertisements.
	 */
	private void refreshNewHeadlineList(boolean isNewArticle) {
		// Check if headline list is null or not.
		if (m_newHeadlineListArticles != null) {
			// New List for start of a list or new category fetch
			ArrayList<ArticleStruct> newList = new ArrayList<ArticleStruct>();
			// An empty m_lastUpdate means nothing has been shown yet, so the whole fetch is
			// appended as it is.
			if (m_lastUpdate == "") {
				m_newHeadlineListItems.addAll(m_newHeadlineListArticles);
			}
			else {
				if (isNewArticle) {
					if (m_showAdvertisement) {
						// Ads are taken out from the highest order down, so removing one does not
						// shift the slots of the ads still to be removed. An ad's slot is its
						// order minus one.
						for (int i = m_advertisementCount; i > 0; i--) {
							// Only ads whose slot fell inside the list when they were inserted are
							// taken out; the size test mirrors the insert condition below.
							if (m_newHeadlineListItems.size() > m_advertisements.get(i - 1).getOrderInt()) {
								int order = m_advertisements.get(i - 1).getOrderInt() - 1;
								m_newHeadlineListItems.remove(order);
							}
						}
						// Resetting the count makes the insert loop below walk every advertisement
						// again over the rebuilt list.
						m_advertisementCount = 0;
					}
					
					for (ArticleStruct article : m_newHeadlineListArticles) {
						String checkDate = article.getPublish_date();
						if (checkDate != null) {
							// Only articles published strictly after the newest date already shown
							// are kept; equal dates count as already present.
							if (!CheckDates(checkDate, m_lastUpdate)) {
								newList.add(article);
							}
						}
					}
					
					// New articles go to the front so the list stays newest first.
					m_newHeadlineListItems.addAll(0, newList);
				}
				else {
					m_newHeadlineListItems.addAll(m_newHeadlineListArticles);
				}
			}
			
			// Until the advertisement fetch has delivered, the list is shown without ads.
			if (m_showAdvertisement && m_advertisements != null) {
				// Starting at m_advertisementCount skips ads already inserted by an earlier
				// refresh of the same list.
				for (int i = m_advertisementCount; i < m_advertisements.size(); i++) {
					if (m_newHeadlineListItems.size() > m_advertisements.get(i).getOrderInt()) {
						if (isNewArticle) {
							// For each ad inserted, the list is trimmed from the end by one item on
							// a history load; on a fresh load it is trimmed once, by the number of
							// new articles, at the first ad.
							for (int j = 0; j < newList.size(); j++) {
								m_newHeadlineListItems.removeLast();
							}
							newList.clear();
						}
						else {
							m_newHeadlineListItems.removeLast();
						}
						
						ArticleStruct advertisement = new ArticleStruct();
						// Ad rows get ids 0, -1, -2 and so on, built from the running count before
						// it is incremented.
						advertisement.setId(-m_advertisementCount);
						String advertisementLink = m_advertisements.get(i).getImageUrl();
						advertisement.setImageIntroThumb(advertisementLink);
						String advertisementFile = m_advertisements.get(i).getImageFilePath();
						advertisement.setImageIntro(advertisementFile);
						String advertisementUrl = m_advertisements.get(i).getWebUrl();
						advertisement.setWeburl(advertisementUrl);
						if (advertisementLink.endsWith(".gif")) {
							try {
								File imageFile = new File(advertisementFile);
								GifAnimationDrawable gifImageDrawable = new GifAnimationDrawable(imageFile);
								// The GIF's intrinsic height is doubled before it is handed to the
								// list row.
								gifImageDrawable.setIntrinsicHeight(gifImageDrawable.getIntrinsicHeight() * 2);
								advertisement.setGifImageDrawable(gifImageDrawable);
							} catch (MalformedURLException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
						
						int order = m_advertisements.get(i).getOrderInt() - 1;
						m_newHeadlineListItems.add(order, advertisement);
						
						m_advertisementCount++;
					}
				}
			}
			
			// The first and last publish dates mark the newest and oldest items shown; the next
			// pull from the top or bottom fetches relative to them. getFirst throws if the list is
			// empty.
			m_lastUpdate = m_newHeadlineListItems.getFirst().getPublish_date();
			m_lastOldUpdate = m_newHeadlineListItems.getLast().getPublish_date();
			
			m_newHeadlineAdapter = new HeadlineListArticleAdapter(mActivity, options, m_newHeadlineListItems);
			mActivity.runOnUiThread(new Runnable() {
				public void run() {
					ViewHolder holder = (ViewHolder)homeView.getTag();
					holder.headlineListView.setAdapter(m_newHeadlineAdapter);
					holder.headlineListView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), pauseOnScroll, pauseOnFling));
				}
			});
		}
	}
	
	protected boolean pauseOnScroll = false;
    protected boolean pauseOnFling = true;
    
	private boolean isSettingHeight = false;
	
    /**
     * Function to compare the dates <b>startDate</b> and <b>endDate</b>
     * Date must be in format <b>yyyy-MM-dd HH:mm:ss</b>
     * @param startDate
     * @param endDate
     * @return <b>true</b> if <b>startDate</b> is before or equals to <b>endDate</b>
     * @return <b>false</b> if <b>startDate</b> is after <b>endDate</b> or a date cannot be parsed
     */
	public static boolean CheckDates(String startDate, String endDate) {
		SimpleDateFormat dfDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
		boolean b = false;
		try {
			// Both dates must match yyyy-MM-dd HH:mm:ss; if either fails to parse, the result is
			// false, so CheckDates treats the article as newer.
			if (dfDate.parse(startDate).before(dfDate.parse(endDate)))  b = true;
			else if (dfDate.parse(startDate).equals(dfDate.parse(endDate)))  b = true;
			else b = false;
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return b;
	}
	
	private void switchFragment(Fragment fragment, String tag) {
		if (mActivity != null) {
			mActivity.switchContent(fragment, tag, false);
		}
	}
	
	/**
	 * Pager adapter holding one headline fragment per article; after each update
	 * it resizes the view pager according to its children and the screen density.
	 */
    private class ScreenSlidePagerAdapter extends FragmentPagerAdapter {
        private ArrayList<Fragment> mFragments = null;
        
        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }
        
        /**
         * One headline fragment is created per article, with that article's fields passed in its
         * arguments.
         */
        public ScreenSlidePagerAdapter(FragmentManager fm, ArrayList<ArticleStruct> articleList) {
        	super(fm);
        	
        	// Initialize the list to store fragments
        	if (mFragments == null) mFragments = new ArrayList<Fragment>();
        	
        	for (int i = 0; i < articleList.size(); i++) {
        		NewHeadlineFragment headlineFragment = new NewHeadlineFragment();
        		
        		Bundle arguments = new Bundle();
        		ArticleStruct article = articleList.get(i);
        		arguments.putInt("categoriesId", article.getCatId());
        		arguments.putInt("articleId", article.getId());
        		arguments.putString("imageView", article.getImageFullTextThumb());
        		arguments.putString("title", article.getTitle());
        		arguments.putString("time", article.getAndroid_date());
        		arguments.putString("url", article.getWeburl());
        		
        		headlineFragment.setArguments(arguments);
        		
        		mFragments.add(headlineFragment);
        	}
        }

        // Returns the size of the fragment list.
        @Override
        public int getCount() {
            return mFragments.size();
        }
        
        // Returns the the fragment item from list.
        @Override
        public Fragment getItem(int position) {
            return mFragments.get(position);
        }
        
        @Override
        public void finishUpdate(ViewGroup container)
        {
            super.finishUpdate(container);

            ViewHolder holder = (ViewHolder)homeView.getTag();

			// finishUpdate can run again from the measure and requestLayout below; the flag keeps
			// the resize from re-entering itself.
			if(!isSettingHeight)
	        {
	        	isSettingHeight = true;
	            int height = 0;
	            int childHeight = 0;
	            int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(holder.headlineViewPager.getMeasuredWidth(), View.MeasureSpec.EXACTLY);
	            
	            for (int i = 0; i < holder.headlineViewPager.getChildCount(); i++) {
	                View child = holder.headlineViewPager.getChildAt(i);
	                // Each child is measured at the pager's exact width with unbounded height, so
	                // the tallest child decides the pager height.
	                child.measure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
	                if (child.getMeasuredHeight() > childHeight)
	                	childHeight = child.getMeasuredHeight();
	            }
	            
	            int densityDpi = getResources().getDisplayMetrics().densityDpi;
	            switch (densityDpi) {
				case DisplayMetrics.DENSITY_LOW:
		            // Heights are the tallest child times 2.5, scaled by density relative to
		            // xhigh: low 3/8, medium 1/2, high 3/4, xhigh 1, xxhigh 3/2. For a child of
		            // 200 px at high density, 200*25/10*3/4 = 375. Integer division runs left to
		            // right, so each step truncates.
		            height = childHeight * 25 / 10 * 3 / 8;
					break;
				case DisplayMetrics.DENSITY_MEDIUM:
		            height = childHeight * 25 / 10 / 2;
					break;
				case DisplayMetrics.DENSITY_HIGH:
		            height = childHeight * 25 / 10 * 3 / 4;
					break;
				case DisplayMetrics.DENSITY_XHIGH:
		            height = childHeight * 25 / 10;
					break;
				case DisplayMetrics.DENSITY_XXHIGH:
		            height = childHeight * 25 / 10 * 3 / 2;
					break;
				// Any other density is scaled the same way, by its dpi over xhigh's.
				default:
		            height = childHeight * 25 / 10 * densityDpi / DisplayMetrics.DENSITY_XHIGH;
					break;
				}
	            
	            height = holder.headlineViewPager.getPaddingTop() + height + holder.headlineViewPager.getPaddingBottom();
	            
	            int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY);
	            holder.headlineViewPager.measure(widthMeasureSpec, heightMeasureSpec);
	            holder.headlineViewPager.requestLayout();
	            isSettingHeight = false;
	        }
        }
    }

}

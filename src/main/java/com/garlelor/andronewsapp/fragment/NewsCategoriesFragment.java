/*
 * Shows a pull-to-refresh list of articles for one category id, loaded through
 * CategoryArticlesFetch. onStart builds a fetcher and its listener, onResume starts either a first
 * fetch or a fetch for newer articles, and onStop detaches and drops both. Each batch reaches
 * onDataUpdate, is posted to the UI thread, and is merged by refreshNewsCategoriesList into one
 * LinkedList; the first item is treated as the newest and the last as the oldest, and their dates
 * drive later fetches. ArticleAdapter binds each row with a collapsed and an expanded half and
 * opens NewsDetailFragment when a title is tapped, while AnimateFirstDisplayListener fades each
 * image URI in only once.
 */
package com.garlelor.andronewsapp.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.garlelor.andronewsapp.NewsActivity;
import com.garlelor.andronewsapp.R;
import com.garlelor.andronewsapp.controller.ConnectionDetector;
import com.garlelor.andronewsapp.struct.ArticleStruct;
import com.garlelor.andronewsapp.sync.CategoryArticlesFetch;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnLastItemVisibleListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * The lint check is suppressed because of the one-argument constructor; the category id it takes
 * is also stored in the arguments, and onCreate reads it back from there.
 */
@SuppressLint("ValidFragment")
public class NewsCategoriesFragment extends Fragment {
	public static final String TAG = NewsCategoriesFragment.class
			.getCanonicalName();

	// static class ViewHolder
	private static class ViewHolder {
		/**
		 * Kept as the root view's tag so that lifecycle code and data callbacks can reach the list
		 * without looking it up again.
		 */
		public PullToRefreshListView m_pullRefreshListView;
	}

	// global variables
	private NewsActivity mActivity = null;
	/**
	 * Kept across onCreateView calls, and read by the refresh and data callbacks for its context
	 * and its tag.
	 */
	private View newsCategoriesView = null;
	/**
	 * Both constructors overwrite this initial value, so it never survives construction.
	 */
	private String m_catids = "78";
	/**
	 * Publish date of the first, newest list item. It starts empty, and while it is empty onResume
	 * runs a first fetch and refreshNewsCategoriesList appends the whole batch instead of
	 * filtering it.
	 */
	private String m_lastUpdate = "";
	/**
	 * Publish date of the last, oldest list item, handed to the fetcher just before a pull from
	 * the end.
	 */
	private String m_lastOldUpdate = "";
	private ArticleAdapter m_newsCategoriesAdapter;
	/**
	 * Accumulates every merged batch; each new adapter wraps this same list.
	 */
	private LinkedList<ArticleStruct> m_newsCategoriesListItems;
	/**
	 * m_caf and m_cdu are created together in initArticlesFetch and cleared together in
	 * removeArticlesFetch.
	 */
	private CategoryArticlesFetch m_caf = null;
	private CategoryArticlesFetch.IDataUpdated m_cdu = null;
	/**
	 * The most recent batch from the fetcher, replaced on every callback before it is merged.
	 */
	private ArrayList<ArticleStruct> m_newsCategoriesArticles = null;
	
	// ImageLoader related
	DisplayImageOptions options;
	/**
	 * Passed to PauseOnScrollListener, so image loading keeps going during a normal scroll and
	 * pauses during a fling.
	 */
	protected boolean pauseOnScroll = false;
	protected boolean pauseOnFling = true;

	public NewsCategoriesFragment() {
		// The no-argument constructor uses "none" as the category id, which setCatids or the
		// arguments of a fragment the system recreates can replace before fetching.
		m_catids = "none";
	}

	/**
	 * The id goes into the arguments under "catids" as well, so a recreated instance gets it back
	 * in onCreate.
	 */
	public NewsCategoriesFragment(String catids) {
		m_catids = catids;
		Bundle args = new Bundle();
		args.putString("catids", catids);
		setArguments(args);
	}

	public String getCatids() {
		return m_catids;
	}

	public void setCatids(String catids) {
		m_catids = catids;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must be a NewsActivity, or this cast throws ClassCastException.
		mActivity = (NewsActivity) activity;
		Log.e(TAG, "onAttach Called");

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Arguments win over the field; without arguments the value set by a constructor or
		// setCatids stays.
		if (getArguments() != null) {
			m_catids = getArguments().getString("catids");
		}
		// A new empty list on each onCreate, which every later batch is merged into.
		m_newsCategoriesListItems = new LinkedList<ArticleStruct>();
		Log.e(TAG, "onCreate Called");

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The view of an earlier creation is detached from its old parent before being
		// inflated again.
		if (newsCategoriesView != null) {
			ViewGroup parent = (ViewGroup) newsCategoriesView.getParent();
			if (parent != null)
				parent.removeView(newsCategoriesView);
		}
		try {
			// attachToRoot is false because the fragment manager attaches the returned view
			// itself.
			newsCategoriesView = inflater.inflate(
					R.layout.news_categories_layout, container, false);
		} catch (InflateException ie) {
			Log.e(TAG, ie.getMessage());
		}

		ViewHolder viewHolder;
		viewHolder = new ViewHolder();
		viewHolder.m_pullRefreshListView = (PullToRefreshListView) newsCategoriesView
				.findViewById(R.id.newsCategoriesListView);
		// onActivityCreated, the data callback and refreshNewsCategoriesList all read the holder
		// back through this tag.
		newsCategoriesView.setTag(viewHolder);
		Log.e(TAG, "onCreateView Called");

		return newsCategoriesView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Built once per instance and reused when the view is recreated; ArticleAdapter passes it
		// to every displayImage call, with rounded corners of radius 20 and caching in memory and
		// on disk.
		if (options == null) {
			options = new DisplayImageOptions.Builder()
					.showImageOnLoading(R.drawable.ic_noimage)
					.showImageForEmptyUri(R.drawable.ic_empty)
					.showImageOnFail(R.drawable.ic_error)
					.cacheInMemory(true)
					.cacheOnDisk(true)
					.considerExifParams(true)
					.displayer(new RoundedBitmapDisplayer(20))
					.build();
		}		

		final ViewHolder viewHolder = (ViewHolder) newsCategoriesView.getTag();
		// BOTH allows pulls from the top and the bottom, which onRefresh tells apart through
		// getCurrentMode.
		viewHolder.m_pullRefreshListView.setMode(Mode.BOTH);
		viewHolder.m_pullRefreshListView.setShowIndicator(false);
		viewHolder.m_pullRefreshListView.setOnRefreshListener(new OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(
						newsCategoriesView.getContext(),
						System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_ABBREV_ALL);

				// Update the LastUpdatedLabel
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

				// Do work to refresh the list here.
				if (refreshView.getCurrentMode() == Mode.PULL_FROM_START) {
					// A pull from the top asks for newer articles; the result comes back through
					// the listener installed in initArticlesFetch.
					m_caf.startNewRetract();
				} else if (refreshView.getCurrentMode() == Mode.PULL_FROM_END) {
					// The older fetch needs the oldest shown date, so it is set just before
					// starting.
					m_caf.setLastOldDate(m_lastOldUpdate);
					m_caf.startOldRetract();
				}
			}
		});

		viewHolder.m_pullRefreshListView
				.setOnLastItemVisibleListener(new OnLastItemVisibleListener() {
					@Override
					public void onLastItemVisible() {
						Toast.makeText(newsCategoriesView.getContext(),
								"End of List!", Toast.LENGTH_SHORT).show();
					}
				});

		if (mActivity != null) {
			// Paired with finishLoadingContent, which the data callback calls after each batch.
			mActivity.loadingContent();
		}

		Log.e(TAG, "onActivityCreated Called");
	}

	@Override
	public void onStart() {
		super.onStart();
		// onStop discards the fetcher, so each start builds a new one before onResume uses m_caf.
		initArticlesFetch();
		Log.e(TAG, "onStart Called");
	}

	@Override
	public void onResume() {
		super.onResume();
		// While nothing has been loaded, a full first fetch runs after a connection check; later
		// resumes only ask for newer articles.
		if (m_lastUpdate == "") {
			startFetching();
			
		} else
		{
			m_caf.startNewRetract();
		}

		Log.e(TAG, "onResume Called");
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.e(TAG, "onPause Called");
	}

	@Override
	public void onStop() {
		super.onStop();
		// Removing the listener and both references stops callbacks after stop; the next onStart
		// builds a fresh pair.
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
		// The guard makes repeated calls do nothing while a fetcher and listener exist.
		if (m_caf == null && m_cdu == null) {
			m_caf = new CategoryArticlesFetch(getActivity());
			m_caf.setIds(m_catids);
			m_cdu = new CategoryArticlesFetch.IDataUpdated() {
				@Override
				public void onDataUpdate(boolean isNewArticle,
						final ArrayList<ArticleStruct> articles) {
					// This callback may run off the UI thread, so list and view changes are posted
					// to the UI thread, each with its own batch.
					final boolean newArticle = isNewArticle;
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// The batch is stored first because refreshNewsCategoriesList reads it
							// from the field.
							m_newsCategoriesArticles = articles;
							refreshNewsCategoriesList(newArticle);
							if (m_newsCategoriesAdapter != null) {
								m_newsCategoriesAdapter.notifyDataSetChanged();
							}
							ViewHolder holder = (ViewHolder) newsCategoriesView
									.getTag();
							// Hides the pull indicator after every batch, whichever direction
							// started it.
							holder.m_pullRefreshListView.onRefreshComplete();
							if (mActivity != null) {
								mActivity.finishLoadingContent();
							}
						}
					});
				}

				@Override
				public void onDataUpdateStatus(String retractStatus) {
					// "Failed" replaces this fragment with ReloadFragment, and
					// "NoInternetConnection" shows a dialog whose only button finishes the
					// activity; any other status is ignored. Unlike onDataUpdate, this is not
					// posted to the UI thread.
					if (retractStatus.contentEquals("Failed")) {
						Fragment reloadFragment = new ReloadFragment();
						switchFragment(reloadFragment, ReloadFragment.TAG);
					} else if (retractStatus
							.contentEquals("NoInternetConnection")) {
						new AlertDialog.Builder(mActivity)
								.setIcon(android.R.drawable.ic_dialog_alert)
								.setTitle(R.string.no_connection)
								.setMessage(R.string.no_connection_really_quit)
								.setPositiveButton(R.string.yes,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												mActivity.finish();
											}
										}).show();
					}
				}
			};
			m_caf.setOnDataUpdateListener(m_cdu);
		}
	}

	private void removeArticlesFetch() {
		if (m_cdu != null && m_caf != null) {
			m_caf.removeOnDataUpdateListener(m_cdu);
			m_cdu = null;
			m_caf = null;
		}
	}

	/**
	 * Nothing is requested while the fragment is detached or offline; the ids are set again
	 * because setCatids may have changed m_catids since the fetcher was built.
	 */
	private void startFetching() {
		if (mActivity != null) {
			if (new ConnectionDetector(mActivity).isConnected()) {
				m_caf.setIds(m_catids);
				m_caf.startFirstRetract();
			}
		}
	}

	/**
	 * Merges m_newsCategoriesArticles into the shown list and rebuilds the adapter. For a newer
	 * batch, each article is checked against the newest shown date: one an hour later makes
	 * CheckDates return false and is kept, while one with the same timestamp returns true and is
	 * dropped; articles with a null date are skipped.
	 */
	private void refreshNewsCategoriesList(boolean isNewArticle) {
		if (m_newsCategoriesArticles != null) {

			ViewHolder holder = (ViewHolder) newsCategoriesView.getTag();

			if (m_lastUpdate == "") {
				// The first batch is taken whole, in the order delivered.
				m_newsCategoriesListItems.addAll(m_newsCategoriesArticles);
			} else {
				if (isNewArticle) {
					// Only prepend articles published after the newest one already shown
					ArrayList<ArticleStruct> newList = new ArrayList<ArticleStruct>();
					for (ArticleStruct article : m_newsCategoriesArticles) {
						String checkDate = article.getPublish_date();
						if (checkDate != null) {
							if (!CheckDates(checkDate, m_lastUpdate)) {
								newList.add(article);
							}
						}
					}
					// Prepended at index 0 in batch order, so the newest items stay at the front.
					m_newsCategoriesListItems.addAll(0, newList);
				} else
					m_newsCategoriesListItems.addAll(m_newsCategoriesArticles);
			}

			if (m_newsCategoriesListItems.size() != 0) {
				// The date bounds are always taken from the two ends of the list, never from the
				// batch.
				m_lastUpdate = m_newsCategoriesListItems.getFirst()
						.getPublish_date();
				m_lastOldUpdate = m_newsCategoriesListItems.getLast()
						.getPublish_date();
			} else if (m_newsCategoriesListItems.size() == 0
					&& m_newsCategoriesArticles.size() == 0) {
			} else if (m_newsCategoriesListItems.size() == 0) {
				// The list is still empty but the batch is not, for example when every article was
				// filtered out, so the whole batch is taken so that the date bounds can be set.
				m_newsCategoriesListItems.addAll(m_newsCategoriesArticles);
				m_lastUpdate = m_newsCategoriesListItems.getFirst()
						.getPublish_date();
				m_lastOldUpdate = m_newsCategoriesListItems.getLast()
						.getPublish_date();
			}

			// A new adapter over the same live list on every batch, so the notifyDataSetChanged
			// that follows acts on this new adapter.
			m_newsCategoriesAdapter = new ArticleAdapter(mActivity, m_newsCategoriesListItems);
			holder.m_pullRefreshListView.setAdapter(m_newsCategoriesAdapter);
			
			// Installed again with each adapter, using the two pause flags.
			final PauseOnScrollListener listener = new PauseOnScrollListener(ImageLoader.getInstance(), pauseOnScroll, pauseOnFling);
			holder.m_pullRefreshListView.setOnScrollListener(listener);
		}
	}

	/**
	 * Returns true when startDate is at or before endDate, and false when it is later or when
	 * either string fails to parse in the "yyyy-MM-dd HH:mm:ss" form. For example, 10:00:00
	 * against 10:00:01 on the same day gives true, and the reverse gives false. In the
	 * newer-article filter, an unparsable date therefore keeps the article.
	 */
	public static boolean CheckDates(String startDate, String endDate) {

		SimpleDateFormat dfDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
				Locale.ENGLISH);
		boolean b = false;
		try {
			if (dfDate.parse(startDate).before(dfDate.parse(endDate))) {
				b = true; // If start date is before end date
			} else if (dfDate.parse(startDate).equals(dfDate.parse(endDate))) {
				b = true; // If two dates are equal
			} else {
				b = false; // If start date is after the end date
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return b;
	} 
	/**
	 * Does nothing once the fragment is detached from its activity.
	 */
	private void switchFragment(Fragment fragment, String tag) {
		if (mActivity != null) {
			mActivity.switchContent(fragment, tag, false);
		}

	}

	/**
	 * An inner class, so rows use the fragment's image options and switchFragment.
	 */
	class ArticleAdapter extends ArrayAdapter<ArticleStruct> {
		
		/**
		 * One listener per adapter, so the record of faded-in images starts empty each time the
		 * list is rebuilt.
		 */
		private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
		
		private class ViewHolder {
			/**
			 * The position last bound to this row, read by the title click handlers.
			 */
			public int index;
			
			public LinearLayout layoutExpand;
			public ImageView imageExpand;
			public TextView titleExpand;
			public TextView timeExpand;
			public WebView detailExpand;
			public Button buttonExpand;
			
			public LinearLayout layoutShrink;
			public ImageView imageShrink;
			public TextView titleShrink;
			public TextView timeShrink;
			public TextView detailShrink;
			public Button buttonShrink;
		}

		public ArticleAdapter(Context context) {
			super(context, 0);
		}

		public ArticleAdapter(Context context, List<ArticleStruct> objects) {
			super(context, 0, objects);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
		    ViewHolder holder;
		    // Inflates and looks up the views only for a new row; a recycled row brings its holder
		    // in its tag.
		    if (convertView == null) {
		        view = LayoutInflater.from(getContext()).inflate(R.layout.articles_layout, parent, false);
		        
		        holder = new ViewHolder();
		        
		        holder.layoutExpand = (LinearLayout) view.findViewById(R.id.articleLinearLayoutExpand);
		        holder.imageExpand = (ImageView) view.findViewById(R.id.articleImageExpand);
		        holder.titleExpand = (TextView) view.findViewById(R.id.articleTitleTextExpand);
		        holder.timeExpand = (TextView) view.findViewById(R.id.articleTimeTextExpand);
		        holder.detailExpand = (WebView) view.findViewById(R.id.articleDetailTextExpand);
		        holder.buttonExpand = (Button) view.findViewById(R.id.articleExpandButton);
		        
		        holder.layoutShrink = (LinearLayout) view.findViewById(R.id.articleLinearLayoutShrink);
		        holder.imageShrink = (ImageView) view.findViewById(R.id.articleImageShrink);
		        holder.titleShrink = (TextView) view.findViewById(R.id.articleTitleTextShrink);
		        holder.timeShrink = (TextView) view.findViewById(R.id.articleTimeTextShrink);
		        holder.detailShrink = (TextView) view.findViewById(R.id.articleDetailTextShrink);
		        holder.buttonShrink = (Button) view.findViewById(R.id.articleShrinkButton);

		        view.setTag(holder);
		    } else
		    	holder = (ViewHolder) view.getTag();
		    
		    // Updated on every bind, so a title click on a recycled row opens the item now shown,
		    // not an earlier one.
		    holder.index = position;
		    
		    holder.titleExpand.setText(getItem(position).getTitle());
		    holder.titleShrink.setText(getItem(position).getTitle());
		    
		    holder.timeExpand.setText(getItem(position).getAndroid_date());
		    holder.timeShrink.setText(getItem(position).getAndroid_date());
		    
		    // The full HTML text goes into the WebView with no base URL, while the collapsed half
		    // shows the intro text converted from HTML.
		    holder.detailExpand.loadDataWithBaseURL(null, getItem(position).getFulltext(), "text/html", "utf-8", null);
		    holder.detailShrink.setText(Html.fromHtml(getItem(position).getIntrotext()));
		    
		    // The same thumbnail URI is loaded into both halves, each with the shared options and
		    // listener.
		    ImageLoader.getInstance().displayImage(getItem(position).getImageIntroThumb(), holder.imageExpand, options, animateFirstListener);
		    ImageLoader.getInstance().displayImage(getItem(position).getImageIntroThumb(), holder.imageShrink, options, animateFirstListener);
		    
		    // A final copy is needed for the anonymous listeners. The listeners are reset on every
		    // bind, and a recycled row starts collapsed.
		    final ViewHolder clickHolder = holder;
		    holder.buttonExpand.setVisibility(View.VISIBLE);
		    holder.layoutExpand.setVisibility(View.GONE);
		    holder.buttonShrink.setVisibility(View.GONE);
		    holder.layoutShrink.setVisibility(View.VISIBLE);
		    
		    holder.buttonExpand.setOnClickListener(new View.OnClickListener() {
		    	
		    	@Override
		    	public void onClick(View arg0) {
		    		clickHolder.buttonExpand.setVisibility(View.GONE);
		    		clickHolder.layoutExpand.setVisibility(View.VISIBLE);
		    		clickHolder.buttonShrink.setVisibility(View.VISIBLE);
				    clickHolder.layoutShrink.setVisibility(View.GONE);
		    	}
		    });
		    
		    holder.buttonShrink.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					clickHolder.buttonExpand.setVisibility(View.VISIBLE);
		    		clickHolder.layoutExpand.setVisibility(View.GONE);
		    		clickHolder.buttonShrink.setVisibility(View.GONE);
				    clickHolder.layoutShrink.setVisibility(View.VISIBLE);
				}
			});
		    
		    // Tapping either title opens NewsDetailFragment with the category id and article id
		    // passed as strings.
		    holder.titleExpand.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Fragment newContent = new NewsDetailFragment();
					Bundle args = new Bundle();
					args.putString("articleCatId", String.valueOf(getItem(clickHolder.index).getCatId()));
					args.putString("articleId", String.valueOf(getItem(clickHolder.index).getId()));
					newContent.setArguments(args);
					switchFragment(newContent, NewsDetailFragment.TAG);
				}
			});
		    
		    holder.titleShrink.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Fragment newContent = new NewsDetailFragment();
					Bundle args = new Bundle();
					args.putString("articleCatId", String.valueOf(getItem(clickHolder.index).getCatId()));
					args.putString("articleId", String.valueOf(getItem(clickHolder.index).getId()));
					newContent.setArguments(args);
					switchFragment(newContent, NewsDetailFragment.TAG);
				}
			});
		    
		    return view;
		}

	}
	
	// ImageLoader listener that fades images in on their first display
	private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

		/**
		 * Records each URI that has already been faded in, so later loads of the same URI show the
		 * image without the animation.
		 */
		private List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			ImageView imageView = (ImageView) view;
			if (loadedImage != null) {
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					// The first display of a URI fades in over 500 milliseconds.
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
				imageView.setImageBitmap(loadedImage);
				imageView.setVisibility(View.VISIBLE);
			}
			else{
				// Without a bitmap the image view is hidden rather than left with a placeholder.
				imageView.setVisibility(View.GONE);
			}
		}
	}
	
}

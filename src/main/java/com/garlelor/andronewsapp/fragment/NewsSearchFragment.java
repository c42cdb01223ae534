/*
 * Shows search results for a title as a pull-to-refresh list of articles, each row expanding and
 * collapsing in place. onCreateView inflates the layout. onActivityCreated then builds the image
 * options, starts the fetch through init, wires the refresh listeners and stores the list view in
 * a ViewHolder set as the root view's tag. The fetch reports each batch through a callback, and
 * refreshNewsSearchList merges it on the UI thread: newer articles go to the front and older ones
 * to the end. It also records the newest and oldest publish dates, which bound later pulls. A
 * failed fetch swaps in a ReloadFragment through the hosting NewsActivity.
 */
package com.garlelor.andronewsapp.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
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
import com.garlelor.andronewsapp.struct.ArticleStruct;
import com.garlelor.andronewsapp.sync.SearchArticlesFetch;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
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
 * Lint is silenced because of the constructor taking a title; a fragment the system recreates goes
 * through the no-argument constructor, which sets the title back to "0".
 */
@SuppressLint("ValidFragment")
public class NewsSearchFragment extends Fragment{

	public static final String TAG = NewsSearchFragment.class.getCanonicalName();
	private View newsSearchView = null;
	private ArticleAdapter m_newsSearchAdapter;
	private LinkedList<ArticleStruct> m_newsSearchListItems;
	DisplayImageOptions options;
	/**
	 * Search title handed to the fetch in init; "0" when built without one.
	 */
	private String m_title = "0";
	/**
	 * Publish date of the first list item, used to filter out articles already shown; the empty
	 * string marks that no batch has been merged yet.
	 */
	private String m_lastUpdate = "";
	/**
	 * Publish date of the last list item, handed to the fetch before a pull from the bottom.
	 */
	private String m_lastOldUpdate = "";

	private SearchArticlesFetch m_saf = null;
	/**
	 * Latest batch delivered by the fetch callback, read later on the UI thread by
	 * refreshNewsSearchList.
	 */
	private ArrayList<ArticleStruct> m_newsSearchArticles = null;

	/**
	 * Passed to PauseOnScrollListener, so image loading keeps going during a normal scroll but
	 * pauses during a fling.
	 */
	protected boolean pauseOnScroll = false;
	protected boolean pauseOnFling = true;

	public NewsSearchFragment() {
		m_title = "0";
	}

	public NewsSearchFragment(String title) {
		m_title = title;
	}

	public String getTitle() {
		return m_title;
	}

	public void setTitle(String title) {
		m_title = title;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view inflated by an earlier creation may still be attached to a parent; it is
		// detached first so the view hierarchy never holds it twice.
		if (newsSearchView != null) {
			ViewGroup parent = (ViewGroup) newsSearchView.getParent();
			if (parent != null) {
				parent.removeView(newsSearchView);
			}
		}

		// If inflation throws, the exception is only logged and the previous view (or null)
		// is returned, so later findViewById calls would run against that view.
		try {
			newsSearchView = inflater.inflate(R.layout.news_search_layout, container, false);

		} catch (InflateException ie) {

			Log.e(TAG, ie.getMessage());
		}

		return newsSearchView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Placeholders cover loading, an empty URI and failure; images are cached in memory and on
		// disk and drawn with corners rounded by 20.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.ic_noimage)
				.showImageForEmptyUri(R.drawable.ic_empty)
				.showImageOnFail(R.drawable.ic_error)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.considerExifParams(true)
				.displayer(new RoundedBitmapDisplayer(20))
				.build();

		if (!(getActivity() == null)) {
			if (getActivity() instanceof NewsActivity) {
				NewsActivity newsActivity = (NewsActivity) getActivity();
				// Paired with finishLoadingContent, which runs once the first batch has been
				// shown.
				newsActivity.loadingContent();
			}
			// init starts the first fetch; refreshNewsSearchList relies on the view tag and
			// m_newsSearchListItems, which are only set at the end of this block.
			init();
			final ViewHolder viewHolder = new ViewHolder();
			viewHolder.m_pullRefreshListView = (PullToRefreshListView) newsSearchView.findViewById(R.id.newsSearchListView);
			// BOTH enables pulling from the top and from the bottom; onRefresh branches on which
			// one happened.
			viewHolder.m_pullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
			viewHolder.m_pullRefreshListView.setShowIndicator(false);

			viewHolder.m_pullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

				@Override
				public void onRefresh(PullToRefreshBase<ListView> refreshView) {
					String label = DateUtils.formatDateTime(newsSearchView.getContext(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
							| DateUtils.FORMAT_ABBREV_ALL);

					// Update the LastUpdatedLabel
					refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

					// A pull from the top asks for newer articles; a pull from the bottom first
					// passes the oldest shown date so the fetch continues past it.
					if (refreshView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_START) {
						m_saf.startNewRetract();
					} else if (refreshView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_END) {
						m_saf.setLastOldDate(m_lastOldUpdate);
						m_saf.startOldRetract();
					}
				}
			});

			viewHolder.m_pullRefreshListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

				@Override
				public void onLastItemVisible() {
					// Shown every time the last row comes into view, not just once.
					Toast.makeText(newsSearchView.getContext(), "End of List!", Toast.LENGTH_SHORT).show();
				}
			});

			m_newsSearchListItems = new LinkedList<ArticleStruct>();

			newsSearchView.setTag(viewHolder);
		}
	}

	/**
	 * Keeps the list view reachable from callbacks through the root view's tag.
	 */
	private static class ViewHolder {
		public PullToRefreshListView m_pullRefreshListView;
	}

	/**
	 * Callbacks may arrive off the UI thread, so the ones that touch views post to it through
	 * runOnUiThread and return early when the fragment is detached.
	 */
	private void init() {
		m_saf = new SearchArticlesFetch(getActivity());

		m_saf.setOnDataUpdateListener(new SearchArticlesFetch.IDataUpdated() {

			@Override
			public void onDataUpdate(boolean isNewArticle, ArrayList<ArticleStruct> articles) {
				// Stored before the detached check, so the batch is kept even if it cannot be
				// shown yet.
				m_newsSearchArticles = articles;
				// Copied to a final local so the anonymous Runnable can read it.
				final boolean newArticle = isNewArticle;

				if (getActivity() == null)
					return;
				getActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {

						refreshNewsSearchList(newArticle);

						if (!(getActivity() == null)) {
							if (getActivity() instanceof NewsActivity) {
								NewsActivity newsActivity = (NewsActivity) getActivity();
								newsActivity.finishLoadingContent();
							}
						}
					}
				});
			}

			@Override
			public void onDataSetChanged() {					
				// The adapter stays null until the first batch has been shown.
				if (m_newsSearchAdapter != null) {
					m_newsSearchAdapter.notifyDataSetChanged();
				}
			}

			@Override
			public void onRefreshCompleted() {
				if (getActivity() == null)
					return;
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						ViewHolder holder = (ViewHolder) newsSearchView.getTag();
						// Ends the pull-to-refresh spinner whichever direction started it.
						holder.m_pullRefreshListView.onRefreshComplete();
					}
				});
			}

			@Override
			public void onDataUpdateStatus(Boolean retractStatus) {
				// A false status replaces this screen with the reload screen.
				if (!retractStatus) {
					Fragment reloadFragment = new ReloadFragment();
					switchFragment(reloadFragment, ReloadFragment.TAG);
				}
			}
		});

		m_saf.setTitle(m_title);
		m_saf.startFirstRetract();
	}

	/**
	 * Merges m_newsSearchArticles into the shown list and updates both date bounds, then
	 * reattaches the adapter; nothing happens while no batch has arrived.
	 */
	private void refreshNewsSearchList(boolean isNewArticle) {

		if (m_newsSearchArticles != null) {
			ViewHolder holder = (ViewHolder) newsSearchView.getTag();

			// The first batch is appended as delivered, without filtering.
			if (m_lastUpdate == "") {

				m_newsSearchListItems.addAll(m_newsSearchArticles);
			} else {
				if (isNewArticle) {
					ArrayList<ArticleStruct> newList = new ArrayList<ArticleStruct>();
					for (ArticleStruct article : m_newsSearchArticles) {
						// CheckDates is true when the article is on or before m_lastUpdate, so
						// only strictly newer articles are kept; an article whose date fails to
						// parse also gives false and is kept.
						if (!CheckDates(article.getPublish_date(), m_lastUpdate)) {
							newList.add(article);
						}
					}
					// Newer articles are inserted at the front, keeping their batch order.
					m_newsSearchListItems.addAll(0, newList);
				} else {
					// An older page is appended at the end without any date filtering.
					m_newsSearchListItems.addAll(m_newsSearchArticles);
				}
			}

			// The list is treated as newest-first: the first item's date becomes the newer bound
			// and the last item's date the older bound.
			if (m_newsSearchListItems.size() != 0) {
				m_lastUpdate = m_newsSearchListItems.getFirst().getPublish_date();
				m_lastOldUpdate = m_newsSearchListItems.getLast().getPublish_date();
			} else {
				// With the list still empty, a non-empty batch is added unfiltered and sets both
				// bounds; an empty batch leaves the bounds untouched.
				if (!(m_newsSearchListItems.size() == 0 && m_newsSearchArticles.size() == 0)) {
					if (m_newsSearchListItems.size() == 0) {
						m_newsSearchListItems.addAll(m_newsSearchArticles);
						m_lastUpdate = m_newsSearchListItems.getFirst().getPublish_date();
						m_lastOldUpdate = m_newsSearchListItems.getLast().getPublish_date();
					}
				}

			}
			// Each batch builds a new adapter over the same LinkedList and reinstalls the scroll
			// listener.
			m_newsSearchAdapter = new ArticleAdapter(getActivity(), m_newsSearchListItems);
			holder.m_pullRefreshListView.setAdapter(m_newsSearchAdapter);
			holder.m_pullRefreshListView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), pauseOnScroll, pauseOnFling));
		}

	}

	/**
	 * Does nothing unless the host is a NewsActivity.
	 */
	private void switchFragment(Fragment fragment, String tag) {
		if (getActivity() instanceof NewsActivity) {
			((NewsActivity) getActivity()).switchContent(fragment, tag, false);
		}
	}

	/**
	 * Parses both strings as "yyyy-MM-dd HH:mm:ss" and returns true when startDate is on or before
	 * endDate. It returns false when startDate is later or when either string fails to parse, in
	 * which case the stack trace is printed.
	 */
	public static boolean CheckDates(String startDate, String endDate) {
		SimpleDateFormat dfDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
		boolean b = false;
		try {
			if (dfDate.parse(startDate).before(dfDate.parse(endDate))) {
				b = true;//If start date is before end date
			} else if (dfDate.parse(startDate).equals(dfDate.parse(endDate))) {
				b = true;//If two dates are equal
			} else {
				b = false; //If start date is after the end date
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return b;
	}

	/**
	 * An inner class, so rows use the fragment's image options and switchFragment. Each row holds
	 * an expanded and a collapsed variant of the same article.
	 */
	class ArticleAdapter extends ArrayAdapter<ArticleStruct> {

		/**
		 * One listener per adapter, but the record of images already displayed is static and
		 * shared.
		 */
		private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

		public ArticleAdapter(Context context) {
			super(context, 0);
		}

		public ArticleAdapter(Context context, List<ArticleStruct> objects) {
			super(context, 0, objects);
		}

		/**
		 * Caches a row's child views; index is overwritten on every bind.
		 */
		private class ViewHolder {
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
			public int index;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;
			View view = convertView;

			// Inflates only when there is no recycled row; a recycled row reuses its tagged
			// holder.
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
			} else {
				holder = (ViewHolder) view.getTag();
			}

			// Click handlers read holder.index, so they always use the position this row was last
			// bound to.
			holder.index = position;

			holder.titleExpand.setText(getItem(position).getTitle());
			holder.titleExpand.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Opens the detail screen with the article's category and id passed as
					// strings.
					Fragment newContent = new NewsDetailFragment();
					Bundle args = new Bundle();
					args.putString("articleCatId", String.valueOf(getItem(holder.index).getCatId()));
					args.putString("articleId", String.valueOf(getItem(holder.index).getId()));
					newContent.setArguments(args);
					switchFragment(newContent, NewsDetailFragment.TAG);

				}
			});

			holder.titleShrink.setText(getItem(position).getTitle());
			holder.titleShrink.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Fragment newContent = new NewsDetailFragment();
					Bundle args = new Bundle();
					args.putString("articleCatId", String.valueOf(getItem(holder.index).getCatId()));
					args.putString("articleId", String.valueOf(getItem(holder.index).getId()));
					newContent.setArguments(args);
					switchFragment(newContent, NewsDetailFragment.TAG);

				}
			});

			holder.timeExpand.setText(getItem(position).getAndroid_date());
			holder.timeShrink.setText(getItem(position).getAndroid_date());
			// The full text is rendered as HTML in a WebView with no base URL; the collapsed row
			// shows the intro text converted with Html.fromHtml.
			holder.detailExpand.loadDataWithBaseURL(null, getItem(position).getFulltext(), "text/html", "utf-8", null);
			holder.detailShrink.setText(Html.fromHtml(getItem(position).getIntrotext()));

			// The same thumbnail goes to both variants, so each row starts two image loads.
			ImageLoader.getInstance().displayImage(getItem(position).getImageIntroThumb(), holder.imageExpand, options, animateFirstListener);
			ImageLoader.getInstance().displayImage(getItem(position).getImageIntroThumb(), holder.imageShrink, options, animateFirstListener);

			// These listeners change only the visibility of the view, not any per-article state,
			// so a recycled row starts collapsed, whatever it last showed.
			holder.buttonExpand.setVisibility(View.VISIBLE);
			holder.layoutExpand.setVisibility(View.GONE);
			holder.buttonShrink.setVisibility(View.GONE);
			holder.layoutShrink.setVisibility(View.VISIBLE);
			holder.buttonExpand.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					System.out.println("Show button");
					holder.buttonExpand.setVisibility(View.GONE);
					holder.layoutExpand.setVisibility(View.VISIBLE);
					holder.buttonShrink.setVisibility(View.VISIBLE);
					holder.layoutShrink.setVisibility(View.GONE);
				}
			});

			holder.buttonShrink.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					holder.buttonExpand.setVisibility(View.VISIBLE);
					holder.layoutExpand.setVisibility(View.GONE);
					holder.buttonShrink.setVisibility(View.GONE);
					holder.layoutShrink.setVisibility(View.VISIBLE);
				}
			});

			return view;
		}
	}

	/**
	 * Fades a loaded image in over 500 ms only the first time its URI is shown. The URI list is
	 * static and synchronized, shared by all adapters, and entries are never removed.
	 */
	private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

		static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			// A null bitmap is ignored and its URI is not recorded.
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
			}
		}
	}
}

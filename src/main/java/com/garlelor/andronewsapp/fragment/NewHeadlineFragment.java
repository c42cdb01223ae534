/*
 * Shows one headline, with its image, title and time, built from fragment arguments, and opens
 * that article's detail when tapped. onCreate builds an ArticleStruct from the arguments, but only
 * when "articleId" is present. onCreateView inflates the layout and stores a ViewHolder as the
 * view's tag, and onActivityCreated reads that tag to fill in the article or placeholder text. A
 * tap passes the category and article ids, as strings, through NewsActivity to a new
 * NewsDetailFragment.
 */
package com.garlelor.andronewsapp.fragment;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garlelor.andronewsapp.NewsActivity;
import com.garlelor.andronewsapp.R;
import com.garlelor.andronewsapp.controller.LoadImageFromUrl;
import com.garlelor.andronewsapp.struct.ArticleStruct;

public class NewHeadlineFragment extends Fragment {
	private View mNewHeadlineView = null;
	/**
	 * Holds the looked-up views and article values; it is stored as the root view's tag so
	 * onActivityCreated can reach the views without another lookup.
	 */
	private static class ViewHolder{
		RelativeLayout articleRelativeLayout;
		ImageView articleImageView;
		Bitmap articleBitmap;
		TextView articleTitleText;
		TextView articleTimeText;
		String articleUrl;
		int articleId;
	}
	private ArticleStruct mArticle = null;
	
	public static final String TAG = NewHeadlineFragment.class.getCanonicalName();
	
	/**
	 * Empty public constructor, which the framework uses to re-create the fragment; all data comes
	 * through arguments.
	 */
	public NewHeadlineFragment(){}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Requires arguments to be set. If "articleId" is present, each other key is read as well,
		// and a missing int gives 0 and a missing string gives null.
		if(getArguments().containsKey("articleId")){
			mArticle = new ArticleStruct();
			mArticle.setCatId(getArguments().getInt("categoriesId"));
			mArticle.setId(getArguments().getInt("articleId"));
			mArticle.setImageFullTextThumb(getArguments().getString("imageView"));
			mArticle.setTitle(getArguments().getString("title"));
			mArticle.setAndroid_date(getArguments().getString("time"));
			mArticle.setWeburl(getArguments().getString("url"));
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The previous view is detached from its old parent before a new one is inflated in its
		// place.
		if(mNewHeadlineView != null){
			ViewGroup parent = (ViewGroup) mNewHeadlineView.getParent();
			if( parent != null ){
				parent.removeView(mNewHeadlineView);
			}
		}
		try{
			mNewHeadlineView = inflater.inflate(
                    R.layout.new_headline_item, container, false);
       }catch (InflateException ie){
    	   Log.e(TAG, ie.getMessage());
       }
		ViewHolder viewHolder = new ViewHolder();
		viewHolder.articleRelativeLayout = (RelativeLayout)mNewHeadlineView.findViewById(R.id.newHeadlineItem);
		viewHolder.articleImageView = (ImageView) mNewHeadlineView.findViewById(R.id.newHeadlineImage);
		// Default image shown until a thumbnail is loaded.
		viewHolder.articleImageView.setImageResource(R.drawable.no_image_headline);
		viewHolder.articleTimeText = (TextView) mNewHeadlineView.findViewById(R.id.newHeadlineDatetimeText);
		viewHolder.articleTitleText = (TextView) mNewHeadlineView.findViewById(R.id.newHeadlineTitleText);
		mNewHeadlineView.setTag(viewHolder);
		mNewHeadlineView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A placeholder headline has no article to open.
				if(mArticle == null){
					return;
				}
				Fragment newContent = new NewsDetailFragment();
				Bundle args = new Bundle();
				// Both ids are sent as strings under the keys NewsDetailFragment is given.
				args.putString("articleCatId", String.valueOf(mArticle.getCatId()));
				args.putString("articleId", String.valueOf(mArticle.getId()));
				newContent
						.setArguments(args);
				switchFragment(newContent, NewsDetailFragment.TAG);
			}
		});
		return mNewHeadlineView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		ViewHolder holder = (ViewHolder)mNewHeadlineView.getTag();
		if(mArticle != null){
			holder.articleTitleText.setText(mArticle.getTitle());
			holder.articleTimeText.setText(mArticle.getAndroid_date());
			// Title and time are set first, then the thumbnail URL is handed to LoadImageFromUrl
			// together with the image view and the holder's bitmap field.
			new LoadImageFromUrl("jpg", holder.articleImageView, holder.articleBitmap)
			.execute(mArticle.getImageFullTextThumb());
			holder.articleUrl = mArticle.getWeburl();
			holder.articleId = mArticle.getId();
		}else{
			// Without article arguments, fixed placeholder text and the default image, stretched
			// with FIT_XY, are shown.
			holder.articleTitleText.setText("JUDULNYA BERITA");
			holder.articleTimeText.setText("WAKTUNYA BERITA");
			holder.articleImageView.setImageResource(R.drawable.no_image_headline);
			holder.articleImageView.setScaleType(ImageView.ScaleType.FIT_XY);
		}
	}

	/**
	 * This and the following lifecycle overrides only call the superclass.
	 */
	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}
	
	/**
	 * Does nothing while detached or when the host is not a NewsActivity; otherwise switchContent
	 * is called with false.
	 */
	private void switchFragment(Fragment fragment, String tag) {
		if (getActivity() == null)
			return;
		if (getActivity() instanceof NewsActivity) {
			NewsActivity newsActivity = (NewsActivity) getActivity();
			newsActivity.switchContent(fragment, tag, false);
		}
	}

}

/*
 * Shows one news article (title, date, picture and HTML body) and offers buttons that share it
 * through other apps. onCreateView takes the article from the fragment arguments, inflates the
 * layout and keeps its child views in a ViewHolder stored as the root view's tag.
 * onActivityCreated tells a hosting NewsActivity that loading started, calls init to fill the
 * views and report loading finished, then attaches a touch listener that shows the share bar and
 * one click listener per share button. Every listener fetches the ViewHolder again from
 * newsDetailView at event time, so that tag is the state they all share. Most share buttons ask
 * NewsActivity for an Intent, add "title : url" text to it and start it.
 */
package com.garlelor.andronewsapp.fragment;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.garlelor.andronewsapp.NewsActivity;
import com.garlelor.andronewsapp.R;
import com.garlelor.andronewsapp.controller.LoadImageFromUrl;
import com.garlelor.andronewsapp.struct.ArticleStruct;
import com.garlelor.andronewsapp.struct.GlobalVariable;
import com.facebook.widget.FacebookDialog;

/**
 * This suppresses the lint check on the argument-taking constructor; m_article is set through
 * that constructor, which also keeps it in the arguments for a fragment the system recreates.
 */
@SuppressLint("ValidFragment")
public class NewsNotificationFragment extends Fragment{
	/**
	 * Tag passed to Log calls; it is the fully qualified class name.
	 */
	public static final String TAG = NewsNotificationFragment.class.getCanonicalName();
	/**
	 * Each instance keeps its own view, which its listeners read from.
	 */
	private View newsDetailView = null;
	/**
	 * Set by the constructor and set again from the arguments in onCreateView; init reads the
	 * title, date, image URL, web URL and full text from it.
	 */
	private ArticleStruct m_article = null;
	
	/**
	 * Holds the views found once in onCreateView so init and the listeners can reach them without
	 * repeated findViewById calls.
	 */
	private static class ViewHolder {
		TextView articleTitleText;
		TextView articleTimeText;
		ImageView articleImage;
		WebView articleDetailText;
		ScrollView articleScrollView;
		RelativeLayout articleRelativeLayout;

		
		ImageButton facebookButton;
		ImageButton twitterButton;
		ImageButton bbmButton;
		ImageButton lineButton;
		ImageButton whatsappButton;
		ImageButton gmailButton;
		ImageButton ymailButton;
		
		LinearLayout shareButtonLayout;
		
		/**
		 * Filled by init from the article's web URL and read by the share listeners when they
		 * build their text.
		 */
		String articleUrl;
		/**
		 * Handed to LoadImageFromUrl together with the image view in init.
		 */
		Bitmap articleBitmap = null;
	}
	
	
	/**
	 * The article goes into the arguments Bundle under the key "article", so ArticleStruct has to
	 * be Serializable for putSerializable to accept it.
	 */
	public NewsNotificationFragment(ArticleStruct article) {
		super();
		this.m_article = article;
		Bundle args = new Bundle();
		args.putSerializable("article", article);
		setArguments(args);
	}

	/**
	 * The system uses this constructor when it recreates the fragment; onCreateView then depends
	 * on the arguments it restores.
	 */
	public NewsNotificationFragment() {
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Reading the article from the arguments rather than trusting the field gives a fragment
		// recreated through the no-argument constructor its article too.
		m_article = (ArticleStruct) getArguments().getSerializable("article");
		// A view left from an earlier onCreateView is taken out of its old parent before a new one
		// replaces the field.
		if(newsDetailView != null) {
	          ViewGroup parent = (ViewGroup) newsDetailView.getParent();
	          if(parent != null) {
	            parent.removeView(newsDetailView);
	          }
	        }

		try {
			// attachToRoot is false because the fragment manager adds the returned view to the
			// container itself; the container is still passed so the root's layout parameters are
			// resolved.
			newsDetailView = inflater.inflate(R.layout.article_backup_layout,
	              container,
	              false);
		} catch(InflateException ie) {
	          Log.e(TAG, ie.getMessage());
	        }
		//preparing ViewHolder
	    ViewHolder viewHolder = new ViewHolder();
	    viewHolder.articleTitleText = (TextView) newsDetailView.findViewById(R.id.articleBackupTitleText);
	    viewHolder.articleTimeText = (TextView) newsDetailView.findViewById(R.id.articleBackupTimeText);
	    viewHolder.articleImage = (ImageView) newsDetailView.findViewById(R.id.articleBackupImage);
	    viewHolder.articleDetailText = (WebView) newsDetailView.findViewById(R.id.articleBackupDetailText);
	    
	    viewHolder.articleScrollView = (ScrollView) newsDetailView.findViewById(R.id.articleBackupScrollViewLayout);
	    viewHolder.articleRelativeLayout = (RelativeLayout) newsDetailView.findViewById(R.id.articleBackupRelativeLayout);	    
	    
	    viewHolder.shareButtonLayout = (LinearLayout) newsDetailView.findViewById(R.id.shareButtonLayout);
	    viewHolder.facebookButton = (ImageButton)newsDetailView.findViewById(R.id.facebookBtn);
	    viewHolder.twitterButton = (ImageButton)newsDetailView.findViewById(R.id.twitterBtn);
	    viewHolder.bbmButton = (ImageButton)newsDetailView.findViewById(R.id.bbmBtn);
	    viewHolder.lineButton = (ImageButton)newsDetailView.findViewById(R.id.lineBtn);
	    viewHolder.whatsappButton = (ImageButton)newsDetailView.findViewById(R.id.whatsappBtn);
	    viewHolder.gmailButton = (ImageButton)newsDetailView.findViewById(R.id.gmailBtn);
	    viewHolder.ymailButton = (ImageButton)newsDetailView.findViewById(R.id.ymailBtn);
		// init, the touch listener and every click listener read this holder back through getTag,
		// so it must be set before onActivityCreated runs.
		newsDetailView.setTag(viewHolder);
		return newsDetailView;
	}

	@Override
	  public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if(getActivity() != null){
			// loadingContent is called only when the host is a NewsActivity; init makes the
			// matching finishLoadingContent call when it ends.
			if(getActivity() instanceof NewsActivity){
				NewsActivity newsActivity = (NewsActivity) getActivity();
				newsActivity.loadingContent();
			}
			
			
			// init depends on the tag set in onCreateView, and the listeners below depend on the
			// views it has filled, such as articleUrl.
			init();
			ViewHolder holder = (ViewHolder) newsDetailView.getTag();
			
			
			// touching the article briefly fades in the share buttons, then fades them out again
			holder.articleScrollView.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					
				    // The share bar is made visible before the fade-in starts, as the fade-out below
				    // replaces the fade-in on the same layout before its start callback runs.
				    final AlphaAnimation fadeInAnimation = new AlphaAnimation(0f, 1f);
				    fadeInAnimation.setDuration(1000L);
				    fadeInAnimation.setStartOffset(0L);
				    fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
						
						@Override
						public void onAnimationStart(Animation animation) {
							ViewHolder holder = (ViewHolder) newsDetailView.getTag();
							holder.shareButtonLayout.setVisibility(View.VISIBLE);
						}
						
						@Override
						public void onAnimationRepeat(Animation animation) {
						}
						
						@Override
						public void onAnimationEnd(Animation animation) {
						}
					});
				    ViewHolder holder = (ViewHolder) newsDetailView.getTag();
					holder.shareButtonLayout.setVisibility(View.VISIBLE);
					holder.shareButtonLayout.startAnimation(fadeInAnimation);
					
					final AlphaAnimation fadeOutAnimation = new AlphaAnimation(1f, 0f);
					fadeOutAnimation.setDuration(1000L);
					// The fade-out waits 3000 ms and then runs for 1000 ms. During the wait the
					// layout is held at its starting alpha of 1, so after a touch the bar stays
					// fully visible for about 3 s and disappears at about 4 s.
					fadeOutAnimation.setStartOffset(3000L);
					fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
						
						@Override
						public void onAnimationStart(Animation arg0) {	}
						
						@Override
						public void onAnimationRepeat(Animation arg0) { }
						
						@Override
						public void onAnimationEnd(Animation arg0) {
							ViewHolder holder = (ViewHolder) newsDetailView.getTag();
							// GONE rather than INVISIBLE, so the hidden bar also gives up its
							// space in the layout.
							holder.shareButtonLayout.setVisibility(View.GONE);
						}
					});
					
					// The fade-out replaces the fade-in on the same layout, and each touch event
					// restarts the sequence.
					holder.shareButtonLayout.startAnimation(fadeOutAnimation);
					
					// Returning false leaves the event unconsumed, so the ScrollView still scrolls
					// on the same touches.
					return false;
				}
			});
			
			  holder.facebookButton.setOnClickListener(new View.OnClickListener() {
			        @Override
			        public void onClick(View v) {
			        	if(getActivity() instanceof NewsActivity){
			        		
			        		NewsActivity newsActivity = (NewsActivity) getActivity();
			        		// Here the Intent serves only as a check that a Facebook client
			        		// exists; it is never started, and the share goes through
			        		// FacebookDialog.
			        		Intent sendIntent = newsActivity.findFacebookClient();
			        		if(sendIntent != null){
			        			ViewHolder holder  = (ViewHolder) newsDetailView.getTag();
								FacebookDialog.ShareDialogBuilder facebookShare = new FacebookDialog.ShareDialogBuilder(getActivity());
								facebookShare.setLink(holder.articleUrl);
								facebookShare.setName(holder.articleTitleText.getText().toString());
								// Registers this fragment as the one that presents the dialog.
								facebookShare.setFragment(NewsNotificationFragment.this);
								// When the dialog cannot be presented, the click does nothing and
								// shows no message.
								if(facebookShare.canPresent()){
									facebookShare.build().present();
								}
			        		}
			        	}
			        		
			        }
			      });
			  holder.twitterButton.setOnClickListener(new View.OnClickListener() {
		        @SuppressLint("InlinedApi")
				@Override
		        public void onClick(View v) {
		        	if(getActivity() instanceof NewsActivity){
		        		
		        		NewsActivity newsActivity = (NewsActivity) getActivity();
		        		Intent sendIntent = newsActivity.findTwitterClient();		        		
		        		
		        		if(sendIntent != null){
		        			ViewHolder holder  = (ViewHolder) newsDetailView.getTag();
							// The text is the title, " : ", then the URL; a title "Rain due" with
							// URL u gives "Rain due : u".
							String bodyText = holder.articleTitleText.getText().toString() + " : " + holder.articleUrl;
							sendIntent.putExtra(Intent.EXTRA_TEXT, bodyText);
							sendIntent.putExtra(Intent.EXTRA_STREAM,R.drawable.twitter);
							try {
								// Started from the fragment; if no activity matches the Intent,
								// the exception is caught and a short toast is shown.
								startActivity(sendIntent);
							} catch (ActivityNotFoundException ex) {
							 Toast.makeText(getActivity(),
							     "There are no Twitter clients installed.",
							      Toast.LENGTH_SHORT).show();
							}	
		        		}
		        	}			
		        }
			  });
			  holder.bbmButton.setOnClickListener(new View.OnClickListener() {
				  	@Override
			        public void onClick(View v) {
			        	if(getActivity() instanceof NewsActivity){
			        		
			        		NewsActivity newsActivity = (NewsActivity) getActivity();
			        		// As with the other buttons, a null Intent from NewsActivity means the
			        		// click does nothing.
			        		Intent sendIntent = newsActivity.findBBMClient();		        		
			        		
			        		if(sendIntent != null){
			        			ViewHolder holder  = (ViewHolder) newsDetailView.getTag();
								String bodyText = holder.articleTitleText.getText().toString() + " : " + holder.articleUrl;
								sendIntent.putExtra(Intent.EXTRA_TEXT, bodyText);
								
								try {
									startActivity(sendIntent);
								} catch (ActivityNotFoundException ex) {
								 Toast.makeText(getActivity(),
								     "There are no BBM clients installed.",
								      Toast.LENGTH_SHORT).show();
								}	
			        		}
			        	}			
			        }
				  });
			  
			  holder.lineButton.setOnClickListener(new View.OnClickListener() {
					  	@Override
				        public void onClick(View v) {
				        	if(getActivity() instanceof NewsActivity){
				        		
				        		NewsActivity newsActivity = (NewsActivity) getActivity();
				        		// This handler does not read the ViewHolder; the extras it sends
				        		// are fixed strings.
				        		Intent sendIntent = newsActivity.findLineClient();		        		
				        		
				        		if(sendIntent != null){
					        		sendIntent.putExtra(Intent.EXTRA_TEXT, "TEXT");
									sendIntent.putExtra(Intent.EXTRA_HTML_TEXT, "HTML TEXT");
									sendIntent.putExtra(Intent.EXTRA_STREAM, "STREAM");
									
									try {
										startActivity(sendIntent);
									} catch (ActivityNotFoundException ex) {
									 Toast.makeText(getActivity(),
									     "There are no Line Messengers clients installed.",
									      Toast.LENGTH_SHORT).show();
									}	
				        		}
				        	}			
				        }
					  });
			  holder.whatsappButton.setOnClickListener(new View.OnClickListener() {
					  	@Override
				        public void onClick(View v) {
				        	if(getActivity() instanceof NewsActivity){
				        		
				        		NewsActivity newsActivity = (NewsActivity) getActivity();
				        		Intent sendIntent = newsActivity.findWhatsappClient();		        		
				        		
				        		if(sendIntent != null){
				        			ViewHolder holder  = (ViewHolder) newsDetailView.getTag();
									// Same "title : url" text as the Twitter and BBM buttons.
									String bodyText = holder.articleTitleText.getText().toString() + " : " + holder.articleUrl;
									sendIntent.putExtra(Intent.EXTRA_TEXT, bodyText);
									
									try {
										startActivity(sendIntent);
									} catch (ActivityNotFoundException ex) {
									 Toast.makeText(getActivity(),
									     "There are no Whatsapp clients installed.",
									      Toast.LENGTH_SHORT).show();
									}	
				        		}
				        	}			
				        }
					  });
			  holder.gmailButton.setOnClickListener(new View.OnClickListener() {
					  	@Override
				        public void onClick(View v) {
				        	if(getActivity() instanceof NewsActivity){
				        		
				        		NewsActivity newsActivity = (NewsActivity) getActivity();
				        		// Same steps as the other share buttons, with an Intent from
				        		// findGMailClient.
				        		Intent sendIntent = newsActivity.findGMailClient();		        		
				        		
				        		if(sendIntent != null){
				        			ViewHolder holder  = (ViewHolder) newsDetailView.getTag();
									String bodyText = holder.articleTitleText.getText().toString() + " : " + holder.articleUrl;
									sendIntent.putExtra(Intent.EXTRA_TEXT, bodyText);
									
									try {
										startActivity(sendIntent);
									} catch (ActivityNotFoundException ex) {
									 Toast.makeText(getActivity(),
									     "There are no Google Mail clients installed.",
									      Toast.LENGTH_SHORT).show();
									}	
				        		}
				        	}			
				        }
					  });
			  holder.ymailButton.setOnClickListener(new View.OnClickListener() {
					  	@Override
				        public void onClick(View v) {
				        	if(getActivity() instanceof NewsActivity){
				        		
				        		NewsActivity newsActivity = (NewsActivity) getActivity();
				        		// Same steps again, with an Intent from findYMailClient and a
				        		// Yahoo Mail toast.
				        		Intent sendIntent = newsActivity.findYMailClient();		        		
				        		
				        		if(sendIntent != null){
				        			ViewHolder holder  = (ViewHolder) newsDetailView.getTag();
									String bodyText = holder.articleTitleText.getText().toString() + " : " + holder.articleUrl;
									sendIntent.putExtra(Intent.EXTRA_TEXT, bodyText);									
									try {
										startActivity(sendIntent);
									} catch (ActivityNotFoundException ex) {
									 Toast.makeText(getActivity(),
									     "There are no Yahoo Mail clients installed.",
									      Toast.LENGTH_SHORT).show();
									}	
				        		}
				        	}			
				        }
					  });
		}
	}
	
	/**
	 * Fills the views from m_article; it needs the ViewHolder tag in place and a non-null
	 * m_article.
	 */
	private void init(){
		ViewHolder holder = (ViewHolder)newsDetailView.getTag();
		//setting data
		holder.articleTitleText.setText(m_article.getTitle());
		holder.articleTimeText.setText(m_article.getAndroid_date());
	
		// The download runs through execute on the article's full-text image URL, so the picture
		// can appear after init has returned; the size below is set either way.
		new LoadImageFromUrl("jpg",holder.articleImage,holder.articleBitmap).execute(
			       		m_article.getImageFullText()
			    );
		
		// The image box is 10 px narrower than the screen, and its height is three quarters of
		// that width minus 10, with integer division. A 720 px screen gives width 710 and height
		// 710*3/4 = 532, minus 10 = 522.
		int width = GlobalVariable.getInstance().getScreenWidth() - 10;
		int height = (width * 3 ) / 4 - 10;
		// The layout parameters are changed in place, before the view's first layout pass, so the
		// new size is used when the view is laid out.
		holder.articleImage.getLayoutParams().height = height;
		holder.articleImage.getLayoutParams().width = width;
		// FIT_CENTER keeps the picture's aspect ratio inside the fixed 4:3 box.
		holder.articleImage.setScaleType (ImageView.ScaleType.FIT_CENTER);
		
		holder.articleUrl = m_article.getWeburl();
		
		String html = m_article.getFulltext();
		// Only the full text is shown in the WebView.
		holder.articleDetailText.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
		
		// The same attachment and host checks as in onActivityCreated guard the call that ends the
		// loading state.
		if(getActivity() != null){
			if(getActivity() instanceof NewsActivity){
				NewsActivity newsActivity = (NewsActivity) getActivity();
				newsActivity.finishLoadingContent();
			}
		}
	}
}

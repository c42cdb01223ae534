/*
 * Shows one banner image and turns a tap on it into a browser launch. onCreateView inflates the
 * banner layout, stores its widgets in a ViewHolder tag and installs a click listener.
 * onActivityCreated then reads that tag back and starts an image download into the banner
 * ImageView, so it depends on onCreateView having run first. Both steps read the fragment
 * arguments: "imageView" holds the image URL, and "bannerType" picks which link a tap opens,
 * combined with the app name kept in the GlobalVariable singleton.
 */
package com.garlelor.andronewsapp.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.garlelor.andronewsapp.R;
import com.garlelor.andronewsapp.controller.LoadImageFromUrl;
import com.garlelor.andronewsapp.struct.GlobalVariable;

public class BannerImageItemFragment extends Fragment {

	public static final String TAG = BannerImageItemFragment.class.getCanonicalName();
	/**
	 * Kept across onCreateView calls so the old view can be detached from its parent. It also
	 * carries the ViewHolder as its tag for onActivityCreated.
	 */
	private View mBannerItemView = null;
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Detach the previously inflated view from its old parent before inflating a new one
		if (mBannerItemView != null) {  
			ViewGroup parent = (ViewGroup) mBannerItemView.getParent();
	        if (parent != null) {
	              parent.removeView(mBannerItemView);
	        }
		}
		
		try {
			// attachToRoot is false because the fragment manager adds the returned view to
			// container itself, and a view that already had that parent would make that add fail.
			mBannerItemView = inflater.inflate(R.layout.new_banner_item, container, false);	
	    }
	    catch (InflateException ie) {
	    	Log.e(TAG, ie.getMessage());
	    }
		
		// FINDING THE WIDGETS
		ViewHolder viewHolder = new ViewHolder();
		viewHolder.bannerRelativeLayout = (RelativeLayout) mBannerItemView.findViewById(R.id.bannerImageItemLayout);
		viewHolder.bannerImageView = (ImageView) mBannerItemView.findViewById(R.id.bannerImageItem);
		// The tag is how onActivityCreated reaches the image view without another findViewById.
		mBannerItemView.setTag(viewHolder);
		
		mBannerItemView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// The link is chosen in two steps: bannerType selects the kind of page, then the
				// app name selects one of five fixed URLs. Both matches are exact and
				// case-sensitive, so a missing key, an unknown bannerType or an app name outside
				// the five listed leaves the tap without effect.
				if (getArguments().containsKey("bannerType"))
				{
					if (getArguments().getString("bannerType").contentEquals("OFFICIALWEB"))
					{
						// Each branch builds an ACTION_VIEW intent for an http URI, so the system
						// opens the page in an app that handles web URIs.
						if (GlobalVariable.getInstance().getAppName().compareTo("BPF-NEWS")==0) {
			                Uri uri = Uri.parse("http://www.broker-a.example/");
			                startActivity( new Intent( Intent.ACTION_VIEW, uri ) );
			            }
						else if (GlobalVariable.getInstance().getAppName().compareTo("EWF-PRO")==0) {
							Uri uri = Uri.parse("http://www.broker-b.example/");
							startActivity( new Intent( Intent.ACTION_VIEW, uri ) );
						}
						else if (GlobalVariable.getInstance().getAppName().compareTo("KP-PRESS")==0) {
							Uri uri = Uri.parse("http://www.broker-c.example");
							startActivity( new Intent( Intent.ACTION_VIEW, uri ) );
						}
						else if (GlobalVariable.getInstance().getAppName().compareTo("RFB-NEWS")==0) {
							Uri uri = Uri.parse("http://www.broker-d.example/");
							startActivity( new Intent( Intent.ACTION_VIEW, uri ) );
						}
						else if (GlobalVariable.getInstance().getAppName().compareTo("SG-INSIGHT")==0) {
							Uri uri = Uri.parse("http://www.broker-e.example/");
							startActivity( new Intent( Intent.ACTION_VIEW, uri ) );
						}
					}
					else if (getArguments().getString("bannerType").contentEquals("DEMOACCOUNT"))
					{
						// The DEMOACCOUNT banner maps the same five app names to their own login
						// page URLs.
						if (GlobalVariable.getInstance().getAppName().compareTo("BPF-NEWS")==0) {
			                Uri uri = Uri.parse("http://demo.broker-a.example/login.php");
			                startActivity( new Intent( Intent.ACTION_VIEW, uri ) );
						}
						else if (GlobalVariable.getInstance().getAppName().compareTo("EWF-PRO")==0) {
							Uri uri = Uri.parse("http://demo.broker-b.example/login.php");
							startActivity( new Intent( Intent.ACTION_VIEW, uri ) );
						}
						else if (GlobalVariable.getInstance().getAppName().compareTo("KP-PRESS")==0) {
							Uri uri = Uri.parse("http://demo.broker-c.example/login.php");
							startActivity( new Intent( Intent.ACTION_VIEW, uri ) );
						}
						else if (GlobalVariable.getInstance().getAppName().compareTo("RFB-NEWS")==0) {
							Uri uri = Uri.parse("http://demo.broker-d.example/login.php");
							startActivity( new Intent( Intent.ACTION_VIEW, uri ) );
						}
						else if (GlobalVariable.getInstance().getAppName().compareTo("SG-INSIGHT")==0) {
							Uri uri = Uri.parse("http://demo.broker-e.example/login.php");
							startActivity( new Intent( Intent.ACTION_VIEW, uri ) );
						}
					}
					else if (getArguments().getString("bannerType").contentEquals("REALACCOUNT"))
					{
						// REALACCOUNT follows the same pattern with a third set of login URLs.
						if (GlobalVariable.getInstance().getAppName().compareTo("BPF-NEWS")==0) {
			                Uri uri = Uri.parse("http://etrade.broker-a.example/login.php");
			                startActivity( new Intent( Intent.ACTION_VIEW, uri ) );
						}
						else if (GlobalVariable.getInstance().getAppName().compareTo("EWF-PRO")==0) {
							Uri uri = Uri.parse("http://etrade.broker-b.example/login.php");
							startActivity( new Intent( Intent.ACTION_VIEW, uri ) );
						}
						else if (GlobalVariable.getInstance().getAppName().compareTo("KP-PRESS")==0) {
							Uri uri = Uri.parse("http://etrade.broker-c.example/login.php");
							startActivity( new Intent( Intent.ACTION_VIEW, uri ) );
						}
						else if (GlobalVariable.getInstance().getAppName().compareTo("RFB-NEWS")==0) {
							Uri uri = Uri.parse("http://etrade.broker-d.example/login.php");
							startActivity( new Intent( Intent.ACTION_VIEW, uri ) );
						}
						else if (GlobalVariable.getInstance().getAppName().compareTo("SG-INSIGHT")==0) {
							Uri uri = Uri.parse("http://etrade.broker-e.example/login.php");
							startActivity( new Intent( Intent.ACTION_VIEW, uri ) );
						}
					}
				}
				
			}
		});
		
		return mBannerItemView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
		// Reads back the ViewHolder that onCreateView tagged onto the view.
		ViewHolder viewHolder = (ViewHolder) mBannerItemView.getTag();
		
		if (getArguments().containsKey("imageView"))
		{
			// The file extension at the end of the URL picks the format passed to
			// LoadImageFromUrl. The check is case-sensitive, so an address ending in ".JPG", or
			// one with a query string after the extension, matches no branch and no image is
			// loaded.
			if (getArguments().getString("imageView").endsWith(".jpg"))
			{
				LoadImageFromUrl loadImg = new LoadImageFromUrl("jpg", viewHolder.bannerImageView, null);
				loadImg.execute(getArguments().getString("imageView"));
			}
			else if (getArguments().getString("imageView").endsWith(".png"))
			{
				LoadImageFromUrl loadImg = new LoadImageFromUrl("png", viewHolder.bannerImageView, null);
				loadImg.execute(getArguments().getString("imageView"));
			}
			else if (getArguments().getString("imageView").endsWith(".gif"))
			{
				LoadImageFromUrl loadImg = new LoadImageFromUrl("gif", viewHolder.bannerImageView, null);
				loadImg.execute(getArguments().getString("imageView"));
			}
		}
		
	}
	
	// THE VIEW HOLDER CACHES THE WIDGETS
	private static class ViewHolder {
		RelativeLayout bannerRelativeLayout;
		ImageView bannerImageView;
	}
	
}

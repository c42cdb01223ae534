/*
 * Fills a list with one row per social login provider, each showing a capitalized provider name,
 * its icon and a sign-in label. Tapping the name, or the label while it reads "Sign In", stores
 * the row position in ShareAuthFragment.pos. For some providers it then registers a fixed callback
 * URL, and finally it asks the shared SocialAuthAdapter to authorize that provider. Tapping the
 * label while it reads "Sign Out" asks the same adapter to sign out and restores "Sign In" if that
 * succeeds.
 */
package com.garlelor.andronewsapp.controller;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garlelor.andronewsapp.R;
import com.garlelor.andronewsapp.fragment.ShareAuthFragment;

import java.util.Locale;

import org.brickred.socialauth.android.SocialAuthAdapter;
import org.brickred.socialauth.android.SocialAuthAdapter.Provider;

public class CustomAdapter extends BaseAdapter {

	SocialAuthAdapter adapter;
	/**
	 * The row position indexes this array and images together, and getCount takes this array's
	 * length, so both arrays must keep their 13 entries in the same order.
	 */
	private final SocialAuthAdapter.Provider providers[] = {
			SocialAuthAdapter.Provider.FACEBOOK,
			SocialAuthAdapter.Provider.TWITTER,
			SocialAuthAdapter.Provider.LINKEDIN,
			SocialAuthAdapter.Provider.MYSPACE,
			SocialAuthAdapter.Provider.YAHOO, SocialAuthAdapter.Provider.GOOGLE,
			SocialAuthAdapter.Provider.SALESFORCE,
			SocialAuthAdapter.Provider.FOURSQUARE,
			SocialAuthAdapter.Provider.GOOGLEPLUS,
			SocialAuthAdapter.Provider.YAMMER,
			SocialAuthAdapter.Provider.RUNKEEPER,
			SocialAuthAdapter.Provider.FLICKR,
			SocialAuthAdapter.Provider.INSTAGRAM, };
	private final int images[] = { R.drawable.facebook, R.drawable.twitter,
			R.drawable.linkedin, R.drawable.myspace, R.drawable.yahoo,
			R.drawable.google, R.drawable.salesforce, R.drawable.foursquare,
			R.drawable.googleplus, R.drawable.yammer, R.drawable.runkeeper,
			R.drawable.flickr, R.drawable.instagram };

	private Bitmap mIcon;
	private final LayoutInflater mInflater;
	private final Context ctx;

	public CustomAdapter(Context context, SocialAuthAdapter mAdapter) {
		ctx = context;
		mInflater = LayoutInflater.from(ctx);
		adapter = mAdapter;
	}

	@Override
	public int getCount() {
		return providers.length;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			// Inflated without a parent, so layout parameters declared on the layout's root
			// element are not applied.
			convertView = mInflater.inflate(R.layout.providers_list, null);
			holder = new ViewHolder();
			holder.text = (TextView) convertView
					.findViewById(R.id.providerText);
			holder.icon = (ImageView) convertView.findViewById(R.id.provider);
			holder.signText = (TextView) convertView.findViewById(R.id.signstatus);
			// The holder kept in the tag lets a recycled row skip the three findViewById lookups.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// The icon is decoded from resources on every bind, even when a recycled row is bound to
		// the same position again.
		mIcon = BitmapFactory.decodeResource(ctx.getResources(), images[position]);
		String textCase=providers[position].toString();
		// Upper-cases only the first character, with a fixed locale, and keeps the rest as it is,
		// so a value such as "facebook" becomes "Facebook"; an empty toString result would make
		// charAt(0) throw.
		textCase=String.valueOf(textCase.charAt(0)).toUpperCase(Locale.ENGLISH)+ textCase.substring(1,textCase.length());
		holder.text.setText(textCase);
		holder.icon.setImageBitmap(mIcon);

		holder.text.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Static field shared with ShareAuthFragment; it is set before authorize so that
				// code reading it afterwards can tell which row started the login.
				ShareAuthFragment.pos = position;
				// A callback is registered only for the providers matched below, and always before
				// authorize is called; every other provider goes straight to authorize.
				if (providers[position].equals(Provider.GOOGLE)) {
					adapter.addCallBack(Provider.GOOGLE,
							"http://socialauth.in/socialauthdemo");
				} else if (providers[position].equals(Provider.FOURSQUARE)) {
					adapter.addCallBack(Provider.FOURSQUARE,
							"http://socialauth.in/socialauthdemo/socialAuthSuccessAction.do");
				} else if (providers[position].equals(Provider.SALESFORCE)) {
					adapter.addCallBack(Provider.SALESFORCE,
							"https://socialauth.in:8443/socialauthdemo/socialAuthSuccessAction.do");
				}

				else if (providers[position].equals(Provider.YAMMER)) {
					adapter.addCallBack(Provider.YAMMER,
							"http://socialauth.in/socialauthdemo/socialAuthSuccessAction.do");
				}
				
				else if (providers[position].equals(Provider.FLICKR)) {
					adapter.addCallBack(Provider.FLICKR,
							"http://socialauth.in/socialauthdemo/socialAuthSuccessAction.do");
				}
				
				else if (providers[position].equals(Provider.INSTAGRAM)){
					adapter.addCallBack(Provider.INSTAGRAM, "http://opensource.brickred.com/socialauthdemo/socialAuthSuccessAction.do");
				}
				
				adapter.authorize(ctx, providers[position]);
			}
		});
		
		// Every bind resets the label to "Sign In", so a recycled row does not keep the label it
		// showed for another provider.
		holder.signText.setText("Sign In");
		holder.signText.setTag(1);
		holder.signText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The label text is the only state checked here, and the match ignores case.
				String text=(String)((TextView)v).getText();
				if(text.equalsIgnoreCase("sign in")) {
					
					ShareAuthFragment.pos = position;
					// Same registration as the name click, but only Google, Foursquare, Salesforce
					// and Yammer are matched here.
					if (providers[position].equals(Provider.GOOGLE)) {
						adapter.addCallBack(Provider.GOOGLE,
								"http://socialauth.in/socialauthdemo");
					} else if (providers[position].equals(Provider.FOURSQUARE)) {
						adapter.addCallBack(Provider.FOURSQUARE,
								"http://socialauth.in/socialauthdemo/socialAuthSuccessAction.do");
					} else if (providers[position].equals(Provider.SALESFORCE)) {
						adapter.addCallBack(Provider.SALESFORCE,
								"https://socialauth.in:8443/socialauthdemo/socialAuthSuccessAction.do");
					}

					else if (providers[position].equals(Provider.YAMMER)) {
						adapter.addCallBack(Provider.YAMMER,
								"http://socialauth.in/socialauthdemo/socialAuthSuccessAction.do");
					}
					
					adapter.authorize(ctx, providers[position]);
					
				}else if(text.equalsIgnoreCase("sign out")){
					// signOut receives the provider's toString form; on false the label stays as
					// it is and the result is only logged.
					boolean status=adapter.signOut(ctx, providers[position].toString());
					Log.d("status",String.valueOf(status));
					if(status)
						((TextView)v).setText("Sign In");
				}
			}
		});
		return convertView;
	}

	class ViewHolder {
		TextView text;
		ImageView icon;
		TextView signText;
	}
}

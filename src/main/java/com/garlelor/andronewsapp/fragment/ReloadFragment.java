/*
 * Shows a reload screen whose button pops the back stack when it holds more than one entry,
 * returning to the earlier screen. onCreateView inflates the layout, captures the host
 * NewsActivity and wires the button; onActivityCreated adds nothing.
 */
package com.garlelor.andronewsapp.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.garlelor.andronewsapp.NewsActivity;
import com.garlelor.andronewsapp.R;

public class ReloadFragment extends Fragment {
	
	public static final String TAG = ReloadFragment.class.getCanonicalName();
	/**
	 * The view this instance inflated last, which may still have a parent; it is detached before
	 * a new view is inflated.
	 */
	private View reloadFragmentView = null;
	/**
	 * Set only when the host is a NewsActivity; the click handler dereferences it.
	 */
	private NewsActivity newsActivity = null;
	private Button reloadButton;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		if(reloadFragmentView != null){
			ViewGroup parent = (ViewGroup) reloadFragmentView.getParent();
			if(parent != null){
				parent.removeView(reloadFragmentView);
			}
		}
		
		try{
			reloadFragmentView = inflater.inflate(R.layout.reload_layout, container, false);
		}catch(InflateException ie){
			Log.e(TAG, ie.getMessage());
		}
		
		// Captured here so the button's click handler can reach the fragment manager.
		if(getActivity() instanceof NewsActivity){
			newsActivity = (NewsActivity)getActivity();
		}
		
		reloadButton = (Button)reloadFragmentView.findViewById(R.id.reloadButton);
		reloadButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// With one back-stack entry or none, the click does nothing.
				if(newsActivity.getSupportFragmentManager().getBackStackEntryCount() > 1){
					Log.i(TAG, "popping backstack");
					newsActivity.getSupportFragmentManager().popBackStack();
				} 
			}
		});
		
		return reloadFragmentView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
	}

	
	
}

package com.garlelor.andronewsapp.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.garlelor.andronewsapp.R;

import java.util.ArrayList;

/**
 * The lint check is suppressed because of the constructor that takes an argument; it also keeps
 * the image id in the arguments, which a fragment the system recreates with the no-arg
 * constructor reads back.
 */
@SuppressLint("ValidFragment")
public class HelpImageFragment extends Fragment {
	
	public static final String TAG = HelpImageFragment.class.getCanonicalName();
	private int mImageId = 0;
	/**
	 * Each instance keeps its own view, which is detached from its old parent before a new one is
	 * inflated.
	 */
	private View helpImageView = null;
	
	private ArrayList<HelpListener> m_helpListener = new ArrayList<HelpListener>();
	
	public HelpImageFragment(int imageId) {
		super();
		mImageId = imageId;
		Bundle args = new Bundle();
		args.putInt("imageId", imageId);
		setArguments(args);
	}

	public HelpImageFragment() {
	}
	
	/**
	 * Listeners are kept in a plain list, so adding the same one twice stores it twice, and remove
	 * drops only one copy.
	 */
	public void addHelpListener(HelpListener listener) {
		m_helpListener.add(listener);
	}
	
	public void removeHelpListener(HelpListener listener) {
		m_helpListener.remove(listener);
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Detach the previously inflated view from its old parent before inflating a new one
		if (helpImageView != null) {  
			ViewGroup parent = (ViewGroup) helpImageView.getParent();
	        if (parent != null) {
	              parent.removeView(helpImageView);
	        }
		}
		
		try {
			helpImageView = inflater.inflate(R.layout.help_imageview, container, false);	
		} 
		catch (InflateException ie) {
	    	Log.e(TAG, ie.getMessage());
	    }
		
		// FINDING THE WIDGETS
		ViewHolder viewHolder = new ViewHolder();
		viewHolder.mImageView = (ImageView) helpImageView.findViewById(R.id.helpImageView);
		mImageId = getArguments().getInt("imageId");
		viewHolder.mImageView.setImageResource(mImageId);
		helpImageView.setTag(viewHolder);
		
		return helpImageView;
	}
	
	// THE VIEW HOLDER CACHES THE WIDGETS
	private static class ViewHolder {
		public ImageView mImageView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
	}
	
	public interface HelpListener {
		void onPreviousButtonClicked();
		void onNextButtonClicked();
	}
}

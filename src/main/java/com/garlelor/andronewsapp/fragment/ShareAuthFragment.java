/*
 * Builds a ListView in code whose rows come from CustomAdapter, together with a SocialAuthAdapter
 * whose completion callback relabels one row. The row is chosen by the static pos, which every
 * instance shares.
 */
package com.garlelor.andronewsapp.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.garlelor.andronewsapp.R;
import com.garlelor.andronewsapp.controller.CustomAdapter;

import org.brickred.socialauth.android.DialogListener;
import org.brickred.socialauth.android.SocialAuthAdapter;

/**
 * The social accounts screen: the sign-in providers listed by CustomAdapter. pos is the row whose
 * sign-in was started; a completed sign-in turns that row's label to "Sign Out".
 */
public class ShareAuthFragment extends Fragment {

    public static final String TAG = ShareAuthFragment.class.getCanonicalName();

    public static int pos = 0;

    private ListView mProviderListView = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mProviderListView = new ListView(getActivity());
        SocialAuthAdapter socialAuthAdapter = new SocialAuthAdapter(new DialogListener() {
            @Override
            public void onComplete(Bundle values) {
                // getChildAt counts only the rows on screen, so the adapter position is shifted by
                // the first visible one; for example, pos 5 with row 3 at the top gives child 2.
                // If that row is off screen, row is null and no label changes.
                View row = mProviderListView.getChildAt(pos - mProviderListView.getFirstVisiblePosition());
                if (row != null) {
                    ((TextView) row.findViewById(R.id.signstatus)).setText("Sign Out");
                }
            }
        });
        mProviderListView.setAdapter(new CustomAdapter(getActivity(), socialAuthAdapter));
        return mProviderListView;
    }
}

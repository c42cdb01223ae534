/*
 * Left drawer holding the app menu and a frame that swaps between the category list and the
 * channel list. A menu click asks NewsActivity to replace its content with the chosen screen. The
 * category and channel fragments are shared singletons, so this fragment registers listeners on
 * them in onActivityCreated and removes the same listener objects in onDestroy. Picking a category
 * shows the channel list, and the channels' back action shows the categories again. setUp must be
 * called with the container id and the DrawerLayout before openDrawer or closeDrawer do anything.
 */
package com.garlelor.andronewsapp.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.garlelor.andronewsapp.NewsActivity;
import com.garlelor.andronewsapp.R;
import com.garlelor.andronewsapp.struct.CategoryStruct;

import java.util.ArrayList;

/**
 * The left drawer: the app's menu.
 */
public class LeftNavigationDrawerFragment extends Fragment {

    public static final String TAG = LeftNavigationDrawerFragment.class.getName();

    /**
     * The drawer's own view inside the DrawerLayout; both fields stay null until setUp runs, and
     * the open and close methods check for that.
     */
    private View mFragmentContainerView;
    private DrawerLayout mDrawerLayout;

    /**
     * Kept in fields so onDestroy can remove exactly the listeners this fragment added to the
     * shared singletons.
     */
    private NewCategoryFragment.NewsCategoriesListener mCategoriesListener = null;
    private NewChannelFragment.NewsChannelListener mChannelListener = null;

    /** The menu entries: each opens its screen in the content frame. */
    private final View.OnClickListener mMenuListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.leftMenuSearchButton:
                    // The search term is read from the text field at the moment of the tap, not
                    // when the menu was built.
                    String term = ((EditText) getView().findViewById(R.id.leftMenuSearchText)).getText().toString();
                    switchContent(new NewsSearchFragment(term), NewsSearchFragment.TAG);
                    break;
                case R.id.leftMenuHeadlineList:
                    switchContent(new NewHeadlineListFragment(), NewHeadlineListFragment.TAG);
                    break;
                case R.id.leftMenuPopular:
                    switchContent(new NewPopularListFragment(), NewPopularListFragment.TAG);
                    break;
                case R.id.leftMenuMarketFact:
                    switchContent(new NewMarketFactFragment(), NewMarketFactFragment.TAG);
                    break;
                case R.id.leftMenuGlobalResearch:
                    switchContent(new GlobalResearchFragment(), GlobalResearchFragment.TAG);
                    break;
                case R.id.leftMenuSettings:
                    switchContent(new SettingsPageFragment(), SettingsPageFragment.TAG);
                    break;
                case R.id.leftMenuHelp:
                    switchContent(new HelpPageFragment(), HelpPageFragment.TAG);
                    break;
                case R.id.leftMenuSocialAccounts:
                    switchContent(new ShareAuthFragment(), ShareAuthFragment.TAG);
                    break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_left_navigation_drawer, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        for (int id : new int[]{R.id.leftMenuSearchButton, R.id.leftMenuHeadlineList, R.id.leftMenuPopular,
                R.id.leftMenuMarketFact, R.id.leftMenuGlobalResearch, R.id.leftMenuSettings, R.id.leftMenuHelp,
                R.id.leftMenuSocialAccounts}) {
            // Every menu entry shares the one listener, which tells them apart by view id; an id
            // with no case does nothing.
            getView().findViewById(id).setOnClickListener(mMenuListener);
        }

        // Picking a category shows its channels; the channels' back button shows the categories.
        mCategoriesListener = new NewCategoryFragment.NewsCategoriesListener() {
            @Override
            public void onCategoriesSelected(String parent_id) {
                // Posted through runOnUiThread, so the child transaction runs on the UI thread
                // whichever thread reports the pick.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showChannels(true);
                    }
                });
            }

            // Updates to the category list need no action here; only a pick changes what the
            // drawer shows.
            @Override
            public void onCategoriesListUpdate(ArrayList<CategoryStruct> categoriesList) {
            }
        };
        NewCategoryFragment.getInstance().addNewsCategoriesListener(mCategoriesListener);
        mChannelListener = new NewChannelFragment.NewsChannelListener() {
            @Override
            public void onBackToCategoriesSelected() {
                // Called directly, without a hop to the UI thread.
                showChannels(false);
            }
        };
        NewChannelFragment.getInstance().addNewsChannelListener(mChannelListener);

        // Both lists are added, so the channel list is created and listening before the first
        // category is picked; only one of them shows at a time.
        getChildFragmentManager().beginTransaction()
                .add(R.id.leftMenuCategoriesFrame, NewChannelFragment.getInstance())
                .add(R.id.leftMenuCategoriesFrame, NewCategoryFragment.getInstance())
                .hide(NewChannelFragment.getInstance())
                .commit();
    }

    @Override
    public void onDestroy() {
        // Removal matters because the singletons outlive this fragment; without it they would keep
        // notifying, and holding on to, a destroyed drawer.
        NewCategoryFragment.getInstance().removeNewsCategoriesListener(mCategoriesListener);
        NewChannelFragment.getInstance().removeNewsChannelListener(mChannelListener);
        super.onDestroy();
    }

    private void switchContent(Fragment fragment, String tag) {
        ((NewsActivity) getActivity()).switchContent(fragment, tag, false);
    }

    private void showChannels(boolean channels) {
        // Each call commits a new child transaction; hide and show keep both fragments and their
        // state, where a replace would discard them.
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        if (channels) {
            transaction.hide(NewCategoryFragment.getInstance()).show(NewChannelFragment.getInstance());
        } else {
            transaction.hide(NewChannelFragment.getInstance()).show(NewCategoryFragment.getInstance());
        }
        transaction.commit();
    }

    public void openDrawer() {
        if (mDrawerLayout != null && mFragmentContainerView != null) {
            mDrawerLayout.openDrawer(mFragmentContainerView);
        }
    }

    public void closeDrawer() {
        if (mDrawerLayout != null && mFragmentContainerView != null) {
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        }
    }

    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        // fragmentId is looked up among the activity's views, so the activity's layout must
        // already be set when this is called.
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;
    }
}

/*
 * Shows the child categories of a chosen parent category in a list, and opens the news for the row
 * the user taps. One shared instance comes from getInstance. After its view is built,
 * onActivityCreated opens the Categories database, makes the back button notify every registered
 * NewsChannelListener, and calls init to listen to NewCategoryFragment. When that fragment reports
 * a parent id, the id goes into mParentId and refreshList runs on the UI thread to query the
 * children and bind them through a cursor adapter. A tap sends an analytics screen name picked by
 * the row's title, stores the row's derived ids in GlobalVariable and asks NewsActivity to show a
 * NewsCategoriesFragment for them.
 */
package com.garlelor.andronewsapp.fragment;

import android.database.Cursor;
import android.database.SQLException;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.garlelor.andronewsapp.NewsActivity;
import com.garlelor.andronewsapp.R;
import com.garlelor.andronewsapp.database.Categories;
import com.garlelor.andronewsapp.model.CommonUtilities;
import com.garlelor.andronewsapp.struct.CategoryStruct;
import com.garlelor.andronewsapp.struct.GlobalVariable;

import java.util.ArrayList;

public class NewChannelFragment extends Fragment{

	/**
	 * Log tag built from the class's canonical name.
	 */
	private static final String TAG = NewChannelFragment.class.getCanonicalName();

    /**
     * Created on the first getInstance call and reused after that, so fields such as channelView,
     * the listener list and the database helper outlive each view the framework rebuilds.
     */
    private static NewChannelFragment mInstance = null;
    private View channelView = null;
    private ListView myChannelListView = null;
    private Categories m_categoriesDB = null;
    private SimpleCursorAdapter m_cursorAdapter = null;
    /**
     * Parent category whose children refreshList queries; it stays "0" until a category selection
     * or setmParentId changes it.
     */
    private String mParentId = "0";
    /**
     * Back-button listeners, notified in the order they were added; one added twice is notified
     * twice, and remove takes off only the first match.
     */
    private ArrayList<NewsChannelListener> m_newsChannelListener = new ArrayList<NewChannelFragment.NewsChannelListener>();
    /**
     * Kept so init can unregister the listener from its previous run before adding a new one.
     */
    private NewCategoryFragment.NewsCategoriesListener m_categoriesListener = null;

    /**
     * Implemented by whatever must react when the user leaves the channel list to go back to the
     * category list.
     */
    public interface NewsChannelListener{
        public void onBackToCategoriesSelected();
    }

    public static NewChannelFragment getInstance(){
        if(mInstance == null){
            mInstance = new NewChannelFragment();

        }
        return mInstance;
    }

    public String getmParentId() {
        return mParentId;
    }

    /**
     * Only stores the id; the list shows the new parent's children only after the next
     * refreshList.
     */
    public void setmParentId(String mParentId) {
        this.mParentId = mParentId;
    }

    public void addNewsChannelListener(NewsChannelListener listener){
        m_newsChannelListener.add(listener);
    }

    public void removeNewsChannelListener(NewsChannelListener listener){
        m_newsChannelListener.remove(listener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        /**
         * The last two arguments ensure LayoutParams are inflated
         * properly.
         */
        if(channelView != null){
            // Because the instance is reused, the view from an earlier onCreateView may still sit
            // in an old parent, so it is detached before a new view replaces it.
            ViewGroup parent = (ViewGroup) channelView.getParent();
            if(parent != null){
                parent.removeView(channelView);
            }
        }
        try{
            channelView = inflater.inflate(
                    R.layout.new_left_menu_channel, container, false);
        }catch (InflateException ie){
            // If inflation fails, the error is logged and channelView keeps its earlier value,
            // which is what gets returned.
            Log.e(TAG, ie.getMessage());
        }
        return channelView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The database helper is made once, from the application context, and kept for later
        // re-creations.
        if(m_categoriesDB == null){
            m_categoriesDB = new Categories(getActivity().getApplicationContext());
        }

        // Looks up the button in channelView, so onCreateView must have produced a view first.
        final Button backButton = (Button)channelView.findViewById(R.id.newLeftMenuChannelBack);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for(NewsChannelListener listener : m_newsChannelListener){
                    listener.onBackToCategoriesSelected();
                }
            }
        });
        init();
    }

    private void init(){
        // Runs on every onActivityCreated; the listener of the previous run is taken off first, so
        // the category fragment keeps one listener of this fragment.
        NewCategoryFragment.getInstance().removeNewsCategoriesListener(m_categoriesListener);
        NewCategoryFragment.getInstance().addNewsCategoriesListener(m_categoriesListener = new NewCategoryFragment.NewsCategoriesListener() {
            @Override
            public void onCategoriesSelected(String parent_id) {
                mParentId = parent_id;
                // The callback may arrive off the UI thread, and list views may only be touched on
                // the UI thread. getActivity() is null while detached, and then nothing is done.
                if (getActivity() == null)
                    return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshList();
                    }
                });
            }

            @Override
            public void onCategoriesListUpdate(ArrayList<CategoryStruct> categoriesList) {

            }
        });
    }

    public void refreshList(){
        try {
            // The database is opened before the child query, and the resulting cursor feeds the
            // adapter built below.
            m_categoriesDB.openCursor();
            Cursor cursor = m_categoriesDB.getCursorChildCategories(mParentId);
            // Each row's "title" column goes into the leftMenuItemTitle text view of a
            // left_menu_item_list row; CursorAdapter also needs an "_id" column, which the click
            // handler reads too.
            String[] from = new String[] { "title" };
            int[] to = new int[] { R.id.leftMenuItemTitle };

            myChannelListView = (ListView)getView().findViewById(R.id.newLeftMenuChannelList);
            // FLAG_REGISTER_CONTENT_OBSERVER makes the adapter observe the cursor, so content
            // changes reach the list.
            m_cursorAdapter = new SimpleCursorAdapter(
                    getActivity().getApplicationContext(),
                    R.layout.left_menu_item_list,
                    cursor, from, to, SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
            myChannelListView.setAdapter(m_cursorAdapter);
            // Each refresh sets a new adapter and click listener in place of the previous ones.
            myChannelListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    // A list position is also the cursor row, because the adapter maps rows to
                    // cursor positions one to one.
                    Cursor c = m_cursorAdapter.getCursor();
                    c.moveToPosition(position);

                    Categories db = new Categories(getActivity().getApplicationContext());
                    // The row's _id and "-" are passed in to get the row's derived category ids as
                    // one string; that string becomes both the global current category id and the
                    // argument of the new NewsCategoriesFragment.
                    String childIds = db.getStringAllCategoriesIDDerived(c.getString(c.getColumnIndex("_id")), "-");
                    // Titles are matched exactly and with case, except MISCELLANEOUS, which is
                    // upper-cased first; the first match sends its screen name, and a title with
                    // no match sends nothing, but navigation below happens either way.
                    if(c.getString(c.getColumnIndex("title")).contentEquals("ASIA")) {
                        CommonUtilities.getInstance().sendAnalyticsTrackerScreen(getString(R.string.categoriesScreen_MARKETUPDATE));
                    }
                    else if(c.getString(c.getColumnIndex("title")).contentEquals("UNITED STATES")) {
                        CommonUtilities.getInstance().sendAnalyticsTrackerScreen(getString(R.string.categoriesScreen_ECONOMY));
                    }
                    else if(c.getString(c.getColumnIndex("title")).contentEquals("EUROPE")) {
                        CommonUtilities.getInstance().sendAnalyticsTrackerScreen(getString(R.string.categoriesScreen_FISCALMONETARY));
                    }
                    else if(c.getString(c.getColumnIndex("title")).contentEquals("GLOBAL ECONOMY")) {
                        CommonUtilities.getInstance().sendAnalyticsTrackerScreen(getString(R.string.categoriesScreen_GLOBAL));
                    }
                    else if(c.getString(c.getColumnIndex("title")).contentEquals("FISCAL")) {
                        CommonUtilities.getInstance().sendAnalyticsTrackerScreen(getString(R.string.categoriesScreen_GOLDCORNER));
                    }
                    else if(c.getString(c.getColumnIndex("title")).contentEquals("MONETARY")) {
                        CommonUtilities.getInstance().sendAnalyticsTrackerScreen(getString(R.string.categoriesScreen_COMMODITY));
                    }
                    else if(c.getString(c.getColumnIndex("title")).contentEquals("POLITICS")) {
                        CommonUtilities.getInstance().sendAnalyticsTrackerScreen(getString(R.string.categoriesScreen_MARKETUPDATE));
                    }
                    else if(c.getString(c.getColumnIndex("title")).contentEquals("SECURITY")) {
                        CommonUtilities.getInstance().sendAnalyticsTrackerScreen(getString(R.string.categoriesScreen_ECONOMY));
                    }
                    else if(c.getString(c.getColumnIndex("title")).contentEquals("CULTURE")) {
                        CommonUtilities.getInstance().sendAnalyticsTrackerScreen(getString(R.string.categoriesScreen_FISCALMONETARY));
                    }
                    else if(c.getString(c.getColumnIndex("title")).toUpperCase().contentEquals("MISCELLANEOUS")) {
                        CommonUtilities.getInstance().sendAnalyticsTrackerScreen(getString(R.string.categoriesScreen_GLOBAL));
                    }
                    else if(c.getString(c.getColumnIndex("title")).contentEquals("PRECIOUS METALS")) {
                        CommonUtilities.getInstance().sendAnalyticsTrackerScreen(getString(R.string.categoriesScreen_GOLDCORNER));
                    }
                    else if(c.getString(c.getColumnIndex("title")).contentEquals("ENERGY")) {
                        CommonUtilities.getInstance().sendAnalyticsTrackerScreen(getString(R.string.categoriesScreen_COMMODITY));
                    }

                    // Stored globally before the switch, so the current categories are set by the
                    // time the new fragment is shown.
                    GlobalVariable.getInstance().setCurrentCategoriesId(childIds);
                    Fragment newContent = new NewsCategoriesFragment(
                            childIds
                    );
                    switchFragment(newContent, NewsCategoriesFragment.TAG);
                }
            });
        }catch (SQLException se){
            // Query, view lookup and adapter failures end up here or below; they are logged and
            // the list keeps whatever it showed before.
            Log.e(getClass().getName(), se.getMessage());
        }
        catch(Exception e){
            Log.e(getClass().getName(), e.getMessage());
        }
    }

    /**
     * Does nothing while detached or when the host is not a NewsActivity; otherwise it hands the
     * fragment and tag to switchContent with false.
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

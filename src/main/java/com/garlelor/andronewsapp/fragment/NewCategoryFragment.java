/*
 * Shows the categories whose parent is the root id in a ListView backed by a cursor on the
 * Categories store, and starts a CategoriesFetch once its activity is created. When the fetch
 * reports new data, the listeners receive the raw list, and the view is rebuilt from the database
 * on the UI thread. A tap reads the row's _id from the cursor and passes it to every listener.
 * Because getInstance hands out one shared object, the fragments that listen add and remove
 * themselves.
 */
package com.garlelor.andronewsapp.fragment;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.garlelor.andronewsapp.R;
import com.garlelor.andronewsapp.database.Categories;
import com.garlelor.andronewsapp.struct.CategoryStruct;
import com.garlelor.andronewsapp.sync.CategoriesFetch;

import java.util.ArrayList;

/**
 * Left-menu list of the top-level categories. It fetches the category tree into Categories,
 * tells its listeners when the tree is updated, and when a category is picked tells them its id.
 * Only one instance is ever handed out, like NewChannelFragment.
 */
public class NewCategoryFragment extends Fragment {

    public static final String TAG = NewCategoryFragment.class.getCanonicalName();

    /** Parent id of the top-level categories. */
    private static final String ROOT_CATEGORY_ID = "1";

    /**
     * Created lazily by getInstance and kept in a static field from then on.
     */
    private static NewCategoryFragment mInstance = null;
    private Categories m_categoriesDB = null;
    /**
     * Notifications loop over a copy of this list, so a listener that adds or removes itself
     * during a callback does not break the loop.
     */
    private ArrayList<NewsCategoriesListener> m_newsCategoriesListener = new ArrayList<NewsCategoriesListener>();

    public interface NewsCategoriesListener {
        void onCategoriesSelected(String parent_id);

        void onCategoriesListUpdate(ArrayList<CategoryStruct> categoriesList);
    }

    /**
     * Not synchronized; meant to be called from the UI thread only.
     */
    public static NewCategoryFragment getInstance() {
        if (mInstance == null) {
            mInstance = new NewCategoryFragment();
        }
        return mInstance;
    }

    public void addNewsCategoriesListener(NewsCategoriesListener listener) {
        m_newsCategoriesListener.add(listener);
    }

    public void removeNewsCategoriesListener(NewsCategoriesListener listener) {
        m_newsCategoriesListener.remove(listener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.new_left_menu_category, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Opened before refreshList, so the first list shows what an earlier fetch stored before
        // the network answers.
        m_categoriesDB = new Categories(getActivity().getApplicationContext());
        refreshList();

        CategoriesFetch categoriesFetch = new CategoriesFetch(getActivity().getApplicationContext());
        categoriesFetch.setOnDataUpdateListener(new CategoriesFetch.ICategoriesDataUpdated() {
            @Override
            public void onDataUpdate(ArrayList<CategoryStruct> categoriesResult) {
                // Called on the fetch's worker thread; the list is rebuilt on the UI thread.
                for (NewsCategoriesListener listener : new ArrayList<NewsCategoriesListener>(m_newsCategoriesListener)) {
                    listener.onCategoriesListUpdate(categoriesResult);
                }
                // The fragment may be detached by the time the fetch finishes; getActivity is then
                // null, and the rebuild is skipped.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refreshList();
                        }
                    });
                }
            }

            @Override
            public void onDataNotUpdated() {
            }
        });
        // Started only after its listener is set, so no update can arrive unheard.
        categoriesFetch.startRetract();
    }

    private void refreshList() {
        // Without a view there is nothing to fill, and a rebuild skipped this way is not retried.
        if (getView() == null) {
            return;
        }
        // The adapter maps the title column onto leftMenuItemTitle; the query also returns _id,
        // which SimpleCursorAdapter requires.
        final SimpleCursorAdapter cursorAdapter = new SimpleCursorAdapter(getActivity().getApplicationContext(),
                R.layout.left_menu_item_list, m_categoriesDB.getCursorChildCategories(ROOT_CATEGORY_ID),
                new String[]{"title"}, new int[]{R.id.leftMenuItemTitle}, 0);
        ListView categoryListView = (ListView) getView().findViewById(R.id.newLeftMenuCategoryList);
        categoryListView.setAdapter(cursorAdapter);
        categoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Cursor c = cursorAdapter.getCursor();
                // A list position equals a cursor position, since the adapter shows every row of
                // the cursor in order.
                c.moveToPosition(position);
                String categoryId = c.getString(c.getColumnIndex("_id"));
                for (NewsCategoriesListener listener : new ArrayList<NewsCategoriesListener>(m_newsCategoriesListener)) {
                    listener.onCategoriesSelected(categoryId);
                }
            }
        });
    }
}

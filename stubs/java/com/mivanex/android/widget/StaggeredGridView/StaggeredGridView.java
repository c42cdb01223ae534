/*
 * Stand-in for the bundled staggered-grid library (com.mivanex.android.widget), which no registry
 * serves: a plain two-column grid with the members the app calls. The load-more listener is told
 * once each time the last item comes into view.
 */
package com.mivanex.android.widget.StaggeredGridView;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.GridView;

public class StaggeredGridView extends GridView {

    public interface OnLoadmoreListener {
        void onLoadmore();
    }

    private OnLoadmoreListener mLoadmoreListener;
    private int mLoadmoreCount;

    public StaggeredGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setNumColumns(2);
        setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (mLoadmoreListener != null && totalItemCount > mLoadmoreCount
                        && firstVisibleItem + visibleItemCount == totalItemCount) {
                    mLoadmoreCount = totalItemCount;
                    mLoadmoreListener.onLoadmore();
                }
            }
        });
    }

    public void setItemMargin(int margin) {
        setHorizontalSpacing(margin);
        setVerticalSpacing(margin);
    }

    public void setOnLoadmoreListener(OnLoadmoreListener listener) {
        mLoadmoreListener = listener;
    }
}

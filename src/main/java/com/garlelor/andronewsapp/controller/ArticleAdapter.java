/*
 * Turns a list of ArticleStruct items into list rows, each holding two alternative layouts: an
 * expanded one with the intro and full text rendered as HTML in a WebView, and a shrunk one with
 * the plain intro text. getView inflates a row once and caches its child views in a ViewHolder
 * stored as the row's tag. On every bind it refills the texts, starts the image loads, resets the
 * row to the shrunk layout and wires the expand and shrink buttons to swap layouts. Tapping either
 * title calls every registered ArticlesListener with the current article's id as a string.
 */
package com.garlelor.andronewsapp.controller;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garlelor.andronewsapp.R;
import com.garlelor.andronewsapp.struct.ArticleStruct;

import java.util.ArrayList;
import java.util.List;

public class ArticleAdapter extends ArrayAdapter<ArticleStruct> {
    private static final String TAG = ArticleAdapter.class.getName();

    /**
     * Callback for title taps; the id arrives as String.valueOf of the item's getId().
     */
    public interface ArticlesListener {
        void onArticleClicked(String articleId);
    }

    /**
     * Kept in add order with duplicates allowed, so a listener added twice is called twice per
     * tap.
     */
    private ArrayList<ArticlesListener> mArticlesListener = new ArrayList<>();

    public ArticleAdapter(Context context) {
        super(context, 0);
    }

    public ArticleAdapter(Context context, List<ArticleStruct> articleItems) {
        super(context, 0, articleItems);
    }

    public void addArticlesListener(ArticlesListener l) {
        if (mArticlesListener.add(l)) {
            Log.i(TAG, "Success to add Listener.");
        } else {
            Log.e(TAG, "Failed to add Listener, some function will not work!!!");
        }
    }

    /**
     * Removes only the first matching entry, so a listener added twice must be removed twice.
     */
    public void removeArticlesListener(ArticlesListener l) {
        if (mArticlesListener.remove(l)) {
            Log.i(TAG, "Success to remove Listener.");
        } else {
            Log.e(TAG, "Failed to remove Listener.");
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only a fresh row needs inflating and child lookups; a recycled row already carries its
        // ViewHolder in the tag read below.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.articles_layout, null);
            ViewHolder viewHolder = new ViewHolder();
            // Expand
            viewHolder.layoutExpand = (LinearLayout) convertView.findViewById(R.id.articleLinearLayoutExpand);
            viewHolder.imageExpand = (ImageView) convertView.findViewById(R.id.articleImageExpand);
            viewHolder.titleExpand = (TextView) convertView.findViewById(R.id.articleTitleTextExpand);
            viewHolder.timeExpand = (TextView) convertView.findViewById(R.id.articleTimeTextExpand);
            viewHolder.detailExpand = (WebView) convertView.findViewById(R.id.articleDetailTextExpand);
            viewHolder.buttonExpand = (Button) convertView.findViewById(R.id.articleExpandButton);
            // Shrink
            viewHolder.layoutShrink = (LinearLayout) convertView.findViewById(R.id.articleLinearLayoutShrink);
            viewHolder.imageShrink = (ImageView) convertView.findViewById(R.id.articleImageShrink);
            viewHolder.titleShrink = (TextView) convertView.findViewById(R.id.articleTitleTextShrink);
            viewHolder.timeShrink = (TextView) convertView.findViewById(R.id.articleTimeTextShrink);
            viewHolder.detailShrink = (TextView) convertView.findViewById(R.id.articleDetailTextShrink);
            viewHolder.buttonShrink = (Button) convertView.findViewById(R.id.articleShrinkButton);
            convertView.setTag(viewHolder);
        }

        // Any convertView passed in must have been built by this method, since the cast expects
        // the ViewHolder tag.
        final ViewHolder holder = (ViewHolder) convertView.getTag();

        // The click handlers read holder.index when tapped rather than capturing position, so they
        // report the article the row shows at that moment.
        holder.index = position;

        holder.titleExpand.setText(getItem(position).getTitle());
        // A new listener is set on each bind, replacing the one from the row's previous article.
        holder.titleExpand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (ArticlesListener l : mArticlesListener) {
                    l.onArticleClicked(String.valueOf(getItem(holder.index).getId()));
                }
            }
        });

        holder.titleShrink.setText(getItem(position).getTitle());
        holder.titleShrink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (ArticlesListener l : mArticlesListener) {
                    l.onArticleClicked(String.valueOf(getItem(holder.index).getId()));
                }
            }
        });

        holder.timeExpand.setText(getItem(position).getAndroid_date());
        holder.timeShrink.setText(getItem(position).getAndroid_date());

        // The intro and the full text are each wrapped in this page template and then
        // concatenated. For intro "A" and full text "B", the WebView receives the template around
        // A followed by the template around B.
        final String htmlStringFormat = "<html><body style=\"text-align:justify\"> %s </body></Html>";
        String htmlString="";

        htmlString += String.format(htmlStringFormat, getItem(position).getIntrotext());
        htmlString += String.format(htmlStringFormat, getItem(position).getFulltext());

        holder.detailExpand.loadDataWithBaseURL(null, htmlString, "text/html", "utf-8", null);
        // The shrunk layout shows the intro only, as plain text rather than HTML.
        holder.detailShrink.setText(getItem(position).getIntrotext());

        // The expanded image gets the intro thumbnail and the shrunk image gets the full-text
        // thumbnail, while the full-size intro image URL is only kept in holder.url.
        holder.url = getItem(position).getImageIntro();
        new LoadImageFromUrl("jpg", holder.imageExpand, holder.bitmapExpand).execute(getItem(position).getImageIntroThumb());
        new LoadImageFromUrl("jpg", holder.imageShrink, holder.bitmapShrink).execute(getItem(position).getImageFullTextThumb());

        // A reused row starts shrunk, whatever the article it showed before.
        holder.buttonExpand.setVisibility(View.VISIBLE);
        holder.layoutExpand.setVisibility(View.GONE);
        holder.buttonShrink.setVisibility(View.GONE);
        holder.layoutShrink.setVisibility(View.VISIBLE);

        // The expanded or shrunk state lives only in the row's views, so a row that is scrolled
        // out and rebound returns to shrunk as set above.
        holder.buttonExpand.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.i(TAG, "Show button");
                        holder.buttonExpand.setVisibility(View.GONE);
                        holder.layoutExpand.setVisibility(View.VISIBLE);
                        holder.buttonShrink.setVisibility(View.VISIBLE);
                        holder.layoutShrink.setVisibility(View.GONE);
                    }
                }
        );

        holder.buttonShrink.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.i(TAG, "Hide button");
                        holder.buttonExpand.setVisibility(View.VISIBLE);
                        holder.layoutExpand.setVisibility(View.GONE);
                        holder.buttonShrink.setVisibility(View.GONE);
                        holder.layoutShrink.setVisibility(View.VISIBLE);
                    }
                }
        );

        return convertView;
    }

    /**
     * Child views are looked up once per inflated row; index and url change on every bind.
     */
    public static class ViewHolder {
        // Expand
        public LinearLayout layoutExpand;
        public ImageView imageExpand;
        public TextView titleExpand;
        public TextView timeExpand;
        public WebView detailExpand;
        public Button buttonExpand;
        // Shrink
        public LinearLayout layoutShrink;
        public ImageView imageShrink;
        public TextView titleShrink;
        public TextView timeShrink;
        public TextView detailShrink;
        public Button buttonShrink;

        public int index;
        public String url;
        public Bitmap bitmapExpand = null;
        public Bitmap bitmapShrink = null;
    }
}

/*
 * Binds a list that mixes news articles with advertisements and tells them apart by id: items with
 * a positive id are articles, the rest are ads. An article row shows a title, a date and a
 * thumbnail fetched by the shared ImageLoader. Tapping it swaps in NewsDetailFragment through the
 * owning NewsActivity, passing the category and article ids as string arguments. An ad row hides
 * those views and shows one image, either an animated GIF copied from the item or a local file
 * decoded and stretched to double height. Tapping an ad opens the item's web URL in an external
 * viewer.
 */
package com.garlelor.andronewsapp.controller;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garlelor.andronewsapp.EllipsizingTextView;
import com.garlelor.andronewsapp.NewsActivity;
import com.garlelor.andronewsapp.R;
import com.garlelor.andronewsapp.fragment.NewsDetailFragment;
import com.garlelor.andronewsapp.struct.ArticleStruct;
import com.cysato.gifanimationdrawable.GifAnimationDrawable;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Array Adapter for Headline
 */
public class HeadlineListArticleAdapter extends ArrayAdapter<ArticleStruct> {
    /**
     * Every row holds both the article views and the ad image; which ones appear is decided by
     * visibility on each bind.
     */
    static class AdapterViewHolder {
        int index;
        RelativeLayout layoutArticle;
        ImageView imageAdvertisement;
        ImageView imageArticle;
        EllipsizingTextView titleArticle;
        TextView timeArticle;
    }

    /**
     * Stays null when the adapter is built through a constructor without options, and is passed to
     * ImageLoader as it is.
     */
    private DisplayImageOptions mOptions;
    private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
    private static final String TAG = HeadlineListArticleAdapter.class.getCanonicalName();
    /**
     * Typed as NewsActivity rather than a plain Context because clicks need its switchContent and
     * startActivity.
     */
    private NewsActivity mActivity;

    public HeadlineListArticleAdapter(NewsActivity activity) {
        super(activity, 0);
        mActivity = activity;
    }

    public HeadlineListArticleAdapter(NewsActivity activity, DisplayImageOptions options,
                                      List<ArticleStruct> objects) {
        super(activity, 0, objects);
        this.mOptions = options;
        this.mActivity = activity;
    }

    public HeadlineListArticleAdapter(NewsActivity activity, List<ArticleStruct> objects) {
        super(activity, 0, objects);
        this.mActivity = activity;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AdapterViewHolder holder;

        if(convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(
                    R.layout.new_headline_list_item, parent, false);
            holder = new AdapterViewHolder();
            holder.layoutArticle = (RelativeLayout) convertView.findViewById(R.id.newHeadlineListItemLayout);
            holder.imageAdvertisement = (ImageView) convertView.findViewById(R.id.newAdvertisementListImage);
            holder.imageArticle = (ImageView) convertView.findViewById(R.id.newHeadlineListImage);
            holder.titleArticle = (EllipsizingTextView) convertView.findViewById(R.id.newHeadlineListTitleText);
            holder.timeArticle = (TextView) convertView.findViewById(R.id.newHeadlineListDatetimeText);

            convertView.setTag(holder);
        } else {
            holder = (AdapterViewHolder)convertView.getTag();
        }

        final ArticleStruct item = getItem(position);
        holder.index = position;
        // Zero and negative ids both count as ads.
        if(item.getId() > 0) {
            // All four visibilities are set in both branches, because a recycled row may last have
            // shown the other kind of item.
            holder.imageAdvertisement.setVisibility(View.GONE);
            holder.titleArticle.setVisibility(View.VISIBLE);
            holder.timeArticle.setVisibility(View.VISIBLE);
            holder.imageArticle.setVisibility(View.VISIBLE);
            holder.titleArticle.setMaxLines(2);
            holder.titleArticle.setText(getItem(position).getTitle());
            holder.timeArticle.setText(getItem(position).getAndroid_date());
            // The load runs asynchronously through ImageLoader, and animateFirstListener completes
            // the display once the bitmap arrives.
            ImageLoader.getInstance().displayImage(getItem(position).getImageIntroThumb(), holder.imageArticle, mOptions,
                    animateFirstListener);
            final int itemPosition = position;
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Fragment newContent = new NewsDetailFragment();
                    Bundle b = new Bundle();
                    // Both ids are stored as strings, so NewsDetailFragment must read them back
                    // with getString.
                    b.putString("articleCatId", String.valueOf(getItem(itemPosition).getCatId()));
                    b.putString("articleId", String.valueOf(getItem(itemPosition).getId()));
                    newContent.setArguments(b);
                    mActivity.switchContent(newContent, NewsDetailFragment.TAG, false);
                }
            });
        } else {
            holder.imageAdvertisement.setVisibility(View.VISIBLE);
            holder.titleArticle.setVisibility(View.GONE);
            holder.timeArticle.setVisibility(View.GONE);
            holder.imageArticle.setVisibility(View.GONE);
            String imageUrl = getItem(position).getImageIntroThumb();
            // Only a lower-case ".gif" ending selects the animated path.
            if(imageUrl.endsWith(".gif")) {
                // The item's drawable is not shown directly: a fresh GifAnimationDrawable gets the
                // same minimum and intrinsic sizes and every frame with its own duration, so each
                // bind runs its own animation.
                GifAnimationDrawable gifAnimationDrawable = getItem(position).getGifImageDrawable();
                // When the item has no drawable, no image is set on this bind.
                if(gifAnimationDrawable != null) {
                    try {
                        GifAnimationDrawable instance = new GifAnimationDrawable();
                        instance.setMinimumHeight(gifAnimationDrawable.getMinimumHeight());
                        instance.setMinimumWidth(gifAnimationDrawable.getMinimumWidth());
                        instance.setIntrinsicHeight(gifAnimationDrawable.getIntrinsicHeight());
                        instance.setIntrinsicWidth(gifAnimationDrawable.getIntrinsicWidth());
                        for (int i = 0; i < gifAnimationDrawable.getNumberOfFrames(); i++) {
                            instance.addFrame(gifAnimationDrawable.getFrame(i),
                                    gifAnimationDrawable.getDuration(i));
                        }
                        holder.imageAdvertisement.setImageDrawable(instance);
                        // Looping is switched on and the drawable made visible before start, so
                        // the animation repeats instead of stopping on its last frame.
                        instance.setOneShot(false);
                        instance.setVisible(true, true);
                        instance.start();
                    } catch(IOException ioException) {
                        ioException.printStackTrace();
                    }
                }
            } else {
                // Non-GIF ads are read from the local path in getImageIntro, not from the
                // thumbnail URL checked above.
                File imageFile = new File(getItem(position).getImageIntro());
                BitmapFactory.Options opts = new BitmapFactory.Options();
                // ARGB_4444 uses half the memory per pixel of ARGB_8888, at the cost of color
                // depth.
                opts.inPreferredConfig = Bitmap.Config.ARGB_4444;
                Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath(), opts);
                if(bitmap != null) {
                    // Width is kept and height doubled, so a 300 x 100 bitmap is shown as 300 x
                    // 200; a file that fails to decode leaves the image unset.
                    Bitmap timefeedEditorImageScaled = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth(),
                                                       bitmap.getHeight() * 2, true);
                    holder.imageAdvertisement.setImageBitmap(timefeedEditorImageScaled);
                }
            }

            final int itemPosition = position;
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The web URL is parsed only when the row is clicked, and the intent goes to
                    // whichever app handles ACTION_VIEW for that URI.
                    Uri uri = Uri.parse(getItem(itemPosition).getWeburl());
                    mActivity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
                }
            });
        }

        return convertView;
    }

    /**
     * Fades in each URI on its first successful load, and doubles the height of ad images before
     * showing them.
     */
    private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {
        private List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            ImageView imageView = (ImageView) view;
            if(loadedImage != null) {
                boolean firstDisplay = !displayedImages.contains(imageUri);
                if(firstDisplay) {
                    FadeInBitmapDisplayer.animate(imageView, 500);
                    displayedImages.add(imageUri);
                }
                // A URI containing "ads" and ending in .jpg or .png is stretched to twice its
                // height; an "ads" URI with any other ending gets no bitmap from this listener,
                // although the view is still made visible.
                if(imageUri.contains("ads")) {
                    if(imageUri.endsWith(".jpg") || imageUri.endsWith(".png")) {
                        Bitmap timefeedEditorImageScaled = Bitmap.createScaledBitmap(loadedImage, loadedImage.getWidth(),
                                loadedImage.getHeight() * 2, true);
                        imageView.setImageBitmap(timefeedEditorImageScaled);
                    }
                } else {
                    imageView.setImageBitmap(loadedImage);
                }
                imageView.setVisibility(View.VISIBLE);
            } else {
                //if image loading has failed remove it from view
                imageView.setVisibility(View.GONE);
            }
        }
    }
}

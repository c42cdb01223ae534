/*
 * Shows research items as a staggered grid of cover thumbnails with titles, and opens an item's
 * file when its cell is tapped. Each bind takes the item's ready-made thumbnail bitmap, passes its
 * size to the STGVImageView and then sets the bitmap. On a tap, the extension of the file URL
 * decides what happens. A pdf, jpg, jpeg or png file is saved under a "globalresearch" folder on
 * external storage, fetched through FileDownloader only if no file of that name exists yet. The
 * local copy is then offered to any app that can view it; for any other extension, the only effect
 * is that the folder is created.
 */
package com.garlelor.andronewsapp.controller;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mivanex.android.widget.StaggeredGridViewDemo.STGVImageView;
import com.garlelor.andronewsapp.R;
import com.garlelor.andronewsapp.struct.GlobalResearchStruct;
import com.garlelor.andronewsapp.utils.FileDownloader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class GlobalResearchAdapter extends ArrayAdapter<GlobalResearchStruct> {
    /**
     * Per-row cache of child views, plus the position most recently bound to that row.
     */
    static class ViewHolder {
        public int index;
        public RelativeLayout relativeLayout;
        public STGVImageView staggeredFileCoverThumb;
        public TextView title;
    }

    /**
     * Fades each image URI in the first time it loads and hides the view when loading fails.
     */
    private ImageLoadingListener animateFirstListener = new GlobalResearchAdapter.AnimateFirstDisplayListener();
    private DisplayImageOptions mOptions;
    private static final String TAG = GlobalResearchAdapter.class.getCanonicalName();
    /**
     * Built once, when the class loads, from the external storage root at that moment; the
     * trailing slash lets file names be appended directly.
     */
    private static final String _GLOBAL_RESEARCH_DIRECTORY = Environment.getExternalStorageDirectory() + "/globalresearch/";

    public GlobalResearchAdapter(Context context) {
        super(context, 0);
    }

    public GlobalResearchAdapter(Context context, DisplayImageOptions options, List<GlobalResearchStruct> objects) {
        super(context, 0, objects);
        mOptions = options;
    }

    public GlobalResearchAdapter(Context context, List<GlobalResearchStruct> objects) {
        super(context, 0, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if(convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.global_research_item, parent, false);
            holder = new ViewHolder();
            holder.relativeLayout = (RelativeLayout) convertView.findViewById(R.id.globalResearchItemLayout);
            holder.staggeredFileCoverThumb = (STGVImageView) convertView.findViewById(R.id.globalResearchStaggeredImage);
            holder.title = (TextView) convertView.findViewById(R.id.globalResearchTitleText);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        holder.index = position;
        // The two-line cap is applied on every bind, because a recycled row may come from any
        // item.
        holder.title.setMaxLines(2);
        holder.title.setText(getItem(position).getTitle());

        //setting width and height to know the bounds of the image before you display it
        holder.staggeredFileCoverThumb.mWidth = getItem(position).getFileCoverThumbBitmap().getWidth();
        holder.staggeredFileCoverThumb.mHeight = getItem(position).getFileCoverThumbBitmap().getHeight();
        // getFileCoverThumbBitmap must not return null, since its width and height are read before
        // it is displayed.
        holder.staggeredFileCoverThumb.setImageBitmap(getItem(position).getFileCoverThumbBitmap());

        // Copied into a final local so the click listener can refer to this row's position.
        final int itemPosition = position;
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                File globalResearchDirectory = new File(_GLOBAL_RESEARCH_DIRECTORY);
                // mkdir creates only the last folder level, and its result is not checked.
                if(!globalResearchDirectory.exists())
                    globalResearchDirectory.mkdir();
                // The extension is taken from the URL and lower-cased before the comparison, so a
                // URL ending in "Report.PDF" yields "PDF", becomes "pdf" and takes this branch.
                if(MimeTypeMap.getFileExtensionFromUrl(getItem(itemPosition).getFileUrl()).toLowerCase(Locale.getDefault()).contentEquals("pdf")) {
                    // URLUtil.guessFileName builds the local name from the URL with the MIME type
                    // as a hint, so the same URL maps to the same file name on each tap.
                    File fileOnDisk = new File(_GLOBAL_RESEARCH_DIRECTORY + URLUtil.guessFileName(getItem(itemPosition).getFileUrl(), null, "application/pdf"));
                    // A download is requested only when no file of that name exists yet; otherwise
                    // the existing file is opened.
                    if(!fileOnDisk.exists()) {
                        FileDownloader.downloadFile(getItem(position).getFileUrl(), fileOnDisk);
                    }
                    Uri localUri = Uri.fromFile(fileOnDisk);
                    // ACTION_VIEW with an explicit MIME type lets the system choose any installed
                    // app that views PDFs for the local URI.
                    Intent openPDFIntent = new Intent(Intent.ACTION_VIEW);
                    openPDFIntent.setDataAndType(localUri, "application/pdf");
                    try {
                        getContext().startActivity(openPDFIntent);
                    } catch(ActivityNotFoundException activityNotFoundException) {
                        Toast.makeText(getContext(), "No Application Available to View PDF", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // The extension is recomputed for each of the three image types; jpg, jpeg and
                    // png all take this branch, and any other extension falls through with no
                    // action.
                    if( (MimeTypeMap.getFileExtensionFromUrl(getItem(itemPosition).getFileUrl()).toLowerCase(Locale.getDefault()).contentEquals("jpg"))
                            || (MimeTypeMap.getFileExtensionFromUrl(getItem(itemPosition).getFileUrl()).toLowerCase(Locale.getDefault()).contentEquals("jpeg"))
                            || (MimeTypeMap.getFileExtensionFromUrl(getItem(itemPosition).getFileUrl()).toLowerCase(Locale.getDefault()).contentEquals("png")) ) {
                        File fileOnDisk = new File(_GLOBAL_RESEARCH_DIRECTORY + URLUtil.guessFileName(getItem(itemPosition).getFileUrl(), null, "image/*"));
                        if(!fileOnDisk.exists()) {
                            FileDownloader.downloadFile(getItem(position).getFileUrl(), fileOnDisk);
                        }
                        Uri localUri = Uri.fromFile(fileOnDisk);
                        Intent openPicIntent = new Intent(Intent.ACTION_VIEW);
                        openPicIntent.setDataAndType(localUri, "image/*");
                        try {
                            getContext().startActivity(openPicIntent);
                        } catch(ActivityNotFoundException activityNotFoundException) {
                            Toast.makeText(getContext(), "No Application Available to View Picture", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        });

        return convertView;
    }

    /**
     * Remembers, for each listener instance, which image URIs have already been shown, so only the
     * first successful load of a URI fades in over 500 ms.
     */
    private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {
        /**
         * The synchronized wrapper makes each contains and add call atomic.
         */
        private List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            // The cast requires every view passed to this listener to be an STGVImageView.
            STGVImageView imageView = (STGVImageView) view;
            if(loadedImage != null) {
                boolean firstDisplay = !displayedImages.contains(imageUri);
                if(firstDisplay) {
                    FadeInBitmapDisplayer.animate(imageView, 500);
                    displayedImages.add(imageUri);
                }
                //setting width and height to know the bounds of the image before you display it
                imageView.mWidth = loadedImage.getWidth();
                imageView.mHeight = loadedImage.getHeight();
                imageView.setImageBitmap(loadedImage);
                // Set visible again because an earlier failed load on the same view leaves it
                // GONE.
                imageView.setVisibility(View.VISIBLE);
            } else {
                //if image loading has failed remove it from view
                imageView.setVisibility(View.GONE);
            }
        }

    }
}

/*
 * Binds a list of MarketFactStruct to rows of the market_fact_item layout and gives each row a
 * click handler. On a tap, the handler builds a local path in a marketfact directory on external
 * storage, using the file name guessed from the item's web URL. It downloads the file there only
 * when it is absent, then sends an ACTION_VIEW intent typed as PDF. If no app can handle that
 * intent, a short toast is shown.
 */
package com.garlelor.andronewsapp.controller;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.garlelor.andronewsapp.R;
import com.garlelor.andronewsapp.struct.MarketFactStruct;
import com.garlelor.andronewsapp.utils.FileDownloader;

import java.io.File;
import java.util.List;

/**
 * List adapter for MarketFactStruct items: a row shows the title and date. A tap makes sure the
 * item's PDF is in a local directory and then asks another app to open it.
 */
public class MarketFactAdapter extends ArrayAdapter<MarketFactStruct> {
    /**
     * Caches a row's two TextViews in the row's tag, so recycled rows skip findViewById.
     */
    static class ViewHolder {
        public TextView title;
        public TextView date;
    }

    /**
     * Built once when the class loads; the trailing slash lets file names be appended directly.
     */
    private static final String _MARKET_FACT_DIRECTORY = Environment.getExternalStorageDirectory() + "/marketfact/";

    public MarketFactAdapter(Context context, List<MarketFactStruct> objects) {
        // Resource id 0 is passed because getView inflates its own layout and does not rely on
        // ArrayAdapter's default one.
        super(context, 0, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.market_fact_item, parent, false);
            holder = new ViewHolder();
            holder.title = (TextView) convertView.findViewById(R.id.marketFactTitleText);
            holder.date = (TextView) convertView.findViewById(R.id.marketFactDateText);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final MarketFactStruct marketFact = getItem(position);
        holder.title.setText(marketFact.getTitle());
        holder.date.setText(marketFact.getAndroid_date());
        // A fresh listener replaces the old one each time the row is bound, so a recycled row
        // opens the item now at its position, not the one it showed before.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                File marketFactDirectory = new File(_MARKET_FACT_DIRECTORY);
                if (!marketFactDirectory.exists())
                    marketFactDirectory.mkdir();
                // A file already downloaded under the same name is opened again without downloading.
                File fileOnDisk = new File(_MARKET_FACT_DIRECTORY + URLUtil.guessFileName(marketFact.getWeburl(), null, "application/pdf"));
                if (!fileOnDisk.exists()) {
                    // Only reached when no file of that name exists; FileDownloader either writes
                    // the file fully or deletes it.
                    FileDownloader.downloadFile(marketFact.getWeburl(), fileOnDisk);
                }
                Intent openPDFIntent = new Intent(Intent.ACTION_VIEW);
                openPDFIntent.setDataAndType(Uri.fromFile(fileOnDisk), "application/pdf");
                try {
                    getContext().startActivity(openPDFIntent);
                } catch (ActivityNotFoundException activityNotFoundException) {
                    Toast.makeText(getContext(), "No Application Available to View PDF", Toast.LENGTH_SHORT).show();
                }
            }
        });
        return convertView;
    }
}

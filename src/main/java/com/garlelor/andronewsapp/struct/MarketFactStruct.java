/*
 * Holds one market fact entry: id, title, publish date in raw and display form, and a URL.
 * fromJSONObject fills it from JSON. The date comes from "date_modified", and the URL is the
 * portal host prefix plus the path under "magazinefilepdf".
 */
package com.garlelor.andronewsapp.struct;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class MarketFactStruct {
    /**
     * TAG is static but not final; it is used only as the log tag in fromJSONObject.
     */
    public static String TAG = "MarketFactStruct";
    private String id;
    private String title;
    private String weburl;
    private String publish_date;
    private String android_date;

    public MarketFactStruct() {

    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }


    public String getWeburl() {
        return weburl;
    }

    public void setWeburl(String weburl) {
        this.weburl = weburl;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPublish_date() {
        return publish_date;
    }

    public void setPublish_date(String publish_date) {
        this.publish_date = publish_date;
    }

    public String getAndroid_date() {
        return android_date;
    }

    public void setAndroid_date(String android_date) {
        this.android_date = android_date;
    }

    /**
     * Each key falls back to "" on its own; a missing or unparsable date leaves android_date unset.
     */
    public void fromJSONObject(JSONObject jo) throws JSONException {
        String checkId = "";
        try {
            checkId = jo.getString("id");
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }
        String checkTitle = "";
        try {
            checkTitle = jo.getString("title");
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }

        // id and title are stored before the date and URL are read. No later read can undo them,
        // because each read catches its own exception.
        this.setId(checkId);
        this.setTitle(checkTitle);

        String checkPublishDate = "";

        try {
            checkPublishDate = jo.getString("date_modified");
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }

        this.setPublish_date(checkPublishDate);
        // The raw text has to match "yyyy-MM-dd HH:mm:ss" exactly. The display form moves the time
        // to the front and spells the month in English whatever the device locale, so 14:05 on the
        // 7th of March becomes "14:05 07-March-" followed by the year.
        SimpleDateFormat pdDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.ENGLISH);
        Date dDate = null;
        try {
            dDate = pdDate.parse(checkPublishDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        SimpleDateFormat adDate = new SimpleDateFormat("HH:mm dd-MMMM-yyyy",Locale.ENGLISH);

        if (dDate != null) {
            this.setAndroid_date(adDate.format(dDate));
        }

        String checkWebUrl = "";
        try {
            // If the key is missing, weburl gets the fallback "" rather than the bare host prefix,
            // since the concatenation never completes.
            checkWebUrl = "http://www.sample-portal.example/" + jo.getString("magazinefilepdf");
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }
        this.setWeburl(checkWebUrl);
    }
}

/*
 * Holds one research document entry: title, description, file and cover URLs, publish date in raw
 * and display form, and an optional cover thumbnail bitmap. fromJSONObject fills every field
 * except the bitmap. Each key is read in its own try with "" as the fallback and a log line on
 * failure, so one missing key does not stop the rest. The "created" timestamp is kept raw and also
 * reformatted for display, and the file and cover paths are prefixed with the portal host.
 */
package com.garlelor.andronewsapp.struct;

import android.graphics.Bitmap;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class GlobalResearchStruct {
    /**
     * TAG is static but not final; it serves as the log tag for the reads below.
     */
    public static String TAG = "GlobalResearchStruct";
    private String id;
    private String file_url;
    private String title;
    private String description;
    private String file_cover;
    private String file_cover_thumb;
    /**
     * Not filled from JSON; it is only set through setFileCoverThumbBitmap.
     */
    private Bitmap file_cover_thumb_bitmap;
    private String publish_date;
    private String android_date;

    public GlobalResearchStruct() {

    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFileUrl() {
        return file_url;
    }

    public void setFileUrl(String fileUrl) {
        this.file_url = fileUrl;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getFileCover() {
        return this.file_cover;
    }

    public void setFileCover(String fileCover) {
        this.file_cover = fileCover;
    }

    public String getFileCoverThumb() {
        return this.file_cover_thumb;
    }

    public void setFileCoverThumb(String fileCoverThumb) {
        this.file_cover_thumb = fileCoverThumb;
    }

    public Bitmap getFileCoverThumbBitmap() {
        return this.file_cover_thumb_bitmap;
    }

    public void setFileCoverThumbBitmap(Bitmap fileCoverThumbBitmap) {
        this.file_cover_thumb_bitmap = fileCoverThumbBitmap;
    }

    public String getPublish_date() {
        return this.publish_date;
    }

    public void setPublish_date(String publish_date) {
        this.publish_date = publish_date;
    }

    public String getAndroid_date() {
        return this.android_date;
    }

    public void setAndroid_date(String android_date) {
        this.android_date = android_date;
    }

    /**
     * Every read in this body catches its own JSONException, so the declared exception does not
     * come from these reads.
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
        String checkDescription = "";
        try {
            checkDescription = jo.getString("description");
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }

        this.setId(checkId);
        this.setTitle(checkTitle);
        this.setDescription(checkDescription);
        // The raw "created" text is stored before parsing, so publish_date is set even when
        // parsing fails. A missing key leaves "", which does not parse; the ParseException is
        // printed and android_date keeps its earlier value.
        String checkPublishDate = "";

        try {
            checkPublishDate = jo.getString("created");
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }

        this.setPublish_date(checkPublishDate);
        SimpleDateFormat pdDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.ENGLISH);
        Date dDate = null;
        try {
            dDate = pdDate.parse(checkPublishDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // MMMM with Locale.ENGLISH spells the month as an English word whatever the device locale.
        // For example, 09:30 on the 5th of March prints as "09:30 05-March-" followed by the
        // four-digit year.
        SimpleDateFormat adDate = new SimpleDateFormat("HH:mm dd-MMMM-yyyy",Locale.ENGLISH);

        if (dDate != null) {
            this.setAndroid_date(adDate.format(dDate));
        }

        String checkFileUrl = "";
        try {
            // If "file" is missing, the fallback "" is kept rather than the bare host, because the
            // concatenation never completes; the two cover URLs below behave the same way.
            checkFileUrl = "http://www.sample-portal.example/" + jo.getString("file");
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }
        this.setFileUrl(checkFileUrl);

        String checkFileCoverUrl = "";
        try {
            checkFileCoverUrl = "http://www.sample-portal.example/" + jo.getString("filecover");
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }
        this.setFileCover(checkFileCoverUrl);

        String checkFileCoverThumbUrl = "";
        try {
            checkFileCoverThumbUrl = "http://www.sample-portal.example/" + jo.getString("filecoverresized");
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }
        this.setFileCoverThumb(checkFileCoverThumbUrl);
    }
}

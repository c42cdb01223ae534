/*
 * Holds one news category, fills it from JSON and turns it into ContentValues for a database row.
 * pub_date is not read from JSON. It must be set through setPub_date before getContentValues,
 * which formats it into the feed_date column.
 */
package com.garlelor.andronewsapp.struct;

import android.annotation.SuppressLint;
import android.content.ContentValues;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

/**
 * Suppresses the lint warning for building SimpleDateFormat without a Locale, so the formatter
 * below uses the device default locale.
 */
@SuppressLint("SimpleDateFormat")
public class CategoryStruct {
    /**
     * Until fromJSONObject or the setters run, id reads -1, title "", parent_id 1 and the count 0.
     */
    private int id = -1;
    private String title = "";
    private int parent_id = 1;
    private int new_content_count = 0;
    private Date pub_date;

    public CategoryStruct() {

    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getParent_id() {
        return parent_id;
    }

    public void setParent_id(int parent_id) {
        this.parent_id = parent_id;
    }

    public int getNew_content_count() {
        return new_content_count;
    }

    public void setNew_content_count(int new_content_count) {
        this.new_content_count = new_content_count;
    }

    public Date getPub_date() {
        return this.pub_date;
    }

    public void setPub_date(Date pub_date) {
        this.pub_date = pub_date;
    }

    /**
     * No key here has a fallback. The first missing or mistyped key throws, and fields set before
     * it keep their new values.
     */
    public void fromJSONObject(JSONObject jo) throws Exception {

        this.setId(jo.getInt("id"));
        this.setTitle(jo.getString("title"));
        this.setParent_id(jo.getInt("parent_id"));
        this.setNew_content_count(jo.getInt("newcontentcount"));

    }

    /**
     * The id is stored under the key "_id", not "id"; the date is written as "yyyy-MM-dd
     * HH:mm:ss".
     */
    public ContentValues getContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("_id", this.getId());
        cv.put("title", this.getTitle());
        cv.put("parent_id", this.getParent_id());
        cv.put("new_content_count", this.getNew_content_count());

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // format needs a non-null pub_date, so setPub_date has to be called first.
        cv.put("feed_date", dateFormat.format(this.getPub_date()));

        return cv;
    }
}

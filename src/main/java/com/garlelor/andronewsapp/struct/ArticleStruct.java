/*
 * Holds one news article and converts it to and from JSON. fromJSONObject reads the id, category
 * and text fields, each with its own fallback. It then reads the images, publish date, thumbnails
 * and article URL in one shared try block, prefixing the relative paths with the portal host.
 * toJSONObject strips those prefixes again and turns the display date back into the publish
 * format. The class is Serializable, but the GIF drawable is transient, so a deserialized copy has
 * it null.
 */
package com.garlelor.andronewsapp.struct;

import android.util.Log;

import com.cysato.gifanimationdrawable.GifAnimationDrawable;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ArticleStruct implements Serializable {
    public static final String TAG = "ArticleStruct";
    /**
     * id and catid stay 0 when fromJSONObject cannot read them.
     */
    private int id;
    private int catid;
    private String title;
    private String introtext;
    private String fulltext;
    private String imageintro;
    private String imageintrothumb;
    private String imagefulltext;
    private String imagefulltextthumb;
    private String weburl;
    /**
     * publish_date keeps the server text in "yyyy-MM-dd HH:mm:ss" form as received. android_date
     * holds the same moment reformatted as "HH:mm dd-MM-yyyy" for display.
     */
    private String publish_date;
    private String android_date;
    /**
     * transient, so Java serialization skips it; it is never filled from JSON, only through
     * setGifImageDrawable.
     */
    private transient GifAnimationDrawable gifImageDrawable;

    public ArticleStruct() {

    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getCatId() {
        return catid;
    }

    public void setCatId(int catid) {
        this.catid = catid;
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

    public String getIntrotext() {
        return introtext;
    }

    public void setIntrotext(String introtext) {
        this.introtext = introtext;
    }

    public String getFulltext() {
        return fulltext;
    }

    public void setFulltext(String fulltext) {
        this.fulltext = fulltext;
    }

    public String getImageIntro() {
        return imageintro;
    }

    public void setImageIntro(String imageintro) {
        this.imageintro = imageintro;
    }

    public String getImageIntroThumb() {
        return imageintrothumb;
    }

    public void setImageIntroThumb(String imageintrothumb) {
        this.imageintrothumb = imageintrothumb;
    }

    public String getImageFullText() {
        return imagefulltext;
    }

    public void setImageFulltext(String imagefulltext) {
        this.imagefulltext = imagefulltext;
    }

    public String getImageFullTextThumb() {
        return imagefulltextthumb;
    }

    public void setImageFullTextThumb(String imagefulltextthumb) {
        this.imagefulltextthumb = imagefulltextthumb;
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

    public GifAnimationDrawable getGifImageDrawable() {
        return this.gifImageDrawable;
    }

    public void setGifImageDrawable(GifAnimationDrawable gifImageDrawable) {
        this.gifImageDrawable = gifImageDrawable;
    }

    /**
     * The first five keys each fall back to 0 or "" on their own, and their setters run before the
     * second block. Those values are therefore kept even if a later key is missing.
     */
    public void fromJSONObject(JSONObject jo) throws JSONException {
        int checkId = 0;
        try {
            checkId = jo.getInt("id");
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }

        int checkCatId = 0;
        try {
            checkCatId = jo.getInt("catid");
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }

        String checkTitle = "";
        try {
            checkTitle = jo.getString("title");
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }

        String checkIntrotext = "";
        try {
            checkIntrotext = jo.getString("introtext");
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }

        String checkFulltext = "";
        try {
            checkFulltext = jo.getString("fulltext");
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }

        this.setId(checkId);
        this.setCatId(checkCatId);
        this.setTitle(checkTitle);
        this.setIntrotext(checkIntrotext);
        this.setFulltext(checkFulltext);

        // A JSONException in this block stops it at the failing key. Fields set before that key
        // keep their new values, and later ones keep what they held. For example, if
        // "image_fulltext" is missing, imageintro is updated but the dates, thumbs and weburl are
        // not touched.
        try {
            // "images" is read as text and parsed as its own JSON object, so the two image paths
            // sit one level down from the article keys.
            JSONObject jsonImages = new JSONObject(jo.getString("images"));

            // The intro and full-text image paths are appended after the host and a slash. The
            // thumb paths further down are appended to the bare host, so they are expected to
            // carry their own leading slash.
            String imageIntroString = "http://www.sample-portal.example/" + jsonImages.getString("image_intro");
            this.setImageIntro(imageIntroString);

            String imageFullString = "http://www.sample-portal.example/" + jsonImages.getString("image_fulltext");
            this.setImageFulltext(imageFullString);

            this.setPublish_date(jo.getString("publish_up"));
            SimpleDateFormat pdDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.ENGLISH);

            // A ParseException is only printed and leaves dDate null. In that case android_date
            // keeps its previous value while publish_date already holds the raw text.
            Date dDate = null;
            try {
                dDate = pdDate.parse(jo.getString("publish_up"));
            } catch (ParseException e) {
                e.printStackTrace();
            }

            // The display form puts the time first, reverses the date to day-month-year and drops
            // the seconds.
            SimpleDateFormat adDate = new SimpleDateFormat("HH:mm dd-MM-yyyy",Locale.ENGLISH);

            if (dDate != null) {
                this.setAndroid_date(adDate.format(dDate));
            }

            String imageIntroThumbString = "http://www.sample-portal.example" + jo.getString("image_intro_thumb");
            this.setImageIntroThumb(imageIntroThumbString);

            String imageFullThumbString = "http://www.sample-portal.example" + jo.getString("image_fulltext_thumb");
            this.setImageFullTextThumb(imageFullThumbString);

            String articleUrl = "http://www.sample-portal.example/" + jo.getString("article_url");
            this.setWeburl(articleUrl);

        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Builds a JSON object from the stored fields, stripping the host prefix back off the image,
     * thumb and article URLs, so that fromJSONObject reads it back.
     */
    public JSONObject toJSONObject() throws Exception {
        JSONObject jsonResult = new JSONObject();

        try {
            // Only JSONException is caught here. Every URL field and android_date must be set, as
            // a complete fromJSONObject leaves them, or substring or parse throws out through the
            // throws Exception clause.
            jsonResult.put("id", this.getId());
            jsonResult.put("catid", this.getCatId());
            jsonResult.put("title", this.getTitle());
            jsonResult.put("introtext", this.getIntrotext());
            jsonResult.put("fulltext", this.getFulltext());

            JSONObject jsonImages = new JSONObject();
            // length of the host prefix plus the following slash
            int substringCount = "http://www.sample-portal.example".length() + 1;
            // substring(substringCount) removes the host and the slash. For example, host +
            // "/images/a.jpg" becomes "images/a.jpg", which is what fromJSONObject prepends the
            // host and slash to.
            jsonImages.put("image_intro", this.getImageIntro().substring(substringCount));
            jsonImages.put("image_fulltext", this.getImageFullText().substring(substringCount));

            SimpleDateFormat adDate = new SimpleDateFormat("HH:mm dd-MM-yyyy",Locale.ENGLISH);
            // The display form has no seconds, so the rebuilt publish_up always ends in ":00" even
            // if the server value had other seconds.
            Date dDate = adDate.parse(this.getAndroid_date());

            SimpleDateFormat pdDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.ENGLISH);
            jsonResult.put("publish_up", pdDate.format(dDate));
            // The thumb paths keep their leading slash, as fromJSONObject appends them to the bare host.
            jsonResult.put("image_intro_thumb", this.getImageIntroThumb().substring(substringCount - 1));
            jsonResult.put("image_fulltext_thumb", this.getImageFullTextThumb().substring(substringCount - 1));
            // article_url is cut the same way as the image paths, matching the slash-terminated
            // prefix used when reading.
            jsonResult.put("article_url", this.getWeburl().substring(substringCount));
            jsonResult.put("images", jsonImages);

        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }

        return jsonResult;

    }
}

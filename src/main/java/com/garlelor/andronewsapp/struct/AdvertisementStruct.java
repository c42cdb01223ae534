/*
 * Holds one advertisement entry: display order, image URL, link URL and a local image file path.
 * fromJSONObject fills the first three from the keys "order", "imgurl" and "imglink". The file
 * path is only set through its own setter.
 */
package com.garlelor.andronewsapp.struct;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class AdvertisementStruct {
    public static final String TAG = "AdvertisementStruct";

    /**
     * order starts at 0 and is exposed both as an int and as its decimal string.
     */
    private int order = 0;
    private String imageUrl = null;
    private String webUrl = null;
    private String imageFilePath = null;

    public AdvertisementStruct() {

    }

    public int getOrderInt() {
        return order;
    }
    public String getOrderString() {
        return String.valueOf(order);
    }

    /**
     * Integer.valueOf parses signed decimal text; text that is not an int throws
     * NumberFormatException out of this method.
     */
    public void setOrder(String order) {
        this.order = Integer.valueOf(order);
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getWebUrl() {
        return webUrl;
    }

    public void setWebUrl(String webUrl) {
        this.webUrl = webUrl;
    }

    public String getImageFilePath() {
        return imageFilePath;
    }

    public void setImageFilePath(String imageFilePath) {
        this.imageFilePath = imageFilePath;
    }

    /**
     * Each key is read in its own try, so a missing key is logged and leaves "" for that value
     * without stopping the other reads. The three setters run only after all reads finish.
     */
    public void fromJSONObject(JSONObject jo) throws JSONException {
        String checkOrder = "";
        try {
            checkOrder = jo.getString("order");
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }
        String checkImageUrl = "";
        try {
            checkImageUrl = jo.getString("imgurl");
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }
        String checkWebUrl = "";
        try {
            checkWebUrl = jo.getString("imglink");
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }

        setOrder(checkOrder);
        setImageUrl(checkImageUrl);
        setWebUrl(checkWebUrl);
    }
}

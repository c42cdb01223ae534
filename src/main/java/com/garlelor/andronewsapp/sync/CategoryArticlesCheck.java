/*
 * Asks the server for articles in the categories named by ids that are newer than a stored date
 * and time, parses the JSON array reply into ArticleStruct objects and passes the list to every
 * listener through onDataUpdateList. The date and time are kept on the outer object: the first
 * check with both empty stamps them from the device clock, and later checks reuse them unless the
 * setters change them. All work and callbacks happen in doInBackground on the worker thread. A
 * reply containing an error marker is reported through onDataNotUpdated instead.
 */
package com.garlelor.andronewsapp.sync;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.garlelor.andronewsapp.struct.ArticleStruct;
import com.garlelor.andronewsapp.utils.HttpHandler;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoryArticlesCheck {
    public static String TAG = "CategoryArticlesCheck";

    private Context m_ctx = null;
    /**
     * Sent URL-encoded as the catids query value, read by each task when it builds the request.
     */
    private String ids = "";
    /**
     * Both stay empty until the first check stamps them or a setter is called; they hold the
     * yyyy-MM-dd and HHmm strings that the request sends as lu and tm.
     */
    private String lastCheckDate = "";
    private String lastCheckTime = "";

    private ArrayList<IDataUpdated> m_dataUpdatedListener = new ArrayList<IDataUpdated>();

    public interface IDataUpdated {
        public void onDataUpdate( String date, int itemCount );
        public void onDataUpdateList( ArrayList<ArticleStruct> articleResult );
        public void onDataNotUpdated();
    }

    public CategoryArticlesCheck(Context ctx) {
        m_ctx = ctx;
    }

    public String getIds() {
        return ids;
    }

    public void setIds(String ids) {
        this.ids = ids;
    }

    public String getLastCheckDate() {
        return lastCheckDate;
    }

    public void setLastCheckDate(String lastCheckDate) {
        this.lastCheckDate = lastCheckDate;
    }

    public String getLastCheckTime() {
        return lastCheckTime;
    }

    public void setLastCheckTime(String lastCheckTime) {
        this.lastCheckTime = lastCheckTime;
    }

    public ArrayList<IDataUpdated> getM_dataUpdatedListener() {
        return m_dataUpdatedListener;
    }

    public void setM_dataUpdatedListener(ArrayList<IDataUpdated> m_dataUpdatedListener) {
        this.m_dataUpdatedListener = m_dataUpdatedListener;
    }

    public void setOnDataUpdateListener(IDataUpdated iDataUpdated)
    {
        m_dataUpdatedListener.add(iDataUpdated);
    }

    public void removeOnDataUpdateListener(IDataUpdated iDataUpdated)
    {
        m_dataUpdatedListener.remove(iDataUpdated);
    }

    /**
     * Each call makes a new task because an AsyncTask instance runs only once; nothing in this
     * class repeats a check by itself.
     */
    public void startCheck() {
        categoryArticlesCheckAsyncHttpRetract cachr = new categoryArticlesCheckAsyncHttpRetract();
        cachr.execute();
    }

    public class categoryArticlesCheckAsyncHttpRetract extends AsyncTask<Void, Void, Void>
    {
        @Override
        protected Void doInBackground(Void... params)
        {
            if ( m_ctx != null ) {
                Thread.currentThread().setName(TAG);

                String result = "";

                HttpHandler httpHandler = new HttpHandler();

                try {
                    // Formatted with ASCII digits, which the server reads whatever the device locale.
                    SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                    SimpleDateFormat sdfTime = new SimpleDateFormat("HHmm", Locale.US);
                    Date currentDate = new Date();

                    String myDate = "";
                    String myTime = "";

                    // The clock is used only when both values are empty; if just one was set, the
                    // else branch sends both stored values as they are, the empty one included.
                    // Example: a first check at 14:05 stores and sends tm=1405, and later checks
                    // send 1405 again until setLastCheckTime replaces it.
                    if ("".equals(lastCheckDate) && "".equals(lastCheckTime)) {
                        myDate = sdfDate.format(currentDate);
                        lastCheckDate = myDate;

                        myTime = sdfTime.format(currentDate);
                        lastCheckTime = myTime;
                    } else {
                        myDate = lastCheckDate;
                        myTime = lastCheckTime;
                    }

                    String pageSource = "http://www.dailyportal.example/datafetch/articles2.php" +
                            "?catids=" + Uri.encode( ids ) +
                            "&lu=" + Uri.encode(myDate) +
                            "&tm=" + Uri.encode(myTime) +
                            "&na=" + Uri.encode("1");

                    result = httpHandler.execute(pageSource, "GET", "");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Any of these markers in the body means onDataNotUpdated, and no JSON parsing is
                // tried.
                if (result.contains("HttpResponse:") || result.contains("InputStreamReader:") || result.contains("BufferedReader:")) {
                    for (IDataUpdated categoryArticle : m_dataUpdatedListener) {
                        categoryArticle.onDataNotUpdated();
                    }
                } else {
                    try {
                        ArrayList<ArticleStruct> categoryArticlesResult = new ArrayList<ArticleStruct>();
                        // The reply must be a top-level JSON array; anything else throws
                        // JSONException, which is caught below with no listener call.
                        JSONArray ja = new JSONArray(result);

                        for (int i = 0; i < ja.length(); i++) {
                            JSONObject jo = ja.getJSONObject(i);

                            ArticleStruct as = new ArticleStruct();
                            as.fromJSONObject(jo);
                            categoryArticlesResult.add(as);
                        }

                        for (IDataUpdated listener : m_dataUpdatedListener) {
                            // Called on the worker thread with the whole list, which is empty when
                            // the reply array was.
                            listener.onDataUpdateList( categoryArticlesResult );
                        }
                    } catch (JSONException e2) {
                        e2.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            return null;
        }
    }
}

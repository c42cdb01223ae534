/*
 * Fetches articles matching the category and article-id filters as a JSON array over HTTP GET on a
 * worker thread and hands them to every registered IRelatedDataUpdated listener. startRetract
 * builds a fresh task: doInBackground fetches, parses and sends the list, then onPostExecute on
 * the main thread sets retractStatus. When nothing was parsed, onPostExecute starts another run
 * until m_retries reaches 3. The filters, status, retry counter and listener list live in the
 * outer object and are read by each run as it executes.
 */
package com.garlelor.andronewsapp.sync;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.garlelor.andronewsapp.struct.ArticleStruct;
import com.garlelor.andronewsapp.utils.HttpHandler;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the remote retrieval of related articles data
 */

public class RelatedArticlesFetch {


    public static String TAG = "RelatedArticlesFetch";

    private Context m_ctx = null;

    //number of retries

    private int m_retries = 0;

    /**
     * Counts automatic reruns after empty results; onPostExecute resets it to 0 on success or
     * final failure, so a value set here only changes how many reruns remain, e.g. 3 makes the
     * next empty run fail at once.
     */
    public void setRetries(int value) {
        m_retries = value;
    }

    public int getRetries() {
        return m_retries;
    }


    // filter parameters
    private String catIds = "0";
    /**
     * Both id filters are sent URL-encoded, so a catIds value of "3,7" goes out as "catids=3%2C7".
     */
    private String ids = "0";

    /**
     * The default limit gives "li=5" in the query.
     */
    private String limitNews = "5";

    //status of the update
    private String retractStatus = "Idle";
    //list of delegates
    private ArrayList<IRelatedDataUpdated> m_dataUpdatedListener = new ArrayList<IRelatedDataUpdated>();


    //constructor
    public RelatedArticlesFetch(Context ctx) {
        this.m_ctx = ctx;
    }


    //getters and setters
    public String getCatIds() {
        return catIds;
    }

    public void setCatIds(String catIds) {
        this.catIds = catIds;
    }

    public String getIds() {
        return ids;
    }


    public void setIds(String ids) {
        this.ids = ids;
    }

    public String getLimitNews() {
        return limitNews;
    }

    public void setLimitNews(String limitNews) {
        this.limitNews = limitNews;
    }


    public String getRetractStatus() {
        return retractStatus;
    }

    public void setRetractStatus(String retractStatus) {
        this.retractStatus = retractStatus;
    }


    public ArrayList<IRelatedDataUpdated> getM_dataUpdatedListener() {
        return m_dataUpdatedListener;
    }

    /**
     * Assigns the caller's list without copying it, so later add and remove calls and every
     * notification use that list.
     */
    public void setM_dataUpdatedListener(ArrayList<IRelatedDataUpdated> m_dataUpdatedListener) {
        this.m_dataUpdatedListener = m_dataUpdatedListener;
    }


    //add listener
    public void setOnDataUpdateListener(IRelatedDataUpdated iRelatedDataUpdated) {
        // No duplicate check: a listener added twice is notified twice per event.
        this.m_dataUpdatedListener.add(iRelatedDataUpdated);
    }

    //remove listener
    public void removeOnDataUpdateListener(IRelatedDataUpdated listener) {
        this.m_dataUpdatedListener.remove(listener);
    }


    //run the update
    public void startRetract() {
        // Also called from onPostExecute for reruns; each run needs a new task because an
        // AsyncTask executes only once.
        relatedArticlesAsyncHttpRetract rahr = new relatedArticlesAsyncHttpRetract();
        rahr.execute();
    }


    //delegate functions
    public interface IRelatedDataUpdated {
        /**
         * Sent from the worker thread only when the response holds an HttpHandler error marker; a
         * network exception or unparseable body sends nothing here.
         */
        public void onDataNotUpdated();   //not updated

        /**
         * Sent from the worker thread, with an empty list when the server returns "[]".
         */
        public void onDataUpdate(ArrayList<ArticleStruct> popularArticles);   //successfully updated

        /**
         * Called on the main thread after every run with "Success", "Failed" or, when a rerun was
         * just started, "Idle".
         */
        public void onDataUpdateStatus(String status);    //notify

    }


    //relatedArticlesAsyncHttpRetract
    public class relatedArticlesAsyncHttpRetract extends
            AsyncTask<Void, Void, Void> {

        /**
         * Created with the task, so it is never null, and a run that fails before or during
         * parsing ends with it empty.
         */
        ArrayList<ArticleStruct> relatedArticlesResult = new ArrayList<ArticleStruct>();


        @Override
        protected Void doInBackground(Void... arg0) {

            Thread.currentThread().setName(TAG);

            // retract data

            HttpHandler httpHandler = new HttpHandler();
            String result = "";

            try {
                String pageSource = "http://www.newsfeed.example/datafetch/relateds2.php?catids="
                        + Uri.encode(catIds) + "&artids=" + Uri.encode(ids)
                        + "&li=" + Uri.encode(limitNews);
                // An exception leaves result empty, which passes the marker check and then fails
                // as JSON, so no listener callback is sent from doInBackground.
                result = httpHandler.execute(pageSource, "GET", "");
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (!result.contains("HttpResponse:")
                    && !result.contains("InputStreamReader:")
                    && !result.contains("BufferedReader:")) {
                try {
                    // A bad element stops the loop after earlier ones were added; those are not
                    // sent to listeners but still count as a result in onPostExecute.
                    JSONArray ja = new JSONArray(result);
                    for (int i = 0; i < ja.length(); i++) {
                        JSONObject jo = ja.getJSONObject(i);
                        ArticleStruct as = new ArticleStruct();
                        as.fromJSONObject(jo);
                        relatedArticlesResult.add(as);
                    }

                    //notify listeners on data retrieval
                    for (IRelatedDataUpdated listener : m_dataUpdatedListener) {
                        listener.onDataUpdate(relatedArticlesResult);

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                //notify listeners no data was updated
                for (IRelatedDataUpdated listener : m_dataUpdatedListener) {
                    listener.onDataNotUpdated();

                }
            }

            return null;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected void onPostExecute(Void result) {


            //set update status
            if (relatedArticlesResult.size() > 0) {
                // Success resets the counter so a later startRetract gets the full number of
                // reruns.
                setRetractStatus("Success");
                m_retries = 0;
            } else {
                // Trace from 0: three empty runs each start a rerun and raise the count to 1, 2
                // and 3; the fourth empty run sees 3, reports Failed and resets to 0, so at most
                // four requests go out.
                if (m_retries < 3) {
                    setRetractStatus("Idle");
                    // The new task's onPostExecute can run only after this method returns on the
                    // main thread, so the increment below is done before that task checks
                    // m_retries.
                    startRetract();
                    m_retries++;
                } else {
                    setRetractStatus("Failed");
                    m_retries = 0;
                }
            }

            //notify listeners on the status
            for (IRelatedDataUpdated listener : m_dataUpdatedListener) {
                listener.onDataUpdateStatus(retractStatus);
            }

            super.onPostExecute(result);
        }

    }

}

/*
 * Fetches today's top headline articles over HTTP on an AsyncTask and hands them to registered
 * listeners. startRetract builds a fresh task each time. Its doInBackground sends a GET with
 * today's date and the limitNews count, parses the JSON array reply into ArticleStruct objects and
 * calls onDataUpdate, or calls onDataNotUpdated when the reply carries an error marker.
 * onPostExecute then sets retractStatus, runs the retry counter kept on the outer object and
 * reports the status to each listener. The listener list, m_retries and retractStatus belong to
 * the outer object, so every task it starts shares them.
 */
package com.garlelor.andronewsapp.sync;

import android.app.ProgressDialog;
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

public class HeadlineArticlesFetch {
    /**
     * Used as the worker thread's name in doInBackground.
     */
    public static String TAG = HeadlineArticlesFetch.class.getCanonicalName();

    /**
     * onDataUpdate and onDataNotUpdated are called from doInBackground on the task's worker
     * thread, while onDataUpdateStatus is called from onPostExecute on the UI thread.
     */
    public interface IHeadlineDataUpdated {
        void onDataUpdate(ArrayList<ArticleStruct> headlineArticlesResult);

        void onDataUpdateStatus(String retractStatus);

        void onDataNotUpdated();
    }

    /**
     * Sent as the li request parameter; HeadlineListArticlesFetch also reads it to know how many
     * leading items to skip.
     */
    public final static int limitNews = 5;

    private Context m_ctx = null;
    private int m_retries = 0;
    private String ids = "0";
    /**
     * Holds "Idle", "Success" or "Failed", as set by onPostExecute.
     */
    private String retractStatus = "Idle";
    private ArrayList<IHeadlineDataUpdated> m_dataUpdatedListener = new ArrayList<IHeadlineDataUpdated>();

    public HeadlineArticlesFetch(Context ctx) {
        super();
        m_ctx = ctx;
    }

    public void setRetries(int value) {
        m_retries = value;
    }

    public int getRetries() {
        return m_retries;
    }

    public String getIds() {
        return ids;
    }

    public void setIds(String ids) {
        this.ids = ids;
    }

    public String getRetractStatus() {
        return retractStatus;
    }

    public void setRetractStatus(String retractStatus) {
        this.retractStatus = retractStatus;
    }

    public ArrayList<IHeadlineDataUpdated> getM_dataUpdatedListener() {
        return m_dataUpdatedListener;
    }

    public void setM_dataUpdatedListener(
            ArrayList<IHeadlineDataUpdated> m_dataUpdatedListener) {
        // Keeps the given list object itself, so later setOnDataUpdateListener and
        // removeOnDataUpdateListener calls change that list.
        this.m_dataUpdatedListener = m_dataUpdatedListener;
    }

    public void setOnDataUpdateListener(IHeadlineDataUpdated listener) {
        m_dataUpdatedListener.add(listener);
    }

    public void removeOnDataUpdateListener(IHeadlineDataUpdated listener) {
        m_dataUpdatedListener.remove(listener);
    }

    public class headlineArticlesAsyncHttpRetract extends
            AsyncTask<Void, Void, Void> {
        ArrayList<ArticleStruct> headlineArticlesResult = new ArrayList<ArticleStruct>();
        /**
         * Built with m_ctx when the task object is created; shown in onPreExecute and dismissed in
         * onPostExecute.
         */
        private ProgressDialog dialog = new ProgressDialog(m_ctx);

        @Override
        protected Void doInBackground(Void... params) {
            Thread.currentThread().setName(TAG);

            HttpHandler httpHandler = new HttpHandler();
            // Stays empty if the request throws; new JSONArray("") then throws JSONException, so
            // the article list stays empty and onPostExecute retries.
            String result = "";
            try {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd",
                        Locale.US);
                // The date is formatted in the device's default time zone, with ASCII digits.
                String myDate = sdf.format(new Date());
                String pageSource = "http://www.portal.example/datafetch/headlines.php?lu="
                        + Uri.encode(myDate)
                        + "&li="
                        + Uri.encode(String.valueOf(limitNews));
                result = httpHandler.execute(pageSource, "GET", "");
            } catch (Exception e) {
                e.printStackTrace();
            }

            // check if returning error from HttpHandler
            if (result.contains("HttpResponse:") || result.contains("InputStreamReader:") || result.contains("BufferedReader:")) {
                // On this path no articles are added, so onPostExecute also counts it as a failed
                // attempt.
                for (IHeadlineDataUpdated listener : m_dataUpdatedListener) {
                    listener.onDataNotUpdated();
                }
            } else {
                // no error
                try {
                    // If an element is not a JSON object, getJSONObject throws and onDataUpdate is
                    // skipped. Any articles already added stay in the list, and onPostExecute
                    // still reports Success for them.
                    JSONArray ja = new JSONArray(result);
                    for (int i = 0; i < ja.length(); i++) {
                        JSONObject jo = ja.getJSONObject(i);
                        ArticleStruct as = new ArticleStruct();
                        as.fromJSONObject(jo);
                        headlineArticlesResult.add(as);
                    }

                    for (IHeadlineDataUpdated listener : m_dataUpdatedListener) {
                        listener.onDataUpdate(headlineArticlesResult);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return null;
        }

        @Override
        protected void onPreExecute() {

            dialog.setMessage("Loading...");
            dialog.show();
        }

        @Override
        protected void onPostExecute(Void result) {
            if (dialog.isShowing())
                dialog.dismiss();

            if (headlineArticlesResult.size() > 0) {
                setRetractStatus("Success");
                m_retries = 0;
            } else {
                // An empty result, whether from an error, bad JSON or an empty reply, starts a new
                // task up to three times. m_retries is reset on success and once the attempts are
                // exhausted, so each fetch gets its own three retries.
                if (m_retries < 3) {
                    setRetractStatus("Idle");
                    // Trace: the first failure sees m_retries 0, retries and sets it to 1; then 2,
                    // then 3. The fourth failed attempt sees 3 and reports Failed, so one fetch
                    // makes at most four requests.
                    startRetract();
                    // Incrementing after execute still comes first, because the new task's
                    // onPostExecute also runs on the UI thread and cannot start before this method
                    // returns.
                    m_retries++;
                } else {
                    setRetractStatus("Failed");
                    m_retries = 0;
                }
            }

            // Listeners receive the status even while a retry is still pending; during a retry it
            // is "Idle".
            for (IHeadlineDataUpdated listener : m_dataUpdatedListener) {
                listener.onDataUpdateStatus(retractStatus);
            }
            super.onPostExecute(result);
        }
    }

    public void startRetract() {
        // An AsyncTask instance can run only once, so each call builds a new one.
        headlineArticlesAsyncHttpRetract hahr = new headlineArticlesAsyncHttpRetract();
        hahr.execute();
    }
}

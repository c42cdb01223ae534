/*
 * Loads headline lists in two modes, each on its own AsyncTask, and reports them to the
 * IDataUpdated listeners. startFirstRetract asks for today's headlines with limitNews +
 * HeadlineArticlesFetch.limitNews items and drops the first HeadlineArticlesFetch.limitNews of
 * them, then delivers the rest through onDataUpdate behind a progress dialog. startOldRetract
 * pages into history with a date and time cursor held in lastOldDate and lastOldTime, and delivers
 * through onHistoryDataUpdate with no dialog. Both task types share m_retries, retractStatus and
 * the listener list, and each applies the same retry rule in onPostExecute.
 */
package com.garlelor.andronewsapp.sync;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.garlelor.andronewsapp.struct.ArticleStruct;
import com.garlelor.andronewsapp.utils.HttpHandler;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HeadlineListArticlesFetch {
    public static String TAG = "HeadlineListArticlesFetch";

    /**
     * onDataUpdate, onHistoryDataUpdate and onDataNotUpdated are called on a task's worker thread
     * from doInBackground; onDataUpdateStatus is called on the UI thread from onPostExecute.
     */
    public interface IDataUpdated {
        void onDataUpdate(ArrayList<ArticleStruct> headlineArticlesResult);

        void onHistoryDataUpdate(ArrayList<ArticleStruct> headlineArticlesResult);

        void onDataUpdateStatus(String retractStatus);

        void onDataNotUpdated();
    }

    private Context m_context = null;
    private int m_retries = 0;
    private String ids = "0";
    /**
     * Page size for history requests; first-page requests add HeadlineArticlesFetch.limitNews to
     * it.
     */
    private int limitNews = 15;
    private String retractStatus = "Idle";
    /**
     * Cursor for history paging; both fields empty means no cursor yet, and the first old fetch
     * fills them with the current time.
     */
    private String lastOldDate = "";
    private String lastOldTime = "";

    private ArrayList<IDataUpdated> m_dataUpdatedListener = new ArrayList<>();

    public HeadlineListArticlesFetch(Context ctx) {
        super();
        m_context = ctx;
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

    /**
     * Splits a "yyyy-MM-dd HH:mm:ss" value into the cursor's two parts. For example, a time of
     * 14:05:30 gives lastOldTime "1405", dropping the seconds. Parsing and formatting both use the
     * default time zone, so the fields match the input. On ParseException both fields keep their
     * earlier values.
     */
    public void setLastOldDateTime(String lastOldDate){
        SimpleDateFormat sdfDateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        SimpleDateFormat sdfTime = new SimpleDateFormat("HHmm", Locale.US);
        try {
            Date oldDate = sdfDateTime.parse(lastOldDate);
            this.lastOldDate = sdfDate.format(oldDate);
            this.lastOldTime = sdfTime.format(oldDate);

         }catch (ParseException e) {
                e.printStackTrace();
         }
    }

    public String getLastOldDate(){
        return this.lastOldDate;
    }

    public String getLastOldTime(){
        return this.lastOldTime;
    }

    public String getRetractStatus() {
        return retractStatus;
    }

    public void setRetractStatus(String retractStatus) {
        this.retractStatus = retractStatus;
    }

    public ArrayList<IDataUpdated> getM_dataUpdatedListener() {
        return m_dataUpdatedListener;
    }

    public void setM_dataUpdatedListener(
            ArrayList<IDataUpdated> m_dataUpdatedListener) {
        this.m_dataUpdatedListener = m_dataUpdatedListener;
    }

    public void setOnDataUpdateListener(IDataUpdated listener) {
        m_dataUpdatedListener.add(listener);
    }

    public void removeOnDataUpdateListener(IDataUpdated listener) {
        m_dataUpdatedListener.remove(listener);
    }

    public class firstHeadlineArticlesAsyncHttpRetract extends
            AsyncTask<Void, Void, Void> {
        ArrayList<ArticleStruct> headlineArticlesResult = new ArrayList<ArticleStruct>();
        /**
         * Created with m_context when the task is constructed; shown in onPreExecute and dismissed
         * in onPostExecute.
         */
        private ProgressDialog dialog = new ProgressDialog(m_context);

        @Override
        protected Void doInBackground(Void... params) {
            Thread.currentThread().setName(TAG);

            HttpHandler httpHandler = new HttpHandler();
            // Stays empty if the request throws; new JSONArray("") then throws JSONException,
            // leaving the list empty so onPostExecute retries.
            String result = "";
            try {
                // fetch extra items so the ones already covered by HeadlineArticlesFetch can be skipped
                int totalLimits = limitNews + HeadlineArticlesFetch.limitNews;
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                String myDate = sdf.format(new Date());
                String pageSource = "http://www.portal.example/datafetch/headlines.php?lu="
                        + Uri.encode(myDate)
                        + "&li="
                        + Uri.encode(String.valueOf(totalLimits));
                result = httpHandler.execute(pageSource, "GET", "");
            } catch (Exception e) {
                e.printStackTrace();
            }

            // check if returning error from HttpHandler
            if (result.contains("HttpResponse:") || result.contains("InputStreamReader:") || result.contains("BufferedReader:")) {
                for (IDataUpdated listener : m_dataUpdatedListener) {
                    listener.onDataNotUpdated();
                }
            } else {
                // no error
                try {
                    JSONArray ja = new JSONArray(result);
                    // Example: with the default limits, 20 items are requested and indices 5 to 19
                    // are kept, giving 15 articles. If the reply has 5 or fewer items,
                    // onDataUpdate receives an empty list and onPostExecute treats the fetch as
                    // failed.
                    for (int i = HeadlineArticlesFetch.limitNews; i < ja.length(); i++) {
                        JSONObject jo = ja.getJSONObject(i);
                        ArticleStruct as = new ArticleStruct();
                        as.fromJSONObject(jo);
                        headlineArticlesResult.add(as);
                    }

                    for (IDataUpdated listener : m_dataUpdatedListener) {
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

        protected void onPreExecute() {

            dialog.setMessage("Loading...");
            dialog.show();
        }

        protected void onPostExecute(Void result) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }

            // Success is only set by a non-empty result; a retry sets the status to "Idle", and
            // listeners still receive that status.
            if (headlineArticlesResult.size() > 0) {
                setRetractStatus("Success");
                m_retries = 0;
            } else {
                // re-fetch 3 times
                if (m_retries < 3) {
                    setRetractStatus("Idle");
                    // A retry restarts the first-page request, using the date at the moment it
                    // runs.
                    startFirstRetract();
                    m_retries++;
                } else {
                    setRetractStatus("Failed");
                    m_retries = 0;
                }
            }

            for (IDataUpdated listener : m_dataUpdatedListener) {
                listener.onDataUpdateStatus(retractStatus);
            }

            super.onPostExecute(result);
        }
    }

    /**
     * Each call needs a new task because an AsyncTask instance can run only once.
     */
    public void startFirstRetract() {
        firstHeadlineArticlesAsyncHttpRetract fhahr = new firstHeadlineArticlesAsyncHttpRetract();
        fhahr.execute();
    }

    public class oldHeadlineArticlesAsyncHttpRetract extends
            AsyncTask<Void, Void, Void> {
        ArrayList<ArticleStruct> headlineArticlesResult = new ArrayList<ArticleStruct>();

        @Override
        protected Void doInBackground(Void... params) {
            Thread.currentThread().setName(TAG);

            // Requests the page of history before the cursor, limitNews items long.
            HttpHandler httpHandler = new HttpHandler();
            String result = "";
            try {
                SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                SimpleDateFormat sdfTime = new SimpleDateFormat("HHmm", Locale.US);
                String myDate;
                String myTime;
                Date currentDate = new Date();

                // True only while both fields still hold their initial empty values. Once they are
                // set here or by setLastOldDateTime, the stored cursor is sent instead.
                if (lastOldDate == "" &&  lastOldTime== "") {
                    myDate = sdfDate.format(currentDate);
                    myTime = sdfTime.format(currentDate);
                    // The current time becomes the cursor, so a retry of this task sends the same
                    // date and time. Nothing in this class moves the cursor after a reply; only
                    // setLastOldDateTime changes it.
                    lastOldDate = myDate;
                    lastOldTime = myTime;
                } else {
                    myDate = lastOldDate;
                    myTime = lastOldTime;
                }

                // tm carries the cursor time in HHmm form, for example "0930" for 09:30.
                String pageSource = "http://www.portal.example/datafetch/headlinesScrollHistory.php?lu="
                        + Uri.encode(myDate)
                        + "&tm="
                        + Uri.encode(myTime)
                        + "&li="
                        + Uri.encode(String.valueOf(limitNews));
                result = httpHandler.execute(pageSource, "GET", "");
            } catch (Exception e) {
                e.printStackTrace();
            }

            // check if returning error from HttpHandler
            if (result.contains("HttpResponse:") || result.contains("InputStreamReader:") || result.contains("BufferedReader:")) {
                for (IDataUpdated listener : m_dataUpdatedListener) {
                    listener.onDataNotUpdated();
                }
            } else {
                // no error
                try {
                    JSONArray ja = new JSONArray(result);
                    for (int i = 0; i < ja.length(); i++) {
                        JSONObject jo = ja.getJSONObject(i);
                        ArticleStruct as = new ArticleStruct();
                        as.fromJSONObject(jo);
                        headlineArticlesResult.add(as);
                    }

                    for (IDataUpdated listener : m_dataUpdatedListener) {
                        // History results go to onHistoryDataUpdate, so listeners can keep them
                        // apart from first-page results.
                        listener.onHistoryDataUpdate(headlineArticlesResult);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return null;
        }

        /**
         * No dialog is shown while loading history pages.
         */
        protected void onPreExecute() {

        }

        /**
         * Same rule as the first-page task: a non-empty list means Success. Otherwise the request
         * is retried up to three more times with the same cursor, and then Failed is reported and
         * m_retries is reset.
         */
        protected void onPostExecute(Void result) {

            if (headlineArticlesResult.size() > 0) {
                setRetractStatus("Success");
                m_retries = 0;
            } else {
                if (m_retries < 3) {
                    setRetractStatus("Idle");
                    startOldRetract();
                    m_retries++;
                } else {
                    setRetractStatus("Failed");
                    m_retries = 0;
                }
            }

            for (IDataUpdated listener : m_dataUpdatedListener) {
                listener.onDataUpdateStatus(retractStatus);
            }

            super.onPostExecute(result);
        }
    }

    public void startOldRetract() {
        // A new task is built on each call because an AsyncTask instance can execute only once.
        oldHeadlineArticlesAsyncHttpRetract ohahr = new oldHeadlineArticlesAsyncHttpRetract();
        ohahr.execute();
    }

}

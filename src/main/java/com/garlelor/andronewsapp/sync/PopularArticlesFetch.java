/*
 * Downloads a JSON array of articles over HTTP GET on a worker thread and reports the outcome to
 * every registered IPopularDataUpdated listener; the request is for today's date or for the date
 * held in lastOldDate. Each start call builds a fresh inner AsyncTask. Its onPreExecute shows a
 * progress dialog and resets retractStatus, its doInBackground fetches and parses the body, and
 * its onPostExecute hides the dialog and sets the final status. Both task classes read the outer
 * limitNews, lastOldDate, retractStatus and listener list as each step runs rather than copying
 * them at start. Parsed lists reach onDataUpdate or onHistoryDataUpdate from the worker thread,
 * while onDataSetChanged, onRefreshCompleted and onDataUpdateStatus follow on the main thread.
 */
package com.garlelor.andronewsapp.sync;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import com.garlelor.andronewsapp.struct.ArticleStruct;
import com.garlelor.andronewsapp.utils.HttpHandler;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * handles the remote data retrieval of the popular articles
 */

public class PopularArticlesFetch {


    /**
     * Each task also renames its worker thread to this value at the start of doInBackground.
     */
    public static String TAG = "PopularArticlesFetch";

    private Context m_ctx = null;


    // filter parameters
    private String limitNews = "10";

    /**
     * The history fetch asks for the popular articles up to this date ("yyyy-MM-dd ...").
     */
    public String getLastOldDate() {
        return lastOldDate;
    }

    public void setLastOldDate(String lastOldDate) {
        this.lastOldDate = lastOldDate;
    }

    /**
     * Empty by default, so set it before startHistoryRetract: an unparseable value makes the date
     * parse throw, no request is sent, and the run ends as Failed with the error toast.
     */
    private String lastOldDate = "";

    //status of the update
    private String retractStatus = "NoInternetConnection";

    /**
     * Between onPreExecute and onPostExecute this returns "NoInternetConnection"; once a run ends
     * it is "Success" if at least one article was parsed, otherwise "Failed".
     */
    public String getRetractStatus() {
        return retractStatus;
    }

    public void setRetractStatus(String retractStatus) {
        this.retractStatus = retractStatus;
    }

    //list of the delegates
    private ArrayList<IPopularDataUpdated> m_dataUpdatedListener = new ArrayList<IPopularDataUpdated>();


    /**
     * Replaces the list outright without copying, so later add and remove calls and every
     * notification act on the caller's list.
     */
    public void setM_dataUpdatedListener(ArrayList<IPopularDataUpdated> mDataUpdatedListener) {
        m_dataUpdatedListener = mDataUpdatedListener;
    }


    /**
     * constructor
     */
    public PopularArticlesFetch(Context ctx) {
        m_ctx = ctx;
    }

    public String getLimitNews() {
        return limitNews;
    }

    public void setLimitNews(String limitNews) {
        this.limitNews = limitNews;
    }


    public ArrayList<IPopularDataUpdated> getM_dataUpdatedListener() {
        return m_dataUpdatedListener;
    }




    /**
     * Appends without a duplicate check: a listener added twice is called twice per event, and
     * each remove call takes out only one occurrence.
     */
    public void setOnDataUpdateListener(IPopularDataUpdated listener) {
        this.m_dataUpdatedListener.add(listener);
    }

    public void removeOnDataUpdateListener(IPopularDataUpdated listener) {
        this.m_dataUpdatedListener.remove(listener);
    }


    /**
     * Run the fetch function
     */
    public void startRetract() {
        // A new task is built per run because an AsyncTask instance can be executed only once;
        // call this from the main thread, where execute runs onPreExecute straight away.
        popularArticlesAsyncHttpRetract pahr = new popularArticlesAsyncHttpRetract();
        pahr.execute();
    }

    /**
     * Run the fetch History function
     */

    public void startHistoryRetract() {
        // Same flow as startRetract, but against the scroll-history endpoint. Results arrive
        // through onHistoryDataUpdate.
        historyPopularArticlesAsyncHttpRetract hpahr = new historyPopularArticlesAsyncHttpRetract();
        hpahr.execute();
    }


    //delegate functions
    public interface IPopularDataUpdated {
        /**
         * Called once at the end of each run on the main thread, with "Success" or "Failed".
         */
        public void onDataUpdateStatus(String status);

        /**
         * Called from the worker thread, so implementations that touch views have to hand work to
         * the main thread; it still fires for an empty array, and not at all when the body is not
         * a JSON array.
         */
        public void onDataUpdate(ArrayList<ArticleStruct> popularArticles);

        /**
         * Sent, also from the worker thread, only when the response contains one of the
         * HttpHandler error markers.
         */
        public void onDataNotUpdated();

        /**
         * Fires on the main thread after every run, success or not, before onRefreshCompleted.
         */
        public void onDataSetChanged();

        public void onHistoryDataUpdate(ArrayList<ArticleStruct> popularArticles);

        public void onRefreshCompleted();
    }

    //popularArticlesAsyncHttpRetract
    public class popularArticlesAsyncHttpRetract
            extends AsyncTask<Void, Void, Void> {

        ArrayList<ArticleStruct> popularArticlesResult;
        /**
         * Created together with the task from m_ctx; it is shown in onPreExecute and dismissed in
         * onPostExecute whatever the outcome.
         */
        private ProgressDialog dialog = new ProgressDialog(m_ctx);


        @Override
        protected Void doInBackground(Void... arg0) {

            Thread.currentThread().setName(TAG);

            // retract data from the server
            HttpHandler httpHandler = new HttpHandler();
            String result = "";
            try {
                // Today's date in ASCII digits. The query becomes "lu=<today as
                // yyyy-MM-dd>&li=10" with the default limit.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                // SimpleDateFormat uses the device's default time zone, so this is the local
                // calendar day.
                String myDate = sdf.format(new Date());

                String pageSource = "http://www.newsfeed.example/datafetch/populars.php?lu="
                        + Uri.encode(myDate)
                        + "&li="
                        + Uri.encode(limitNews);
                // Any exception leaves result as the empty string, which passes the marker check
                // below and then fails JSON parsing, so neither onDataUpdate nor onDataNotUpdated
                // is sent for this run.
                result = httpHandler.execute(pageSource, "GET", "");
            } catch (Exception e) {
                e.printStackTrace();
            }

            //validate result
            if (!result.contains("HttpResponse:")
                    && !result.contains("InputStreamReader:")
                    && !result.contains("BufferedReader:")) {
                try {
                    // Assigned before parsing, so a parse failure leaves an empty list rather than
                    // null; if an element fails after others were added, the partial list is never
                    // sent to listeners, yet onPostExecute counts it and reports Success.
                    popularArticlesResult = new ArrayList<ArticleStruct>();
                    // A body of "[]" gives an empty list that listeners still receive through
                    // onDataUpdate, after which the run ends as Failed.
                    JSONArray ja = new JSONArray(result);
                    for (int i = 0; i < ja.length(); i++) {
                        JSONObject jo = ja.getJSONObject(i);
                        ArticleStruct as = new ArticleStruct();
                        as.fromJSONObject(jo);

                        popularArticlesResult.add(as);
                    }

                    //notify listeners
                    for (IPopularDataUpdated listener : m_dataUpdatedListener) {
                        listener.onDataUpdate(popularArticlesResult);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            //there was a failure
            else {
                for (IPopularDataUpdated listener : m_dataUpdatedListener) {
                    listener.onDataNotUpdated();
                }
            }

            return null;
        }

        @Override
        protected void onPreExecute() {

            this.dialog.setMessage("Loading...");
            // Shown before the worker starts and dismissed only in onPostExecute, so it stays up
            // for the whole request.
            this.dialog.show();

            //initialize status
            setRetractStatus("NoInternetConnection");

        }


        @Override
        protected void onPostExecute(Void result) {

            //notify downloading status
            for (IPopularDataUpdated listener : m_dataUpdatedListener) {
                // These two callbacks run before the status is set below, so getRetractStatus
                // still returns "NoInternetConnection" inside them.
                listener.onDataSetChanged();
            }

            //notify refresh completed
            for (IPopularDataUpdated listener : m_dataUpdatedListener) {
                listener.onRefreshCompleted();
            }


            // hide dialog
            if (dialog.isShowing()) {
                dialog.dismiss();
            }


            // notify status of the retrieval
            if (popularArticlesResult != null && popularArticlesResult.size() > 0) {
                // The list is null when an error marker skipped parsing and empty when parsing
                // failed or the array was empty; both cases take the Failed branch with its toast.
                setRetractStatus("Success");
            } else {
                Toast.makeText(m_ctx, "Error Loading Article",
                        Toast.LENGTH_SHORT).show();
                setRetractStatus("Failed");
            }

            for (IPopularDataUpdated listener : m_dataUpdatedListener) {
                // Listeners receive the final status only after the dialog is gone and any toast
                // is shown.
                listener.onDataUpdateStatus(retractStatus);
            }

            super.onPostExecute(result);
        }

    }



    // historyPopularArticlesAsyncHttpRetract
    public class historyPopularArticlesAsyncHttpRetract
            extends AsyncTask<Void, Void, Void> {

        ArrayList<ArticleStruct> popularArticlesResult;
        /**
         * Same lifecycle as the popular task; only the endpoint, the date source and the callback
         * that receives the list differ.
         */
        private ProgressDialog dialog = new ProgressDialog(m_ctx);


        @Override
        protected Void doInBackground(Void... arg0) {

            Thread.currentThread().setName(TAG);

            // retract data from the server
            HttpHandler httpHandler = new HttpHandler();
            String result = "";
            try {
                // Same query shape as the popular fetch, with the date of lastOldDate and limitNews.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                // Parsing then reformatting keeps only the leading yyyy-MM-dd part of lastOldDate,
                // because parse stops after the pattern and ignores trailing text such as a time;
                // a value that doesn't start with such a date throws here.
                String myDate = sdf.format(sdf.parse(lastOldDate));
                String pageSource = "http://www.newsfeed.example/datafetch/popularsScrollHistory.php?lu="
                        + Uri.encode(myDate) + "&li=" + Uri.encode(limitNews);
                // With the default limit the query ends in "&li=10", as in the popular fetch.
                result = httpHandler.execute(pageSource, "GET", "");
            } catch (Exception e) {
                e.printStackTrace();
            }

            //validate result
            if (!result.contains("HttpResponse:")
                    && !result.contains("InputStreamReader:")
                    && !result.contains("BufferedReader:")) {
                try {
                    popularArticlesResult = new ArrayList<ArticleStruct>();
                    JSONArray ja = new JSONArray(result);
                    for (int i = 0; i < ja.length(); i++) {
                        JSONObject jo = ja.getJSONObject(i);
                        ArticleStruct as = new ArticleStruct();
                        as.fromJSONObject(jo);
                        popularArticlesResult.add(as);
                    }

                    //notify listeners
                    for (IPopularDataUpdated listener : m_dataUpdatedListener) {
                        // History results go to onHistoryDataUpdate instead of onDataUpdate, again
                        // from the worker thread.
                        listener.onHistoryDataUpdate(popularArticlesResult);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            //there was a failure
            else {
                for (IPopularDataUpdated listener : m_dataUpdatedListener) {
                    // Failure uses the same onDataNotUpdated callback as the popular fetch, so a
                    // listener can't tell from it which fetch failed.
                    listener.onDataNotUpdated();
                }
            }

            return null;
        }


        @Override
        protected void onPreExecute() {

            this.dialog.setMessage("Loading...");
            this.dialog.show();

            //initialize status
            setRetractStatus("NoInternetConnection");
        }


        @Override
        protected void onPostExecute(Void result) {

            //notify downloading status
            for (IPopularDataUpdated listener : m_dataUpdatedListener) {
                listener.onDataSetChanged();
            }

            //notify refresh completed
            for (IPopularDataUpdated listener : m_dataUpdatedListener) {
                listener.onRefreshCompleted();
            }


            // hide dialog
            if (dialog.isShowing()) {
                dialog.dismiss();
            }


            // notify status of the retrieval
            if (popularArticlesResult != null && popularArticlesResult.size() > 0) {
                // An empty array counts as Failed here too and shows the same toast.
                setRetractStatus("Success");
            } else {
                Toast.makeText(m_ctx, "Error Loading Article",
                        Toast.LENGTH_SHORT).show();
                setRetractStatus("Failed");
            }

            for (IPopularDataUpdated listener : m_dataUpdatedListener) {
                listener.onDataUpdateStatus(retractStatus);
            }

            super.onPostExecute(result);
        }

    }

}

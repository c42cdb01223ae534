/*
 * Loads lists of popular articles over HTTP and hands them to registered IPopularDataUpdated
 * listeners through three tasks of the same shape. Each task builds a query from a date, a flag
 * value and limitNews. It then parses the JSON array into ArticleStruct objects on the worker
 * thread and passes them to onDataUpdate, flagged true for the first and newer fetches and false
 * for the older one. On the UI thread each task then calls onDataSetChanged and
 * onRefreshCompleted. Only the first fetch shows a loading dialog and sets and reports
 * retractStatus; the older fetch reads lastOldDate, which callers set beforehand.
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

public class NewPopularArticlesFetch {

    /**
     * Used here only for the first fetch's dialog and its error toast.
     */
    private Context m_ctx = null;
    public static String TAG = "NewPopularArticlesFetch";
    /**
     * Sent as li by all three tasks; it is held as a string and placed in the query as it is.
     */
    private String limitNews="10";
    /**
     * Date the older fetch queries, expected in yyyy-MM-dd form; only setLastOldDate changes it.
     */
    private String lastOldDate="";
    /**
     * Reset to this value when the first fetch begins, and set to "Success" or "Failed" when that
     * fetch ends; the newer and older fetches leave it unchanged.
     */
    private String retractStatus="NoInternetConnection";
    private ArrayList<IPopularDataUpdated> m_dataUpdatedListener = new ArrayList<>();

    public NewPopularArticlesFetch(Context ctx) {
        this.m_ctx = ctx;
    }


    public String getLimitNews() {
        return limitNews;
    }

    public void setLimitNews(String limitNews) {
        this.limitNews = limitNews;
    }

    public String getLastOldDate() {
        return lastOldDate;
    }

    public void setLastOldDate(String lastOldDate) {
        this.lastOldDate = lastOldDate;
    }

    public String getRetractStatus() {
        return retractStatus;
    }

    public void setRetractStatus(String retractStatus) {
        this.retractStatus = retractStatus;
    }

    public ArrayList<IPopularDataUpdated> getM_dataUpdatedListener() {
        return m_dataUpdatedListener;
    }

    public void setM_dataUpdatedListener(ArrayList<IPopularDataUpdated> m_dataUpdatedListener) {
        // Replaces the whole list, so listeners added earlier stop getting callbacks.
        this.m_dataUpdatedListener = m_dataUpdatedListener;
    }

    public void setOnDataUpdateListener(IPopularDataUpdated listener) {
        // ArrayList accepts duplicates, so a listener added twice is called twice for each event.
        this.m_dataUpdatedListener.add(listener);
    }

    public void removeOnDataUpdateListener(IPopularDataUpdated listener) {
        this.m_dataUpdatedListener.remove(listener);
    }

    public void startFirstRetract() {
        // A new task is built on each call because an AsyncTask instance can execute only once.
        firstPopularArticlesAsyncHttpRetract fpahr = new firstPopularArticlesAsyncHttpRetract();
        fpahr.execute();
    }

    public void startNewRetract() {
        newPopularArticlesAsyncHttpRetract npahr = new newPopularArticlesAsyncHttpRetract();
        npahr.execute();
    }

    public void startOldRetract() {
        oldPopularArticlesAsyncHttpRetract opahr = new oldPopularArticlesAsyncHttpRetract();
        opahr.execute();
    }

    public class firstPopularArticlesAsyncHttpRetract extends AsyncTask<Void, Void, Void> {
        private ProgressDialog dialog = new ProgressDialog(m_ctx);
        /**
         * Created inside the parse block, so it is null only when the marker check failed. A parse
         * error after that leaves it empty or partly filled, not null.
         */
        ArrayList<ArticleStruct> popularArticlesResult;

        @Override
        protected Void doInBackground(Void... params) {
            Thread.currentThread().setName(NewPopularArticlesFetch.TAG);
            HttpHandler httpHandler = new HttpHandler();
            String result = "";

            try {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                String myDate = sdf.format(new Date());
                String pageSource = "http://www.feedhost.example/datafetch/populars.php?lu=" + Uri.encode(myDate) + "&na=" + Uri.encode("0") + "&li=" + Uri.encode(limitNews);
                result = httpHandler.execute(pageSource, "GET", "");
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // A response holding any of these markers counts as a failed read: listeners get
            // onDataNotUpdated and nothing is parsed.
            if (result.contains("HttpResponse:") || result.contains("InputStreamReader:") || result.contains("BufferedReader:")) {
                for(IPopularDataUpdated listener: m_dataUpdatedListener)
                {
                    listener.onDataNotUpdated();
                }
            } else {
                try {
                    popularArticlesResult = new ArrayList<ArticleStruct>();
                    JSONArray ja = new JSONArray(result);
                    for (int i = 0; i < ja.length(); i++) {
                        JSONObject jo = ja.getJSONObject(i);
                        ArticleStruct as = new ArticleStruct();
                        as.fromJSONObject(jo);
                        popularArticlesResult.add(as);
                    }

                    for(IPopularDataUpdated listener: m_dataUpdatedListener)
                    {
                        // Runs on the worker thread, before onPostExecute sends onDataSetChanged
                        // on the UI thread.
                        listener.onDataUpdate(true,popularArticlesResult);
                    }

                } catch (JSONException ex) {
                    // An entry that fails to parse stops the loop. Records added before it still
                    // count as success in onPostExecute, but listeners are not handed them.
                    ex.printStackTrace();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            this.dialog.setMessage("Loading...");
            this.dialog.show();
            // While the request runs, getRetractStatus reports this value instead of the outcome
            // of an earlier run.
            setRetractStatus("NoInternetConnection");
        }

        @Override
        protected void onPostExecute(Void result) {
            // These callbacks fire before the dialog closes and before the status below is
            // decided, so a listener reading getRetractStatus here still sees
            // "NoInternetConnection".
            for(IPopularDataUpdated listener: m_dataUpdatedListener)
            {
                listener.onDataSetChanged();
            }

            for(IPopularDataUpdated listener: m_dataUpdatedListener)
            {
                listener.onRefreshCompleted();
            }

            if (this.dialog.isShowing()) {
                this.dialog.dismiss();
            }

            // the list stays null when the request itself failed
            if (this.popularArticlesResult != null && this.popularArticlesResult.size() > 0) {
                setRetractStatus("Success");
            } else {
                // No retry happens here: an empty or failed load shows the toast and ends as
                // "Failed".
                Toast.makeText(m_ctx, "Error Loading Article", Toast.LENGTH_SHORT).show();
                setRetractStatus("Failed");
            }

            for(IPopularDataUpdated listener: m_dataUpdatedListener)
            {
                listener.onDataUpdateStatus(retractStatus);
            }
            super.onPostExecute(result);
        }
    }


    /**
     * Shows no dialog and changes no status. Listeners get onDataUpdate or onDataNotUpdated, then
     * the two completion callbacks.
     */
    public class newPopularArticlesAsyncHttpRetract extends AsyncTask<Void, Void, Void> {
        ArrayList<ArticleStruct> popularArticlesResult;

        @Override
        protected Void doInBackground(Void... params) {
            Thread.currentThread().setName(NewPopularArticlesFetch.TAG);
            HttpHandler httpHandler = new HttpHandler();
            String result = "";

            try {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                String myDate = sdf.format(new Date());
                // "na" is "1" here and "0" for the first and older fetches; the older fetch also
                // sends the date of lastOldDate instead of today's.
                String pageSource = "http://www.feedhost.example/datafetch/populars.php?lu=" + Uri.encode(myDate) + "&na=" + Uri.encode("1") + "&li=" + Uri.encode(limitNews);
                result = httpHandler.execute(pageSource, "GET", "");
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            if (result.contains("HttpResponse:") || result.contains("InputStreamReader:") || result.contains("BufferedReader:")) {
                for(IPopularDataUpdated listener: m_dataUpdatedListener)
                {
                    listener.onDataNotUpdated();
                }
            } else {
                try {
                    popularArticlesResult = new ArrayList<ArticleStruct>();
                    JSONArray ja = new JSONArray(result);
                    for (int i = 0; i < ja.length(); i++) {
                        JSONObject jo = ja.getJSONObject(i);
                        ArticleStruct as = new ArticleStruct();
                        as.fromJSONObject(jo);
                        popularArticlesResult.add(as);
                    }

                    for(IPopularDataUpdated listener: m_dataUpdatedListener)
                    {
                        // The flag is true here as for the first fetch, so listeners cannot tell
                        // newer results from a first load by the flag alone.
                        listener.onDataUpdate(true,popularArticlesResult);
                    }

                } catch (JSONException ex) {
                    ex.printStackTrace();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            return null;
        }


        @Override
        protected void onPostExecute(Void result) {
            // The completion callbacks fire even when nothing was loaded, so they mark the end of
            // an attempt, not its success.
            for(IPopularDataUpdated listener: m_dataUpdatedListener)
            {
                listener.onDataSetChanged();
            }

            for(IPopularDataUpdated listener: m_dataUpdatedListener)
            {
                listener.onRefreshCompleted();
            }

            super.onPostExecute(result);
        }
    }


    /**
     * Shows no dialog and changes no status. It queries from lastOldDate and flags its results
     * false.
     */
    public class oldPopularArticlesAsyncHttpRetract extends AsyncTask<Void, Void, Void> {
        ArrayList<ArticleStruct> popularArticlesResult;

        @Override
        protected Void doInBackground(Void... params) {
            Thread.currentThread().setName(NewPopularArticlesFetch.TAG);
            HttpHandler httpHandler = new HttpHandler();
            String result = "";

            try {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                // Parsing and reformatting makes lastOldDate pass through yyyy-MM-dd. A value that
                // does not parse throws here, so no request is sent, result stays empty and the
                // JSON parse below fails.
                String myDate = sdf.format(sdf.parse(lastOldDate));
                String pageSource = "http://www.feedhost.example/datafetch/populars.php?lu=" + Uri.encode(myDate) + "&na=" + Uri.encode("0") + "&li=" + Uri.encode(limitNews);
                result = httpHandler.execute(pageSource, "GET", "");
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            if (result.contains("HttpResponse:") || result.contains("InputStreamReader:") || result.contains("BufferedReader:")) {
                for(IPopularDataUpdated listener: m_dataUpdatedListener)
                {
                    listener.onDataNotUpdated();
                }
            } else {
                try {
                    // Created before parsing, so a failed parse leaves an empty list rather than
                    // null.
                    popularArticlesResult = new ArrayList<ArticleStruct>();
                    JSONArray ja = new JSONArray(result);
                    for (int i = 0; i < ja.length(); i++) {
                        JSONObject jo = ja.getJSONObject(i);
                        ArticleStruct as = new ArticleStruct();
                        as.fromJSONObject(jo);
                        popularArticlesResult.add(as);
                    }

                    for(IPopularDataUpdated listener: m_dataUpdatedListener)
                    {
                        // false marks these as older results for the listener.
                        listener.onDataUpdate(false,popularArticlesResult);
                    }

                } catch (JSONException ex) {
                    ex.printStackTrace();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            return null;
        }


        @Override
        protected void onPostExecute(Void result) {
            // Sent whatever the outcome, right after doInBackground finishes.
            for(IPopularDataUpdated listener: m_dataUpdatedListener)
            {
                listener.onDataSetChanged();
            }

            for(IPopularDataUpdated listener: m_dataUpdatedListener)
            {
                listener.onRefreshCompleted();
            }

            super.onPostExecute(result);
        }
    }


    public interface IPopularDataUpdated {
        /**
         * isFirstRetract is true for the first and newer fetches and false for the older one;
         * called on the worker thread.
         */
        void onDataUpdate(boolean isFirstRetract, ArrayList<ArticleStruct> result);
        /**
         * Sent only by the first fetch, after its dialog has closed.
         */
        void onDataUpdateStatus(String status);
        /**
         * Called when the response carried an error marker; the completion callbacks still follow.
         */
        void onDataNotUpdated();
        /**
         * Called first in every task's onPostExecute, whatever the outcome.
         */
        void onDataSetChanged();
        /**
         * Called right after onDataSetChanged in every task.
         */
        void onRefreshCompleted();

    }
}

/*
 * Fetches search results as JSON arrays over HTTP on AsyncTask worker threads and passes them to
 * registered IDataUpdated listeners. Each start method builds and executes a fresh task, and the
 * three tasks differ only in the date sent, the final query value and the newsearch flag they
 * report. All tasks read the shared title, lastOldDate and listener list, so title (and
 * lastOldDate for startOldRetract) must be set before starting. After the background parse,
 * onPostExecute runs on the UI thread and calls onDataSetChanged, then onRefreshCompleted. Only
 * the first-load task shows a progress dialog and reports a success flag.
 */
package com.garlelor.andronewsapp.sync;

import android.app.ProgressDialog;
import android.content.Context;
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

public class SearchArticlesFetch   {
    /**
     * Per task, onDataUpdate is called from the worker thread only when the response parses, then
     * onDataSetChanged and onRefreshCompleted come from onPostExecute, and for the first load
     * onDataUpdateStatus comes last.
     */
    public interface IDataUpdated {
        void onDataUpdate(boolean newsearch,ArrayList<ArticleStruct> data);
        void onDataSetChanged();
        void onRefreshCompleted();
        void onDataUpdateStatus(Boolean status);
    }


    public static String TAG = "SearchArticlesFetch";
    /**
     * Used to build the progress dialog and the toast; the new-date and old-date tasks skip all
     * network work when it is null.
     */
    private Context m_ctx = null;


    /**
     * Search term URL-encoded into the catids query parameter of every request; empty by default.
     */
    private String title="";
    /**
     * Read only by the old-date task, which parses it as yyyy-MM-dd; if it is empty or unparsable,
     * no request is made, the empty result fails JSON parsing, and listeners get no onDataUpdate.
     */
    private String lastOldDate="";
    /**
     * Success flag of the first-load task: cleared when it starts and set true only when at least
     * one article was parsed.
     */
    private Boolean retractStatus=false;
    /**
     * The setter replaces this whole list, so listeners registered before that call stop receiving
     * callbacks.
     */
    private ArrayList<IDataUpdated> m_dataUpdatedListener = new ArrayList<IDataUpdated>();

    // setter/getter

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLastOldDate() {
        return lastOldDate;
    }

    public void setLastOldDate(String lastOldDate) {
        this.lastOldDate = lastOldDate;
    }

    public Boolean getRetractStatus() {
        return retractStatus;
    }

    public void setRetractStatus(Boolean retractStatus) {
        this.retractStatus = retractStatus;
    }

    public ArrayList<IDataUpdated> getM_dataUpdatedListener() {
        return m_dataUpdatedListener;
    }

    public void setM_dataUpdatedListener(ArrayList<IDataUpdated> m_dataUpdatedListener) {
        this.m_dataUpdatedListener = m_dataUpdatedListener;
    }
    // end setter/getter

    public SearchArticlesFetch(final Context ctx) {
        m_ctx = ctx;
    }

    public void setOnDataUpdateListener(IDataUpdated listener) {
        // Appends without checking for duplicates, so a listener added twice receives every
        // callback twice.
        m_dataUpdatedListener.add(listener);
    }

    public void removeOnDataUpdateListener(IDataUpdated listener) {
        m_dataUpdatedListener.remove(listener);
    }

    /**
     * An AsyncTask instance can run only once, so each start call builds a new task; calls can
     * overlap and all notify the same listeners.
     */
    public void startFirstRetract() {
        firstSearchArticlesAsyncHttpRetract fsahr = new firstSearchArticlesAsyncHttpRetract();
        fsahr.execute();
    }

    public void startNewRetract() {
        newSearchArticlesAsyncHttpRetract nsahr = new newSearchArticlesAsyncHttpRetract();
        nsahr.execute();
    }

    public void startOldRetract() {
        oldSearchArticlesAsyncHttpRetract osahr = new oldSearchArticlesAsyncHttpRetract();
        osahr.execute();
    }

    public class firstSearchArticlesAsyncHttpRetract  extends AsyncTask<Void, Void, Void> {
        ArrayList<ArticleStruct> searchArticlesResult = new ArrayList<ArticleStruct>();
        /**
         * Created from m_ctx when the task object is constructed, on the thread that calls
         * startFirstRetract.
         */
        private ProgressDialog dialog  =  new  ProgressDialog (m_ctx);

        @Override
        protected Void doInBackground(Void... arg0) {
            Thread.currentThread().setName(TAG);
            HttpHandler httpHandler = new HttpHandler();
            String result="";
            try {

                // A new formatter per run keeps SimpleDateFormat unshared between threads; this
                // formats today's date in the device's default time zone as zero-padded
                // year-month-day.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                String myDate = sdf.format(new Date());
                String pageSource = "http://www.feedhost.example/datafetch/search.php?catids=" + android.net.Uri.encode(title) + "&lu=" + android.net.Uri.encode(myDate)+ "&na="+android.net.Uri.encode("0");
                // Any failure leaves result empty, which the JSON parse below rejects, so no
                // onDataUpdate is sent and searchArticlesResult stays empty.
                result = httpHandler.execute(pageSource,"GET","");
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // The response must be a top-level JSON array; each element becomes one
                // ArticleStruct, kept in server order.
                JSONArray ja = new JSONArray(result);
                for (int i = 0; i < ja.length(); i++) {
                    JSONObject jo = ja.getJSONObject(i);
                    ArticleStruct as = new ArticleStruct();
                    as.fromJSONObject(jo);
                    searchArticlesResult.add(as);
                }

                // Runs on the worker thread before onPostExecute and passes newsearch true, as the
                // new-date task does.
                for (IDataUpdated listener : m_dataUpdatedListener)
                    listener.onDataUpdate(true,searchArticlesResult);
            } catch (JSONException jsonError) {
                jsonError.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            dialog.setMessage("Loading...");
            dialog.show();
            // Cleared first so the flag reads false for the whole fetch.
            setRetractStatus(false);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            for (IDataUpdated listener : m_dataUpdatedListener)
                listener.onDataSetChanged();
            for (IDataUpdated listener : m_dataUpdatedListener)
                listener.onRefreshCompleted();
            if(dialog.isShowing())
                dialog.dismiss();
            // The list is empty both after a failed request and after a valid empty array, so both
            // cases show the Error toast and report false.
            if(searchArticlesResult.size()>0) {
                setRetractStatus(true);

            }else{
                Toast.makeText(m_ctx, "Error", Toast.LENGTH_SHORT).show();
                setRetractStatus(false);
            }

            for (IDataUpdated listener : m_dataUpdatedListener)
                listener.onDataUpdateStatus(retractStatus);
            super.onPostExecute(aVoid);
        }
    }


    public class newSearchArticlesAsyncHttpRetract  extends AsyncTask<Void, Void, Void> {



        @Override
        protected Void doInBackground(Void... arg0) {
            // With no context nothing is fetched, but onPostExecute still fires the completion
            // callbacks.
            if(m_ctx != null) {
                Thread.currentThread().setName(TAG);
                HttpHandler httpHandler = new HttpHandler();
                String result="";
                try {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                    String myDate = sdf.format(new Date());
                    // Same request as the first load except that the final parameter is 1 instead
                    // of 0.
                    String pageSource = "http://www.feedhost.example/datafetch/search.php?catids=" + android.net.Uri.encode(title) + "&lu=" + android.net.Uri.encode(myDate)+ "&na=" +android.net.Uri.encode("1");
                    result = httpHandler.execute(pageSource,"GET","");
                }catch (Exception e){
                    e.printStackTrace();
                }
                try {
                    // A fresh list per run, so listeners receive only this batch.
                    ArrayList<ArticleStruct> searchArticlesResult = new ArrayList<ArticleStruct>();
                    JSONArray ja = new JSONArray(result);
                    for (int i = 0; i < ja.length(); i++) {
                        JSONObject jo = ja.getJSONObject(i);
                        ArticleStruct as = new ArticleStruct();
                        as.fromJSONObject(jo);

                        searchArticlesResult.add(as);
                    }
                    for (IDataUpdated listener : m_dataUpdatedListener)
                        listener.onDataUpdate(true,searchArticlesResult);
                } catch (JSONException jsonError) {
                    jsonError.printStackTrace();

                } catch (Exception e) {
                    e.printStackTrace();

                }
            }
            return null;

        }

        @Override
        protected void onPostExecute(Void aVoid) {
            for (IDataUpdated listener : m_dataUpdatedListener)
                listener.onDataSetChanged();
            for (IDataUpdated listener : m_dataUpdatedListener)
                listener.onRefreshCompleted();
            super.onPostExecute(aVoid);
        }
    }


    public class oldSearchArticlesAsyncHttpRetract  extends AsyncTask<Void, Void, Void> {



        @Override
        protected Void doInBackground(Void... arg0) {
            if(m_ctx != null) {
                Thread.currentThread().setName(TAG);
                HttpHandler httpHandler = new HttpHandler();
                String result="";
                try {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                    // Parsing then reformatting normalises lastOldDate; lenient parsing rolls
                    // overflowing fields over (month 13 becomes January of the next year) and
                    // trailing text after the date is ignored.
                    String myDate = sdf.format(sdf.parse(lastOldDate));
                    String pageSource = "http://www.feedhost.example/datafetch/search.php?catids=" + android.net.Uri.encode(title) + "&lu=" + android.net.Uri.encode(myDate.toString()) + "&na=" +android.net.Uri.encode("0");
                    result = httpHandler.execute(pageSource,"GET","");
                }catch (Exception e){
                    e.printStackTrace();
                }
                try {
                    ArrayList<ArticleStruct> searchArticlesResult = new ArrayList<ArticleStruct>();
                    JSONArray ja = new JSONArray(result);
                    for (int i = 0; i < ja.length(); i++) {
                        JSONObject jo = ja.getJSONObject(i);
                        ArticleStruct as = new ArticleStruct();
                        as.fromJSONObject(jo);

                        searchArticlesResult.add(as);
                    }
                    for (IDataUpdated listener : m_dataUpdatedListener)
                        listener.onDataUpdate(false,searchArticlesResult);
                } catch (JSONException jsonError) {
                    jsonError.printStackTrace();

                } catch (Exception e) {
                    e.printStackTrace();

                }
            }
            return null;

        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // These fire whether or not onDataUpdate was called, and this task reports no success
            // status.
            for (IDataUpdated listener : m_dataUpdatedListener)
                listener.onDataSetChanged();
            for (IDataUpdated listener : m_dataUpdatedListener)
                listener.onRefreshCompleted();
            super.onPostExecute(aVoid);
        }
    }




}

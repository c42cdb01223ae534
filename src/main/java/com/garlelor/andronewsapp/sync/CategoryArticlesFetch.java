/*
 * Fetches article lists for a set of category ids from a remote JSON endpoint on AsyncTask workers
 * and hands them to registered listeners. Each of the three inner task classes builds a GET URL
 * from the shared ids, and for older articles also from lastOldDate. It turns the JSON array reply
 * into ArticleStruct objects and passes them to every listener from the background thread. On the
 * main thread each task then sets retractStatus, reschedules itself while the shared m_retries
 * counter is below 3, and reports the status to listeners. ids, and for older fetches lastOldDate,
 * must be set before a start method is called.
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

public class CategoryArticlesFetch {

    public static String TAG = "CategoryArticlesFetch";
    private Context m_ctx = null;
    /**
     * Retry count shared by all three task kinds; each rescheduled attempt after an empty result
     * raises it by one, and any success or final failure puts it back to 0.
     */
    private int m_retries = 0;
    /**
     * Sent URL-encoded in the catids query parameter of every request.
     */
    private String ids = "";
    /**
     * Read only by the older-articles task, which parses it with the yyyy-MM-dd pattern; the empty
     * default does not parse, so no request is made and that task ends with an empty list.
     */
    private String lastOldDate = "";
    /**
     * Holds "Idle", "Success" or "Failed", as set by the tasks' onPostExecute methods.
     */
    private String retractStatus = "Idle";
    private ArrayList<IDataUpdated> m_dataUpdatedListener = new ArrayList<>();

    public CategoryArticlesFetch(Context context) {
        m_ctx = context;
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

    public ArrayList<IDataUpdated> getM_dataUpdatedListener() {
        return m_dataUpdatedListener;
    }

    public void setM_dataUpdatedListener(ArrayList<IDataUpdated> m_dataUpdatedListener) {
        // Replaces the whole list, so listeners added earlier through setOnDataUpdateListener are
        // dropped unless the new list holds them.
        this.m_dataUpdatedListener = m_dataUpdatedListener;
    }

    public void setOnDataUpdateListener(IDataUpdated listener) {
        m_dataUpdatedListener.add(listener);
    }

    public void removeOnDataUpdateListener(IDataUpdated iDataUpdated) {
        m_dataUpdatedListener.remove(iDataUpdated);
    }

    /**
     * Each call creates a new task instance, because an AsyncTask can be executed only once.
     */
    public void startFirstRetract() {
        firstCategoryArticlesAsyncHttpRetract fcahr = new firstCategoryArticlesAsyncHttpRetract();
        fcahr.execute();
    }

    public void startNewRetract() {
        newCategoryArticlesAsyncHttpRetract ncahr = new newCategoryArticlesAsyncHttpRetract();
        ncahr.execute();
    }

    public void startOldRetract() {
        oldCategoryArticlesAsyncHttpRetract ocahr = new oldCategoryArticlesAsyncHttpRetract();
        ocahr.execute();
    }

    public interface IDataUpdated {
        /**
         * isNew is true for the first and newer fetches and false for older ones; this is called
         * from doInBackground, so it runs off the main thread.
         */
        void onDataUpdate(boolean isNew, ArrayList<ArticleStruct> data);

        /**
         * Called from onPostExecute on the main thread once per finished attempt, including
         * attempts that are then retried with status "Idle".
         */
        void onDataUpdateStatus(String status);
    }

    public class firstCategoryArticlesAsyncHttpRetract extends AsyncTask<Void, Void, Void> {
        ArrayList<ArticleStruct> categoryArticlesResult = new ArrayList<>();

        /**
         * Built with the outer Context when the task object is created, so each retry gets its own
         * dialog.
         */
        private ProgressDialog dialog = new ProgressDialog(m_ctx);

        @Override
        protected Void doInBackground(Void... voids) {
            Thread.currentThread().setName(TAG);
            HttpHandler httpHandler = new HttpHandler();
            String pageSource;
            String result = "";
            try {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                String myDate = sdf.format(new Date());
                // Uses today's date in yyyy-MM-dd form under Locale.US, so the digits stay ASCII
                // whatever the device locale.
                pageSource = "http://www.newsfeed.example/datafetch/articles2.php?catids=" + Uri.encode(ids) + "&lu=" + Uri.encode(myDate) + "&na=" + Uri.encode("0");
                result = httpHandler.execute(pageSource, "GET", "");
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // A reply that is not a valid JSON array stops parsing at the first error; entries
                // already added stay in the list, but listeners are not told of them.
                JSONArray ja = new JSONArray(result);
                for (int i = 0; i < ja.length(); ++i) {
                    JSONObject jo = ja.getJSONObject(i);
                    ArticleStruct as = new ArticleStruct();
                    as.fromJSONObject(jo);
                    categoryArticlesResult.add(as);
                }
                // Listeners receive the task's own list object.
                for (IDataUpdated listener : m_dataUpdatedListener) {
                    listener.onDataUpdate(true, categoryArticlesResult);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            dialog.setMessage("Loading...");
            dialog.show();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Closed before any retry, so the rescheduled task can show its own dialog.
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            if (categoryArticlesResult.size() > 0) {
                setRetractStatus("Success");
                m_retries = 0;
            } else {
                // Worked example from m_retries 0: three empty replies raise it to 1, 2 and 3 with
                // a new request each time. The fourth empty reply finds 3 < 3 false, reports
                // "Failed" and resets the count, so at most four requests are made.
                if (m_retries < 3) {
                    setRetractStatus("Idle");
                    startFirstRetract();
                    // The increment after scheduling still comes before the new task's
                    // onPostExecute, which runs later on the same main thread.
                    m_retries = m_retries + 1;
                } else {
                    setRetractStatus("Failed");
                    m_retries = 0;
                }
            }
            // Sent on every outcome, so listeners see "Idle" between retries as well as the final
            // "Success" or "Failed".
            for (IDataUpdated listener : m_dataUpdatedListener)
                listener.onDataUpdateStatus(retractStatus);

            super.onPostExecute(aVoid);
        }
    }

    public class newCategoryArticlesAsyncHttpRetract extends AsyncTask<Void, Void, Void> {
        ArrayList<ArticleStruct> categoryArticlesResult = new ArrayList<>();

        @Override
        protected Void doInBackground(Void... voids) {
            Thread.currentThread().setName(TAG);
            HttpHandler httpHandler = new HttpHandler();
            String pageSource;
            String result = "";
            try {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                String myDate = sdf.format(new Date());
                // Same request as the first fetch except that na is 1; no progress dialog is shown
                // for this fetch.
                pageSource = "http://www.newsfeed.example/datafetch/articles2.php?catids=" + Uri.encode(ids) + "&lu=" + Uri.encode(myDate) + "&na=" + Uri.encode("1");
                result = httpHandler.execute(pageSource, "GET", "");
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                JSONArray ja = new JSONArray(result);
                for (int i = 0; i < ja.length(); ++i) {
                    JSONObject jo = ja.getJSONObject(i);
                    ArticleStruct as = new ArticleStruct();
                    as.fromJSONObject(jo);
                    categoryArticlesResult.add(as);
                }
                for (IDataUpdated listener : m_dataUpdatedListener) {
                    listener.onDataUpdate(true, categoryArticlesResult);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Same retry rules as the first fetch, but rescheduling goes through startNewRetract.
            if (categoryArticlesResult.size() > 0) {
                setRetractStatus("Success");
                m_retries = 0;
            } else {
                if (m_retries < 3) {
                    setRetractStatus("Idle");
                    startNewRetract();
                    m_retries = m_retries + 1;
                } else {
                    setRetractStatus("Failed");
                    m_retries = 0;
                }
            }
            for (IDataUpdated listener : m_dataUpdatedListener)
                listener.onDataUpdateStatus(retractStatus);

            super.onPostExecute(aVoid);
        }
    }

    public class oldCategoryArticlesAsyncHttpRetract extends AsyncTask<Void, Void, Void> {
        ArrayList<ArticleStruct> categoryArticlesResult = new ArrayList<>();

        @Override
        protected Void doInBackground(Void... voids) {
            Thread.currentThread().setName(TAG);
            HttpHandler httpHandler = new HttpHandler();
            String pageSource;
            String result = "";
            try {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                // Parsing and reformatting makes the stored date follow the yyyy-MM-dd pattern
                // exactly, padding one-digit months and days, before it is sent as lu.
                String myDate = sdf.format(sdf.parse(lastOldDate));
                pageSource = "http://www.newsfeed.example/datafetch/articles2.php?catids=" + Uri.encode(ids) + "&lu=" + Uri.encode(myDate.toString()) + "&na=" + Uri.encode("0");
                result = httpHandler.execute(pageSource, "GET", "");
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                JSONArray ja = new JSONArray(result);
                for (int i = 0; i < ja.length(); ++i) {
                    JSONObject jo = ja.getJSONObject(i);
                    ArticleStruct as = new ArticleStruct();
                    as.fromJSONObject(jo);
                    categoryArticlesResult.add(as);
                }
                for (IDataUpdated listener : m_dataUpdatedListener) {
                    // false tells listeners that these are older articles.
                    listener.onDataUpdate(false, categoryArticlesResult);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (categoryArticlesResult.size() > 0) {
                setRetractStatus("Success");
                m_retries = 0;
            } else {
                // Retries go through startOldRetract and reuse the same lastOldDate, so a date
                // that cannot be parsed gives four empty attempts before "Failed".
                if (m_retries < 3) {
                    setRetractStatus("Idle");
                    startOldRetract();
                    m_retries = m_retries + 1;
                } else {
                    setRetractStatus("Failed");
                    m_retries = 0;
                }
            }
            for (IDataUpdated listener : m_dataUpdatedListener)
                listener.onDataUpdateStatus(retractStatus);

            super.onPostExecute(aVoid);
        }
    }
}

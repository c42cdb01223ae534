/*
 * Loads pages of global research entries from a remote JSON endpoint on AsyncTask workers and
 * passes them to registered listeners. The first-load task asks for the latest entries as of
 * today. The history task pages back from a stored date and HHmm time, which setLastOldDateTime
 * sets from a full timestamp or which the task seeds with the current moment. Both tasks ask for
 * at most _LIMITS entries per request and report a reply with an error marker through
 * onDataNotUpdated. They hand parsed lists to listeners from the background thread, then report a
 * status string from onPostExecute on the main thread.
 */
package com.garlelor.andronewsapp.sync;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.garlelor.andronewsapp.struct.GlobalResearchStruct;
import com.garlelor.andronewsapp.utils.HttpHandler;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GlobalResearchFetch {
    public static String TAG = "GlobalResearchFetch";
    /**
     * Sent as the li parameter by both request kinds.
     */
    private static final String _LIMITS = "10";
    private Context m_ctx = null;
    private int m_retries = 0;
    private String retractStatus = "Idle";
    private String lastOldDate = "";
    /**
     * Kept in HHmm form, so 14:05 is stored as "1405".
     */
    private String lastOldTime = "";
    private ArrayList<IDataUpdated> m_dataUpdatedListener = new ArrayList<>();

    public GlobalResearchFetch(Context context) {
        m_ctx = context;
    }

    public void setRetries(int value) {
        m_retries = value;
    }

    public int getRetries() {
        return m_retries;
    }

    /**
     * Splits a yyyy-MM-dd HH:mm:ss timestamp into lastOldDate and a four-digit lastOldTime,
     * dropping the seconds, so a time part of 14:05:30 yields "1405"; input that does not parse
     * leaves both fields as they were.
     */
    public void setLastOldDateTime(String myDateTime) {
        SimpleDateFormat sdfDateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        SimpleDateFormat sdfTime = new SimpleDateFormat("HHmm", Locale.US);
        Date oldDate = null;
        try {
            oldDate = sdfDateTime.parse(myDateTime);
            lastOldDate = sdfDate.format(oldDate);
            lastOldTime = sdfTime.format(oldDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    public String getLastOldDate() {
        return lastOldDate;
    }

    public String getLastOldTime() {
        return lastOldTime;
    }

    public String getRetractStatus() {
        return retractStatus;
    }

    public void setRetractStatus(String retractStatus) {
        this.retractStatus = retractStatus;
    }

    /**
     * Returns the live list, so changes made to it change who is notified.
     */
    public ArrayList<IDataUpdated> getDataUpdatedListener() {
        return m_dataUpdatedListener;
    }

    /**
     * Replaces the whole list, dropping listeners added earlier through setOnDataUpdateListener
     * unless the new list holds them.
     */
    public void setDataUpdatedListener(ArrayList<IDataUpdated> m_dataUpdatedListener) {
        this.m_dataUpdatedListener = m_dataUpdatedListener;
    }

    public void setOnDataUpdateListener(IDataUpdated listener) {
        m_dataUpdatedListener.add(listener);
    }

    public void removeOnDataUpdateListener(IDataUpdated iDataUpdated) {
        m_dataUpdatedListener.remove(iDataUpdated);
    }

    public void startFirstRetract() {
        firstGlobalResearchsAsyncHttpRetract fcahr = new firstGlobalResearchsAsyncHttpRetract();
        fcahr.execute();
    }

    /**
     * Each call creates a new task, because an AsyncTask instance can run only once.
     */
    public void startOldRetract() {
        oldGlobalResearchsAsyncHttpRetract ocahr = new oldGlobalResearchsAsyncHttpRetract();
        ocahr.execute();
    }

    public interface IDataUpdated {
        /**
         * Called from doInBackground, off the main thread, with the first-load results.
         */
        void onDataUpdate(ArrayList<GlobalResearchStruct> data);

        /**
         * Called from doInBackground with the results of a history request.
         */
        void onHistoryDataUpdate(ArrayList<GlobalResearchStruct> data);

        /**
         * Called from doInBackground when the reply holds an error marker; no list is passed and
         * parsing is skipped.
         */
        void onDataNotUpdated();

        /**
         * Called from onPostExecute on the main thread after each attempt, including attempts
         * about to be retried.
         */
        void onDataUpdateStatus(String status);
    }

    public class firstGlobalResearchsAsyncHttpRetract extends AsyncTask<Void, Void, Void> {
        ArrayList<GlobalResearchStruct> globalResearchResult = new ArrayList<>();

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
                // Requests the newest entries as of today's date, with na fixed at 2 and li at
                // _LIMITS.
                pageSource = "http://www.newsfeed.example/datafetch/globalResearchScrollHistory.php?lu=" + Uri.encode(myDate) + "&na=" + Uri.encode("2") + "&li=" + Uri.encode(_LIMITS);
                result = httpHandler.execute(pageSource, "GET", "");
            } catch (Exception e) {
                e.printStackTrace();
            }
            // An error marker in the response means the request failed
            if (result.contains("HttpResponse:") || result.contains("InputStreamReader:") || result.contains("BufferedReader:")) {
                for (IDataUpdated listener : m_dataUpdatedListener) {
                    listener.onDataNotUpdated();
                }
                // Returning early leaves the list empty, so onPostExecute still takes the retry
                // path, and the rescheduled attempt can call onDataNotUpdated again.
                return null;
            }
            try {
                // A failed request leaves result empty, which makes the JSONArray constructor
                // throw; the exception is caught and listeners get no onDataUpdate call.
                JSONArray ja = new JSONArray(result);
                for (int i = 0; i < ja.length(); ++i) {
                    JSONObject jo = ja.getJSONObject(i);
                    GlobalResearchStruct grs = new GlobalResearchStruct();
                    grs.fromJSONObject(jo);
                    globalResearchResult.add(grs);
                }
                for (IDataUpdated listener : m_dataUpdatedListener) {
                    listener.onDataUpdate(globalResearchResult);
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
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            if (globalResearchResult.size() > 0) {
                setRetractStatus("Success");
                m_retries = 0;
            } else {
                // Starting from 0, three empty results raise m_retries to 3 with a new request
                // each time; the fourth empty result reports "Failed" and resets the count, so at
                // most four requests are made.
                if (m_retries < 3) {
                    setRetractStatus("Idle");
                    startFirstRetract();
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

    public class oldGlobalResearchsAsyncHttpRetract extends AsyncTask<Void, Void, Void> {
        ArrayList<GlobalResearchStruct> globalResearchResult = new ArrayList<>();

        @Override
        protected Void doInBackground(Void... voids) {
            Thread.currentThread().setName(TAG);
            HttpHandler httpHandler = new HttpHandler();
            String pageSource;
            String result = "";
            try {
                SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                SimpleDateFormat sdfTime = new SimpleDateFormat("HHmm", Locale.US);
                Date currentDate = new Date();
                String myDate = "";
                String myTime = "";
                // The current date and time are used only while both fields still hold their
                // initial empty strings; they are stored so that later history requests start from
                // the same moment rather than a newer one.
                if (lastOldDate == "" && lastOldTime == "") {
                    myDate = sdfDate.format(currentDate);
                    lastOldDate = myDate;
                    myTime = sdfTime.format(currentDate);
                    lastOldTime = myTime;
                } else {
                    // Values from setLastOldDateTime or from the first seeding are reused
                    // unchanged; nothing in this task moves them further back.
                    myDate = lastOldDate;
                    myTime = lastOldTime;
                }
                // Adds the tm time parameter, which the first-load request does not send.
                pageSource = "http://www.newsfeed.example/datafetch/globalResearchScrollHistory.php?lu=" + Uri.encode(myDate) + "&tm=" + Uri.encode(myTime) + "&na=" + Uri.encode("2") + "&li=" + Uri.encode(_LIMITS);
                result = httpHandler.execute(pageSource, "GET", "");
            } catch (Exception e) {
                e.printStackTrace();
            }
            // An error marker in the response means the request failed
            if (result.contains("HttpResponse:") || result.contains("InputStreamReader:") || result.contains("BufferedReader:")) {
                for (IDataUpdated listener : m_dataUpdatedListener) {
                    listener.onDataNotUpdated();
                }
                return null;
            }
            try {
                JSONArray ja = new JSONArray(result);
                for (int i = 0; i < ja.length(); ++i) {
                    JSONObject jo = ja.getJSONObject(i);
                    GlobalResearchStruct grs = new GlobalResearchStruct();
                    grs.fromJSONObject(jo);
                    globalResearchResult.add(grs);
                }
                for (IDataUpdated listener : m_dataUpdatedListener) {
                    listener.onHistoryDataUpdate(globalResearchResult);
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
            // This task does not retry and leaves m_retries unchanged; it reports a status after
            // every run, including runs that ended in onDataNotUpdated.
            if (globalResearchResult != null) {
                setRetractStatus("Success");
            } else {
                setRetractStatus("Failed");
            }
            for (IDataUpdated listener : m_dataUpdatedListener)
                listener.onDataUpdateStatus(retractStatus);

            super.onPostExecute(aVoid);
        }
    }
}

/*
 * Fetches one article by id on a background AsyncTask while a ProgressDialog is shown, parses the
 * JSON array reply into ArticleStruct objects and passes the first one to every registered
 * listener. articleId has to be set before startRetract, because each task reads it when it builds
 * the request. The article goes out from doInBackground on the worker thread. The status string is
 * set in onPostExecute after the dialog is dismissed, and an empty result schedules another task,
 * with m_retries on the outer object limiting how many.
 */
package com.garlelor.andronewsapp.sync;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.garlelor.andronewsapp.struct.ArticleStruct;
import com.garlelor.andronewsapp.utils.HttpHandler;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArticleFetch {
    public static String TAG = ArticleFetch.class.getCanonicalName();

    /**
     * Each task builds its ProgressDialog from this context when the task object is created.
     */
    private Context m_ctx = null;
    private int m_retries = 0;
    /**
     * Sent URL-encoded as the artids query value; it stays "0" until setArticleId is called.
     */
    private String articleId = "0";
    private String retractStatus = "Idle";

	private ArrayList<IArticleDataUpdated> m_dataUpdatedListener = new ArrayList<IArticleDataUpdated>();

    public interface IArticleDataUpdated {
        public void onDataUpdate(ArticleStruct articleResult );
        public void onDataUpdateStatus( String status );
    }

    public ArticleFetch(Context ctx) {
        m_ctx = ctx;
    }

    public void setRetries(int value)
    {
        m_retries = value;
    }

	public int getRetries()
	{
		return m_retries;
	}

    public String getArticleId() {
        return articleId;
    }

    public void setArticleId(String articleId) {
        this.articleId = articleId;
    }

    public String getRetractStatus() {
        return retractStatus;
    }

    public void setRetractStatus(String retractStatus) {
        this.retractStatus = retractStatus;
    }

    public ArrayList<IArticleDataUpdated> getM_dataUpdatedListener() {
        return m_dataUpdatedListener;
    }

    public void setM_dataUpdatedListener(ArrayList<IArticleDataUpdated> m_dataUpdatedListener) {
        this.m_dataUpdatedListener = m_dataUpdatedListener;
    }

    public void setOnDataUpdateListener(IArticleDataUpdated iDataUpdated)
    {
        m_dataUpdatedListener.add(iDataUpdated);
    }

    public void removeOnDataUpdateListener(IArticleDataUpdated iDataUpdated)
    {
        m_dataUpdatedListener.remove(iDataUpdated);
    }

    /**
     * Each call makes a new task because an AsyncTask instance runs only once; onPostExecute calls
     * this again to retry.
     */
    public void startRetract() {
        articleAsyncHttpRetract ahr = new articleAsyncHttpRetract();
        ahr.execute();
    }

    public class articleAsyncHttpRetract extends AsyncTask<Void, Void, Void>
    {
        ArrayList<ArticleStruct> articleResultArray = new ArrayList<ArticleStruct>();
        /**
         * Created as a field initializer, so it is built on whichever thread calls startRetract,
         * which for retries is the UI thread inside onPostExecute.
         */
        private ProgressDialog dialog = new ProgressDialog(m_ctx);

        @Override
        protected void onPreExecute()
        {
            dialog.setMessage("Loading...");
            // Each task shows its own dialog; onPostExecute dismisses it before a retry creates
            // and shows the next one.
            dialog.show();
        }

        @Override
        protected Void doInBackground(Void... params)
        {
        	Thread.currentThread().setName(TAG);
            String result = "";

            HttpHandler httpHandler = new HttpHandler();

            try {
                // Uri.encode escapes the id, so reserved characters such as & or spaces in it
                // cannot break the query string.
                String pageSource = "http://www.dailyportal.example/datafetch/article.php?artids=" + Uri.encode(articleId);

                result = httpHandler.execute(pageSource, "GET", "");
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            try  {
                JSONArray ja = new JSONArray(result);

                for ( int i = 0; i < ja.length(); i++) {
                    JSONObject jo = ja.getJSONObject(i);

                    ArticleStruct articleResult = new ArticleStruct();
                    articleResult.fromJSONObject(jo);

                    articleResultArray.add(articleResult);
                }

                for (IArticleDataUpdated article : m_dataUpdatedListener) {
                    // Only the first parsed article is delivered, from the worker thread. With an
                    // empty array, get(0) throws IndexOutOfBoundsException, which the generic
                    // catch below takes, so no listener gets onDataUpdate and onPostExecute
                    // follows the empty-result path.
                    article.onDataUpdate(articleResultArray.get(0));
                }
            } catch (JSONException e2) {
                e2.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }

            // Success needs exactly one article. An empty result is retried up to three more
            // times, and the counter is reset on success or once it gives up.
            if (articleResultArray.size() == 1) {
                setRetractStatus("Success");
                m_retries = 0;
            } else if (articleResultArray.size() == 0) {
                if (m_retries < 3) {
                    setRetractStatus("Idle");
                    startRetract(); // Retry with a new task
                    // Incremented after the new task is queued; that task's onPostExecute runs
                    // later on this same UI thread, so it sees the new count.
                    m_retries++;
                }
                else {
                    setRetractStatus("Failed");
                    m_retries = 0;
                }
            }

            // Sent on the UI thread after the dialog is gone; with two or more articles neither
            // branch above runs, so the status reported is whatever the last run left.
            for (IArticleDataUpdated listener : m_dataUpdatedListener) {
                listener.onDataUpdateStatus(retractStatus);
            }

            super.onPostExecute(result);
        }
    }
}

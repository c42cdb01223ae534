/*
 * Downloads a JSON array of advertisements on a background AsyncTask, turns each element into an
 * AdvertisementStruct and hands the list to every registered IDataUpdated listener. The list is
 * delivered from doInBackground, so onDataUpdate runs on the worker thread, while the status
 * string is set and delivered afterwards in onPostExecute. An empty result starts a fresh task
 * through startRetract, and m_retries caps how many attempts are made; the counter and the
 * listener list live on the outer object and are shared by every task it starts.
 */
package com.garlelor.andronewsapp.sync;

import android.os.AsyncTask;

import com.garlelor.andronewsapp.struct.AdvertisementStruct;
import com.garlelor.andronewsapp.utils.HttpHandler;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdvertisementFetch {
	public static String TAG = AdvertisementFetch.class.getCanonicalName();

	/**
	 * Counts the retries already made for empty results; it sits on the outer object so each new
	 * task sees the count the previous task left.
	 */
	private int m_retries = 0;
	private String retractStatus = "Idle";

	private ArrayList<IDataUpdated> m_dataUpdatedListener = new ArrayList<IDataUpdated>();


	public interface IDataUpdated {
		public void onDataUpdate( ArrayList<AdvertisementStruct> advertisementResult );
        public void onDataUpdateStatus( String status );
	}

	public AdvertisementFetch() {

	}

	public void setRetries(int value)
    {
        m_retries = value;
    }

	public int getRetries()
    {
        return m_retries;
    }

	public String getRetractStatus() {
		return retractStatus;
	}

	public void setRetractStatus(String retractStatus) {
		this.retractStatus = retractStatus;
	}

	public ArrayList<IDataUpdated> getDataUpdatedListener() {
		return m_dataUpdatedListener;
	}

	public void setDataUpdatedListener(ArrayList<IDataUpdated> m_dataUpdatedListener) {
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
     * Each call builds a new task because an AsyncTask instance can be executed only once;
     * onPostExecute calls this again to retry.
     */
    public void startRetract() {
		advertisementAsyncHttpRetract ahr = new advertisementAsyncHttpRetract();
		ahr.execute();
	}

	public class advertisementAsyncHttpRetract extends AsyncTask<Void, Void, Void>
	{
		/**
		 * Filled in doInBackground and read in onPostExecute; AsyncTask runs those two in that
		 * order, so the list is complete when it is checked.
		 */
		ArrayList<AdvertisementStruct> advertisementResultArray = new ArrayList<AdvertisementStruct>();

		@Override
		protected void onPreExecute()
		{
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			Thread.currentThread().setName(TAG);
			String result = "";

			HttpHandler httpHandler = new HttpHandler();

			try {
				String pageSource = "http://www.dailyportal.example/datafetch/headlinebanner.php";

				result = httpHandler.execute(pageSource, "GET", "");
			}
			catch (Exception e) {
				e.printStackTrace();
			}

			// Any parse or listener failure is caught below, so the task still reaches
			// onPostExecute with however many items were added before it.
			try  {
				JSONArray ja = new JSONArray(result);

				for ( int i = 0; i < ja.length(); i++) {
					JSONObject jo = ja.getJSONObject(i);

					AdvertisementStruct advertisementResult = new AdvertisementStruct();
					advertisementResult.fromJSONObject(jo);

					advertisementResultArray.add(advertisementResult);
				}

				// Listeners are called here on the worker thread, not the UI thread; if one
				// throws, the rest of the loop is skipped and the exception is caught below.
				for (IDataUpdated listener : m_dataUpdatedListener) {
                    listener.onDataUpdate(advertisementResultArray);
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

			// Exactly one item counts as success; two or more match neither branch, so the status
			// and the retry counter keep their earlier values. With m_retries at 0, 1 and 2 a new
			// task is started, so an empty result gets three retries before the status becomes
			// Failed.
			if (advertisementResultArray.size() == 1) {
                setRetractStatus("Success");
                m_retries = 0;
			} else if (advertisementResultArray.size() == 0) {
	            if (m_retries < 3) {
	                setRetractStatus("Idle");
	                // The counter is raised after the new task is started, but that task's
	                // onPostExecute runs later on this same UI thread, so it reads the raised
	                // value.
	                startRetract();
	                m_retries++;
	            }
	            else {
	                setRetractStatus("Failed");
	                m_retries = 0;
	            }
			}

            // Listeners get the status on every run, including the "Idle" that is reported while a
            // retry is still pending.
            for (IDataUpdated listener : m_dataUpdatedListener) {
                listener.onDataUpdateStatus(retractStatus);
            }

			super.onPostExecute(result);
	    }
	}
}

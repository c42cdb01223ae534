/*
 * Downloads the category list as a JSON object holding a serverTime string and a data array, saves
 * each parsed CategoryStruct through the Categories database helper and hands the full list to
 * listeners. All of it, including the database writes and listener calls, happens inside
 * doInBackground on the worker thread, as the task has no onPostExecute. A reply containing any of
 * the error markers checked below is reported through onDataNotUpdated instead, and a null context
 * skips the whole run.
 */
package com.garlelor.andronewsapp.sync;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.garlelor.andronewsapp.database.Categories;
import com.garlelor.andronewsapp.struct.CategoryStruct;
import com.garlelor.andronewsapp.utils.HttpHandler;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SimpleDateFormat")
public class CategoriesFetch {
    public static String TAG = "CategoriesFetch";
	
	private Context m_ctx = null;
	private ArrayList<ICategoriesDataUpdated> m_dataUpdatedListener = new ArrayList<ICategoriesDataUpdated>();

	public interface ICategoriesDataUpdated {
		public void onDataUpdate( ArrayList<CategoryStruct> categoriesResult );
		public void onDataNotUpdated();
	}

	public CategoriesFetch(Context ctx) {
		m_ctx = ctx;
	}

	public ArrayList<ICategoriesDataUpdated> getM_dataUpdatedListener() {
		return m_dataUpdatedListener;
	}

    public void setOnDataUpdateListener(ICategoriesDataUpdated iDataUpdated)
    {
		m_dataUpdatedListener.add(iDataUpdated);
    }

    public void removeOnDataUpdateListener(ICategoriesDataUpdated iDataUpdated)
    {
        m_dataUpdatedListener.remove(iDataUpdated);
    }
	
	public void startRetract() {
		categoriesAsyncHttpRetract cahr = new categoriesAsyncHttpRetract();
		cahr.execute();
	}

	public class categoriesAsyncHttpRetract extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected Void doInBackground(Void... params)
		{
			// A null context skips the request entirely, and no listener callback is made.
			if ( m_ctx != null ) {
				Thread.currentThread().setName(TAG);

				String result = "";

				HttpHandler httpHandler = new HttpHandler();

				try {
					// The lu value is a fixed timestamp, not one stored from an earlier fetch.
					String pageSource = "http://www.dailyportal.example/datafetch/categories.php?lu=" + Uri.encode("2013-10-20 08:00");

					result = httpHandler.execute(pageSource, "GET", "");
				} catch (Exception e) {
					e.printStackTrace();
				}

				// A result containing any of these three markers is taken as a failed request;
				// anything else must be the JSON object parsed below.
				if (result.contains("HttpResponse:") || result.contains("InputStreamReader:") || result.contains("BufferedReader:")) {
					for (ICategoriesDataUpdated category : m_dataUpdatedListener) {
						category.onDataNotUpdated();
					}
				} else {
					try {
						ArrayList<CategoryStruct> categoriesResult = new ArrayList<CategoryStruct>();
						// A JSON error here, such as a missing serverTime or data key, is caught
						// below, and then no listener hears anything, neither onDataUpdate nor
						// onDataNotUpdated.
						JSONObject resultJO = new JSONObject(result);
						Categories db = new Categories(m_ctx);
						String serverTime = resultJO.getString("serverTime");
						JSONArray ja = new JSONArray(resultJO.getString("data"));

						db.clearCategoriesUpdateFlag();

						for (int i = 0; i < ja.length(); i++) {
							JSONObject jo = ja.getJSONObject(i);

							CategoryStruct cs = new CategoryStruct();

							try {
								SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
								// serverTime is parsed again for each category, so every category
								// gets the same date; a string that does not match yyyy-MM-dd
								// HH:mm:ss leaves the date unset, but the category is still
								// parsed, listed and inserted.
								Date date = s.parse(serverTime);
								System.out.println(date);
								cs.setPub_date(date);
							} catch (ParseException e) {
								e.printStackTrace();
							}

							cs.fromJSONObject(jo);
							categoriesResult.add(cs);

							db.insertCategories(cs);
						}

						// Listeners run on the worker thread, after every row has been inserted.
						for (ICategoriesDataUpdated category : m_dataUpdatedListener) {
							category.onDataUpdate(categoriesResult);
						}
					} catch (JSONException e2) {
						e2.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			
			return null;
		}
	}
}

/*
 * Each test launches NewsActivity, opens a screen through the left menu and checks what that
 * screen shows and stores. Settings choices are expected to reach the default shared preferences,
 * and through them a NotificationService created afterwards. The help pager and the social
 * accounts list are checked through their child views.
 */
package com.garlelor.andronewsapp.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garlelor.andronewsapp.NewsActivity;
import com.garlelor.andronewsapp.NewsServerTest;
import com.garlelor.andronewsapp.R;
import com.garlelor.sg_insight.controller.NotificationService;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

/** The settings, help and social accounts screens the left menu opens. */
public class AccountScreensTest extends NewsServerTest {

    @Test
    public void settingsShowTheVersionAndStoreTheChoices() {
        NewsActivity activity = openFromMenu(R.id.leftMenuSettings);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        SettingsPageFragment settings = (SettingsPageFragment) content(activity);
        settings.getListView();
        // With no stored version the summary is expected to read "Unknown"; once "1.0" is
        // committed it is expected to follow the stored value.
        assertEquals("Unknown", settings.getPreferenceScreen().findPreference(activity.getString(R.string.pref_key_app_version)).getSummary());

        preferences.edit().putString(activity.getString(R.string.pref_key_app_version), "1.0").commit();
        settings.getListView();
        assertEquals("1.0", settings.getPreferenceScreen().findPreference(activity.getString(R.string.pref_key_app_version)).getSummary());

        // Each box is unchecked and its value is read back with a default of true, so the
        // assertion only passes if unchecking wrote false.
        for (int key : new int[]{R.string.pref_key_newsSync, R.string.pref_key_soundNotif, R.string.pref_key_vibrateNotif,
                R.string.pref_key_autoReconnect}) {
            CheckBoxPreference box = (CheckBoxPreference) settings.getPreferenceScreen().findPreference(activity.getString(key));
            box.setChecked(false);
            assertEquals(false, preferences.getBoolean(activity.getString(key), true));
        }
        EditTextPreference interval = (EditTextPreference) settings.getPreferenceScreen()
                .findPreference(activity.getString(R.string.pref_key_refreshTimeLineInterval));
        // The interval is stored as the text "60", not as a number.
        interval.setText("60");
        assertEquals("60", preferences.getString(activity.getString(R.string.pref_key_refreshTimeLineInterval), null));

        // The service is created after the choices are stored, so its getters are expected to
        // reflect them: sync and sound off, and a timeout of 60 parsed from the stored text.
        NotificationService service = Robolectric.buildService(NotificationService.class).create().get();
        assertFalse(service.getNewsSync());
        assertFalse(service.getSoundNotif());
        assertEquals(60, service.getCheckUpdateTimeout());
    }

    @Test
    public void helpShowsTheFourTutorialPagesWithTheIndicator() {
        NewsActivity activity = openFromMenu(R.id.leftMenuHelp);
        assertTrue(content(activity) instanceof HelpPageFragment);
        ViewPager pager = activity.findViewById(R.id.helpPageViewPager);
        assertEquals(4, pager.getAdapter().getCount());
        List<Integer> pages = new ArrayList<>();
        // Every child of the pager is an ImageView; the resource ids of their drawables must cover
        // all four tutorial images, in any order.
        for (int i = 0; i < pager.getChildCount(); i++) {
            pages.add(Shadows.shadowOf(((ImageView) pager.getChildAt(i)).getDrawable()).getCreatedFromResId());
        }
        assertTrue(pages.containsAll(List.of(R.drawable.tut_01_trans, R.drawable.tut_02_trans, R.drawable.tut_03_trans,
                R.drawable.tut_04_trans)));
        pager.setCurrentItem(2);
        assertTrue(activity.findViewById(R.id.helpPageIndicator) instanceof CirclePageIndicator);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.helpPageIndicator).getVisibility());
    }

    @Test
    public void socialAccountsSignInAndOut() {
        NewsActivity activity = openFromMenu(R.id.leftMenuSocialAccounts);
        assertTrue(content(activity) instanceof ShareAuthFragment);
        ListView providers = (ListView) content(activity).getView();
        // Thirteen providers are listed, and the row at index 1 is expected to be Twitter.
        assertEquals(13, providers.getAdapter().getCount());
        View twitter = providers.getChildAt(1);
        assertEquals("Twitter", ((TextView) twitter.findViewById(R.id.providerText)).getText().toString());

        TextView label = twitter.findViewById(R.id.signstatus);
        assertEquals("Sign In", label.getText().toString());
        // Each click on the status label toggles it between signed in and signed out.
        label.performClick();
        assertEquals("Sign Out", label.getText().toString());
        label.performClick();
        assertEquals("Sign In", label.getText().toString());
    }
}

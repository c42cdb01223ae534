/*
 * Right-edge navigation drawer panel whose view offers two links, one to a demo-account login page
 * and one to a real-account login page, each picked by the app name held in GlobalVariable. The
 * hosting activity must call setUp with the drawer container id and its DrawerLayout before the
 * drawer methods work. Until then openDrawer and closeDrawer do nothing and isDrawerOpen returns
 * false. Most lifecycle overrides only delegate to the superclass.
 */
package com.garlelor.andronewsapp.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garlelor.andronewsapp.R;
import com.garlelor.andronewsapp.struct.GlobalVariable;

public class RightNavigationDrawerFragment extends Fragment {

    /**
     * Fully qualified class name, used as the log tag for inflation errors.
     */
    public static final String TAG = RightNavigationDrawerFragment.class.getName();

    /**
     * Drawer child found by id in setUp; it is the view that openDrawer, closeDrawer and
     * isDrawerOpen act on.
     */
    private View                    mFragmentContainerView;
    /**
     * Set only in setUp and null before that, which the drawer methods check for.
     */
    private DrawerLayout            mDrawerLayout;
    /**
     * Root of the inflated layout; onCreateView returns it, and the two account links are looked
     * up inside it.
     */
    private RelativeLayout          mDrawerMenuLayout   = null;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult( requestCode, resultCode, data );
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {

        try {
            // attachToRoot is false because the fragment manager adds the returned view to the
            // container itself.
            mDrawerMenuLayout = (RelativeLayout)inflater.inflate(R.layout.fragment_right_navigation_drawer, container, false);
        } catch (InflateException ie){
            Log.e(TAG, ie.getMessage());
        }

        // Each click compares the current app name against five fixed names with compareTo, which
        // is an exact, case-sensitive match. A name outside the list makes the click do nothing.
        // The name is read at click time, so a change in GlobalVariable after the view is built is
        // still picked up.
        TextView demoAccount = (TextView)mDrawerMenuLayout.findViewById(R.id.rightNavigationDrawerDemoAccount);
        demoAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_VIEW with an http Uri hands the login page to whichever installed app
                // handles web links.
                if(GlobalVariable.getInstance().getAppName().compareTo("BPF-NEWS") == 0){
                    Uri uri = Uri.parse("http://demo.broker-one.example/login.php");
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                }
                else if(GlobalVariable.getInstance().getAppName().compareTo("EWF-PRO")==0){
                    Uri uri = Uri.parse("http://demo.broker-two.example/login.php");
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                }
                else if(GlobalVariable.getInstance().getAppName().compareTo("KP-PRESS")==0){
                    Uri uri = Uri.parse("http://demo.broker-three.example/login.php");
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                }
                else if(GlobalVariable.getInstance().getAppName().compareTo("RFB-NEWS")==0){
                    Uri uri = Uri.parse("http://demo.broker-four.example/login.php");
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                }
                else if(GlobalVariable.getInstance().getAppName().compareTo("SG-INSIGHT")==0){
                    Uri uri = Uri.parse("http://demo.broker-five.example/login.php");
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                }
            }
        });

        // Same app-name dispatch as the demo link, but each name maps to its real-account login
        // page instead.
        TextView realAccount = (TextView)mDrawerMenuLayout.findViewById(R.id.rightNavigationDrawerRealAccount);
        realAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(GlobalVariable.getInstance().getAppName().compareTo("BPF-NEWS")==0){
                    Uri uri = Uri.parse("http://etrade.broker-one.example/login.php");
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                }
                else if(GlobalVariable.getInstance().getAppName().compareTo("EWF-PRO")==0){
                    Uri uri = Uri.parse("http://etrade.broker-two.example/login.php");
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                }
                else if(GlobalVariable.getInstance().getAppName().compareTo("KP-PRESS")==0){
                    Uri uri = Uri.parse("http://etrade.broker-three.example/login.php");
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                }
                else if(GlobalVariable.getInstance().getAppName().compareTo("RFB-NEWS")==0){
                    Uri uri = Uri.parse("http://etrade.broker-four.example/login.php");
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                }
                else if(GlobalVariable.getInstance().getAppName().compareTo("SG-INSIGHT")==0){
                    Uri uri = Uri.parse("http://etrade.broker-five.example/login.php");
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                }
            }
        });
        return mDrawerMenuLayout;
    }

    @Override
    public void onAttach( Context context ) {
        super.onAttach( context );

    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onStop() {
        super.onStop();

    }

    @Override
    public void onDetach() {
        super.onDetach();

    }

    /**
     * Returns false before setUp, because mDrawerLayout is still null.
     */
    public boolean isDrawerOpen() {
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    /**
     * Does nothing until setUp has stored both the layout and the container.
     */
    public void openDrawer() {
        if(mDrawerLayout != null && mFragmentContainerView != null) {
            mDrawerLayout.openDrawer( mFragmentContainerView );
        }
    }

    public void closeDrawer() {
        if(mDrawerLayout != null && mFragmentContainerView != null) {
            mDrawerLayout.closeDrawer( mFragmentContainerView );
        }
    }

    /**
     * Must run while the fragment is attached, because it reaches the window service and the
     * container view through getActivity. fragmentId must name a view in the activity's layout, or
     * mFragmentContainerView stays null and setMinimumWidth cannot run.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        WindowManager    mWindowManager      = (WindowManager)getActivity().getSystemService( Context.WINDOW_SERVICE );
        Display          mDisplay            = mWindowManager.getDefaultDisplay();
        DisplayMetrics   mDisplayMetrics     = new DisplayMetrics();

        mDisplay.getMetrics(mDisplayMetrics);
        // Width in physical pixels of the default display, for example 1080 on a 1080x1920 screen.
        int displayWidth = mDisplayMetrics.widthPixels;
        @SuppressWarnings("unused")
        int displayHeight = mDisplayMetrics.heightPixels;

        @SuppressWarnings("unused")
        int halfWidth = (int)(displayWidth * (0.8F));

        mFragmentContainerView  = getActivity().findViewById(fragmentId);
        mDrawerLayout           = drawerLayout;

        // Gives the drawer panel a minimum width equal to the full display width, so when open it
        // can span the whole screen.
        mFragmentContainerView.setMinimumWidth( displayWidth );

        // The shadow is drawn for the END edge, which in left-to-right layouts is the right side
        // the drawer slides in from.
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.END);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) { super.onSaveInstanceState( outState ); }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged( newConfig );
    }

}

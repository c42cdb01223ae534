/*
 * Answers questions about the device's network for a NewsActivity: whether a network is connected,
 * whether it is Wi-Fi or mobile, what phone type the radio reports, and whether a connection type,
 * optionally with a signal level, counts as fast. The connection checks ask ConnectivityManager
 * afresh on each call and treat a missing active network as not connected. The speed rules are
 * fixed tables keyed on the ConnectivityManager type and the TelephonyManager subtype. Signal and
 * data-connection changes can also be watched through a PhoneStateListener, which is registered
 * and unregistered in pairs and only writes to the debug log.
 */
package com.garlelor.andronewsapp.controller;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.garlelor.andronewsapp.NewsActivity;

import java.util.ArrayList;
import java.util.List;

public class ConnectionDetector {
    private static final String TAG = ConnectionDetector.class.getCanonicalName();

    /**
     * Listeners of this type are held in mListeners and managed by addListener and removeListener.
     */
    public interface IConnDetectorListener {
        void gotServerPong(long timeDifference);
    }

    /**
     * Kept in add order with duplicates allowed; removeListener drops only the first match.
     */
    private List<IConnDetectorListener> mListeners = new ArrayList<>();
    private NewsActivity mNewsActivity = null;
    /**
     * Fetched once in the constructor and reused for every listen call, so register and unregister
     * both go to the same manager.
     */
    private TelephonyManager mTelephonyManager = null;
    /**
     * Holds the listener from the latest registerSignalStrenghListener call, and
     * unRegisterSignalStrenghListener stops exactly this one.
     */
    private PhoneStateListener phoneSignalStrengthListener = null;

    /**
     * The activity must be non-null, since the constructor and each query method call
     * getSystemService on it.
     */
    public ConnectionDetector(NewsActivity newsActivity) {
        mNewsActivity = newsActivity;
        mTelephonyManager = (TelephonyManager) mNewsActivity.getSystemService(Context.TELEPHONY_SERVICE);
    }

    public void addListener(IConnDetectorListener l) {
        if (mListeners.add(l)) {
            Log.i(TAG, "Success to add Listener.");
        } else {
            Log.e(TAG, "Failed to add Listener, some function will not work!!!");
        }
    }

    public void removeListener(IConnDetectorListener l) {
        if (mListeners.remove(l)) {
            Log.i(TAG, "Success to remove Listener.");
        } else {
            Log.e(TAG, "Failed to remove Listener.");
        }
    }

    /**
     * Looks up ConnectivityManager on each call, so the answer reflects the current active
     * network. It is null when no network is active, which every caller below checks first.
     */
    public NetworkInfo getNetworkInfo() {
        ConnectivityManager cm = (ConnectivityManager) mNewsActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }

    /**
     * True only for an active network that is also connected; a network that exists but is still
     * connecting gives false.
     */
    public boolean isConnected() {
        NetworkInfo ni = getNetworkInfo();
        return ni != null && ni.isConnected();
    }

    /**
     * Same as isConnected plus a type test, so an active network of any other type gives false
     * here and in isConnectedMobile.
     */
    public boolean isConnectedWifi() {
        NetworkInfo ni = getNetworkInfo();
        return ni != null && ni.isConnected() && ni.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public boolean isConnectedMobile() {
        NetworkInfo ni = getNetworkInfo();
        return ni != null && ni.isConnected() && ni.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    /**
     * Passes the active network's type and subtype to isConnectionFast; for example, a connected
     * mobile LTE network gives true and a connected EDGE one gives false.
     */
    public boolean isConnectedFast() {
        NetworkInfo ni = getNetworkInfo();
        return ni != null && ni.isConnected() && isConnectionFast(ni.getType(), ni.getSubtype());
    }

    /**
     * Reads the phone type from a newly fetched TelephonyManager rather than mTelephonyManager. A
     * type outside the four cases leaves deviceType null, so callers must handle a null result.
     */
    public String checkPhoneType() {
        String deviceType = null;
        TelephonyManager telephonyManager = (TelephonyManager) mNewsActivity.getSystemService(Context.TELEPHONY_SERVICE);
        switch (telephonyManager.getPhoneType()) {
            case TelephonyManager.PHONE_TYPE_GSM:
                deviceType = "GSM";
                break;

            case TelephonyManager.PHONE_TYPE_NONE:
                deviceType = "NO NETWORK";
                break;

            case TelephonyManager.PHONE_TYPE_CDMA:
                deviceType = "CDMA";
                break;

            case TelephonyManager.PHONE_TYPE_SIP:
                deviceType = "SIP";
                break;
        }
        return deviceType;
    }

    /**
     * Wi-Fi always counts as fast, and any type other than Wi-Fi or mobile counts as slow. For
     * mobile the subtype decides: 1xRTT, CDMA, EDGE, GPRS and iDEN are slow, while the EVDO,
     * HSPA-family, UMTS, eHRPD and LTE subtypes are fast. Example: TYPE_MOBILE with
     * NETWORK_TYPE_HSDPA returns true.
     */
    public boolean isConnectionFast(int type, int subType) {
        // The true default is only kept for Wi-Fi, where it is set again; every other path assigns
        // result itself.
        boolean result = true;
        if (type == ConnectivityManager.TYPE_WIFI) {
            result = true;
        } else if (type == ConnectivityManager.TYPE_MOBILE) {
            switch (subType) {
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                    result = false;
                    break;
                case TelephonyManager.NETWORK_TYPE_CDMA:
                    result = false;
                    break;
                case TelephonyManager.NETWORK_TYPE_EDGE:
                    result = false;
                    break;
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    result = true;
                    break;
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    result = true;
                    break;
                case TelephonyManager.NETWORK_TYPE_GPRS:
                    result = false;
                    break;
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                    result = true;
                    break;
                case TelephonyManager.NETWORK_TYPE_HSPA:
                    result = true;
                    break;
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                    result = true;
                    break;
                case TelephonyManager.NETWORK_TYPE_UMTS:
                    result = true;
                    break;

                case TelephonyManager.NETWORK_TYPE_EHRPD:
                    result = true;
                    break;
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    result = true;
                    break;
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                    result = true;
                    break;
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    result = false;
                    break;
                case TelephonyManager.NETWORK_TYPE_LTE:
                    result = true;
                    break;

                // UNKNOWN falls through into default, and either way the result is false, as it is
                // for any subtype not listed.
                case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                    result = false;
                default:
                    result = false;
            }
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Same Wi-Fi and non-mobile rules, but for mobile the caller's connLevel from 1 to 5 picks
     * which CDMA subtypes pass. Level 1 allows only EVDO_B, and each higher level adds one more in
     * the order EVDO_A, EVDO_0, 1xRTT, CDMA. Example: subType EVDO_0 gives false at level 2 and
     * true at level 3. A GSM subtype such as LTE is false at every level.
     */
    public boolean isConnectionFastCDMA(int type, int subType, int connLevel) {
        boolean result = true;
        if (type == ConnectivityManager.TYPE_WIFI) {
            result = true;
        } else if (type == ConnectivityManager.TYPE_MOBILE) {
            // The switch is on connLevel, not the subtype; the subtype then has to appear in that
            // level's list.
            switch (connLevel) {
                case 1: // Very Poor
                    if (subType == TelephonyManager.NETWORK_TYPE_EVDO_B)
                        result = true;
                    else
                        result = false;
                    break;
                case 2: // Poor
                    if (subType == TelephonyManager.NETWORK_TYPE_EVDO_A
                            || subType == TelephonyManager.NETWORK_TYPE_EVDO_B)
                        result = true;
                    else
                        result = false;
                    break;
                case 3: // Average
                    if (subType == TelephonyManager.NETWORK_TYPE_EVDO_0
                            || subType == TelephonyManager.NETWORK_TYPE_EVDO_A
                            || subType == TelephonyManager.NETWORK_TYPE_EVDO_B)
                        result = true;
                    else
                        result = false;
                    break;
                case 4: // Good Stable
                    if (subType == TelephonyManager.NETWORK_TYPE_1xRTT
                            || subType == TelephonyManager.NETWORK_TYPE_EVDO_0
                            || subType == TelephonyManager.NETWORK_TYPE_EVDO_A
                            || subType == TelephonyManager.NETWORK_TYPE_EVDO_B)
                        result = true;
                    else
                        result = false;
                    break;
                case 5: // Excellent
                    if (subType == TelephonyManager.NETWORK_TYPE_CDMA
                            || subType == TelephonyManager.NETWORK_TYPE_1xRTT
                            || subType == TelephonyManager.NETWORK_TYPE_EVDO_0
                            || subType == TelephonyManager.NETWORK_TYPE_EVDO_A
                            || subType == TelephonyManager.NETWORK_TYPE_EVDO_B)
                        result = true;
                    else
                        result = false;
                    break;
                // Any level outside 1 to 5, including 0 or a negative value, makes mobile slow.
                default:
                    result = false;
                    break;
            }
        } else {
            result = false;
        }
        return result;
    }

    /**
     * GSM counterpart of isConnectionFastCDMA, with levels 1 to 10. Level 1 allows only LTE, and
     * each higher level adds one subtype in the order HSPAP, HSUPA, HSDPA, eHRPD, UMTS, HSPA,
     * GPRS, EDGE, iDEN, so level n accepts the first n of that list. Example: HSDPA is fourth, so
     * it is false at level 3 and true at level 4 or above.
     */
    public boolean isConnectionFastGSM(int type, int subType, int connLevel) {
        boolean result = true;
        // Wi-Fi ignores both subType and connLevel.
        if (type == ConnectivityManager.TYPE_WIFI) {
            result = true;
        } else if (type == ConnectivityManager.TYPE_MOBILE) {
            switch (connLevel) {
                case 1: // Very Poor
                    if (subType == TelephonyManager.NETWORK_TYPE_LTE)
                        result = true;
                    else
                        result = false;
                    break;
                case 2: // Poor
                    if (subType == TelephonyManager.NETWORK_TYPE_LTE
                            || subType == TelephonyManager.NETWORK_TYPE_HSPAP)
                        result = true;
                    else
                        result = false;
                    break;
                case 3: // Average
                    if (subType == TelephonyManager.NETWORK_TYPE_LTE
                            || subType == TelephonyManager.NETWORK_TYPE_HSPAP
                            || subType == TelephonyManager.NETWORK_TYPE_HSUPA)
                        result = true;
                    else
                        result = false;
                    break;
                case 4: // Good Stable
                    if (subType == TelephonyManager.NETWORK_TYPE_LTE
                            || subType == TelephonyManager.NETWORK_TYPE_HSPAP
                            || subType == TelephonyManager.NETWORK_TYPE_HSUPA
                            || subType == TelephonyManager.NETWORK_TYPE_HSDPA)
                        result = true;
                    else
                        result = false;
                    break;
                case 5: // Excellent
                    if (subType == TelephonyManager.NETWORK_TYPE_LTE
                            || subType == TelephonyManager.NETWORK_TYPE_HSPAP
                            || subType == TelephonyManager.NETWORK_TYPE_HSUPA
                            || subType == TelephonyManager.NETWORK_TYPE_HSDPA
                            || subType == TelephonyManager.NETWORK_TYPE_EHRPD)
                        result = true;
                    else
                        result = false;
                    break;
                case 6: // Above Excellent
                    if (subType == TelephonyManager.NETWORK_TYPE_LTE
                            || subType == TelephonyManager.NETWORK_TYPE_HSPAP
                            || subType == TelephonyManager.NETWORK_TYPE_HSUPA
                            || subType == TelephonyManager.NETWORK_TYPE_HSDPA
                            || subType == TelephonyManager.NETWORK_TYPE_EHRPD
                            || subType == TelephonyManager.NETWORK_TYPE_UMTS)
                        result = true;
                    else
                        result = false;
                    break;
                case 7: // Above All
                    if (subType == TelephonyManager.NETWORK_TYPE_LTE
                            || subType == TelephonyManager.NETWORK_TYPE_HSPAP
                            || subType == TelephonyManager.NETWORK_TYPE_HSUPA
                            || subType == TelephonyManager.NETWORK_TYPE_HSDPA
                            || subType == TelephonyManager.NETWORK_TYPE_EHRPD
                            || subType == TelephonyManager.NETWORK_TYPE_UMTS
                            || subType == TelephonyManager.NETWORK_TYPE_HSPA)
                        result = true;
                    else
                        result = false;
                    break;
                case 8: // Upper Over All
                    if (subType == TelephonyManager.NETWORK_TYPE_LTE
                            || subType == TelephonyManager.NETWORK_TYPE_HSPAP
                            || subType == TelephonyManager.NETWORK_TYPE_HSUPA
                            || subType == TelephonyManager.NETWORK_TYPE_HSDPA
                            || subType == TelephonyManager.NETWORK_TYPE_EHRPD
                            || subType == TelephonyManager.NETWORK_TYPE_UMTS
                            || subType == TelephonyManager.NETWORK_TYPE_HSPA
                            || subType == TelephonyManager.NETWORK_TYPE_GPRS)
                        result = true;
                    else
                        result = false;
                    break;
                case 9: // Upper over All, above 8
                    if (subType == TelephonyManager.NETWORK_TYPE_LTE
                            || subType == TelephonyManager.NETWORK_TYPE_HSPAP
                            || subType == TelephonyManager.NETWORK_TYPE_HSUPA
                            || subType == TelephonyManager.NETWORK_TYPE_HSDPA
                            || subType == TelephonyManager.NETWORK_TYPE_EHRPD
                            || subType == TelephonyManager.NETWORK_TYPE_UMTS
                            || subType == TelephonyManager.NETWORK_TYPE_HSPA
                            || subType == TelephonyManager.NETWORK_TYPE_GPRS
                            || subType == TelephonyManager.NETWORK_TYPE_EDGE)
                        result = true;
                    else
                        result = false;
                    break;
                case 10: // Absolute over all
                    if (subType == TelephonyManager.NETWORK_TYPE_LTE
                            || subType == TelephonyManager.NETWORK_TYPE_HSPAP
                            || subType == TelephonyManager.NETWORK_TYPE_HSUPA
                            || subType == TelephonyManager.NETWORK_TYPE_HSDPA
                            || subType == TelephonyManager.NETWORK_TYPE_EHRPD
                            || subType == TelephonyManager.NETWORK_TYPE_UMTS
                            || subType == TelephonyManager.NETWORK_TYPE_HSPA
                            || subType == TelephonyManager.NETWORK_TYPE_GPRS
                            || subType == TelephonyManager.NETWORK_TYPE_EDGE
                            || subType == TelephonyManager.NETWORK_TYPE_IDEN)
                        result = true;
                    else
                        result = false;
                    break;
                // Levels outside 1 to 10 make any mobile subtype slow.
                default:
                    result = false;
                    break;
            }
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Only starts watching; the caller still owes a matching unRegisterSignalStrenghListener.
     */
    public void checkSignalStrength() {
        registerSignalStrenghListener();
    }

    /**
     * Creates a new listener on each call and subscribes it to both signal-strength and
     * data-connection changes through the combined flag. A second call without unregistering in
     * between overwrites phoneSignalStrengthListener, so unregistering afterwards stops only the
     * newer listener.
     */
    public void registerSignalStrenghListener() {
        Log.d(TAG, "registerSignalStrenghListener()");
        phoneSignalStrengthListener = new MyPhoneStateListener();
        mTelephonyManager.listen(phoneSignalStrengthListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS | PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);
    }

    /**
     * Passing LISTEN_NONE for the stored listener ends its callbacks; this expects
     * registerSignalStrenghListener to have run so that the field is set.
     */
    public void unRegisterSignalStrenghListener() {
        Log.d(TAG, "unRegisterSignalStrenghListener()");
        mTelephonyManager.listen(phoneSignalStrengthListener, PhoneStateListener.LISTEN_NONE);
    }

    /**
     * Single logging point for the listener callbacks, all at debug level with this class's
     * canonical name as the tag.
     */
    private void debugLog(String text) {
        Log.d(TAG, text);
    }

    /**
     * An inner class, so its callbacks can reach the outer debugLog; neither callback changes any
     * state.
     */
    private class MyPhoneStateListener extends PhoneStateListener {
        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            // Logs the GSM signal-strength reading whatever the phone type.
            debugLog("Signal Strength = " + signalStrength.getGsmSignalStrength());
        }

        @Override
        public void onDataConnectionStateChanged(int state, int networkType) {
            // Only networkType is used; the state argument is ignored, and a type not matched
            // below logs nothing.
            switch (networkType) {
                case TelephonyManager.NETWORK_TYPE_UNKNOWN: // 0
                    debugLog("Network Connection Type = NETWORK_TYPE_UNKNOWN");
                    break;
                case TelephonyManager.NETWORK_TYPE_GPRS: // 1
                    debugLog("Network Connection Type = NETWORK_TYPE_GPRS");
                    break;
                case TelephonyManager.NETWORK_TYPE_EDGE: // 2
                    debugLog("Network Connection Type = NETWORK_TYPE_EDGE");
                    break;
                case TelephonyManager.NETWORK_TYPE_UMTS: // 3
                    debugLog("Network Connection Type = NETWORK_TYPE_UMTS");
                    break;
                case TelephonyManager.NETWORK_TYPE_CDMA: // 4
                    debugLog("Network Connection Type = NETWORK_TYPE_CDMA");
                    break;
                case TelephonyManager.NETWORK_TYPE_EVDO_0: // 5
                    debugLog("Network Connection Type = NETWORK_TYPE_EVDO_0");
                    break;
                case TelephonyManager.NETWORK_TYPE_EVDO_A: // 6
                    debugLog("Network Connection Type = NETWORK_TYPE_EVDO_A");
                    break;
                case TelephonyManager.NETWORK_TYPE_1xRTT: // 7
                    debugLog("Network Connection Type = NETWORK_TYPE_1xRTT");
                    break;
                case TelephonyManager.NETWORK_TYPE_HSDPA: // 8
                    debugLog("Network Connection Type = NETWORK_TYPE_HSDPA");
                    break;
                case TelephonyManager.NETWORK_TYPE_HSUPA: // 9
                    debugLog("Network Connection Type = NETWORK_TYPE_HSUPA");
                    break;
                case TelephonyManager.NETWORK_TYPE_HSPA: // 10
                    debugLog("Network Connection Type = NETWORK_TYPE_HSPA");
                    break;
                case TelephonyManager.NETWORK_TYPE_IDEN: // 11
                    debugLog("Network Connection Type = NETWORK_TYPE_IDEN");
                    break;
                case TelephonyManager.NETWORK_TYPE_EVDO_B: // 12
                    debugLog("Network Connection Type = NETWORK_TYPE_EVDO_B");
                    break;
                case TelephonyManager.NETWORK_TYPE_LTE: // 13
                    debugLog("Network Connection Type = NETWORK_TYPE_LTE");
                    break;
                case TelephonyManager.NETWORK_TYPE_EHRPD: // 14
                    debugLog("Network Connection Type = NETWORK_TYPE_EHRPD");
                    break;
                case TelephonyManager.NETWORK_TYPE_HSPAP: // 15
                    debugLog("Network Connection Type = NETWORK_TYPE_HSPAP");
                    break;
            }
        }
    }
}

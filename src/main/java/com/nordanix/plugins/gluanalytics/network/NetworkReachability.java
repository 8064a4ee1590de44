/*
 * Classifies the device's current connection as one of a fixed set of labels (Ethernet, Wifi,
 * Mobile, 2G, 3G, 4G or Unknown), using the ConnectivityManager captured at construction. The
 * public getNetworkType first checks the ACCESS_NETWORK_STATE permission and that an active
 * network is connected. Only then does it pick a classifier by SDK level: on Lollipop and later it
 * scans network capabilities, and on older releases it reads the legacy NetworkInfo type and
 * mobile subtype. A missing permission, service or connection yields Unknown rather than an error.
 */
package com.nordanix.plugins.gluanalytics.network;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;

/**
 * Provides network connection information.
 */
public class NetworkReachability
{
    /**
     * These labels are the only values getNetworkType returns, and callers compare against these
     * exact strings.
     */
    private static final String NetworkType_Unknown = "Unknown";
    private static final String NetworkType_Mobile = "Mobile";
    private static final String NetworkType_Wifi = "Wifi";
    private static final String NetworkType_Ethernet = "Ethernet";
    private static final String NetworkType_2G = "2G";
    private static final String NetworkType_3G = "3G";
    private static final String NetworkType_4G = "4G";
    private final Context mContext;
    private final ConnectivityManager mConnectivityManager;

    public NetworkReachability(Context context)
    {
        mContext = context;
        // getSystemService may return null here, so getNetworkType checks for null before either
        // classifier runs.
        mConnectivityManager = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Returns network type.
     */
    @SuppressWarnings("deprecation")
    private String getNetworkType(NetworkInfo networkInfo)
    {
        // Check for Ethernet connectivity
        if (networkInfo.getType() == ConnectivityManager.TYPE_ETHERNET)
        {
            // Transport types are tested in a fixed order (Ethernet, then Wifi, then mobile), and
            // the first match wins.
            return NetworkType_Ethernet;
        }
        // Check for Wifi
        else if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI)
        {
            return NetworkType_Wifi;
        }
        // Check for mobile network types
        else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE)
        {
            // Mobile connections are graded by radio subtype: 1xRTT, CDMA, EDGE, GPRS and IDEN map
            // to 2G, EVDO, HSPA and UMTS map to 3G, and LTE and HSPAP map to 4G. For example, type
            // TYPE_MOBILE with subtype NETWORK_TYPE_UMTS returns 3G.
            switch (networkInfo.getSubtype())
            {
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    return NetworkType_2G;

                case TelephonyManager.NETWORK_TYPE_EHRPD:
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_UMTS:
                    return NetworkType_3G;

                case TelephonyManager.NETWORK_TYPE_LTE:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                    return NetworkType_4G;

                // Unrecognized mobile subtype
                default:
                    // Any subtype not listed above falls back to the generic Mobile label rather
                    // than Unknown.
                    return NetworkType_Mobile;
            }
        }

        // This is reached for any legacy connection type other than Ethernet, Wifi and mobile.
        return NetworkType_Unknown;
    }

    /**
     * Returns network type for API21.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private String getNetworkTypeApi21()
    {
        // Scans every network the system lists, not only the active one, and returns the label of
        // the first network that has an Ethernet, Wifi or cellular transport. Within each network,
        // the transports are checked in that priority order. Cellular is reported only as Mobile
        // here, with no 2G/3G/4G grading.
        Network[] networks = mConnectivityManager.getAllNetworks();

        for (Network network : networks)
        {
            NetworkCapabilities networkCapabilities = mConnectivityManager.getNetworkCapabilities(network);

            // getNetworkCapabilities can return null for a network that is no longer known, and
            // such networks are skipped.
            if (networkCapabilities != null)
            {
                if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))
                {
                    return NetworkType_Ethernet;
                }
                else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))
                {
                    return NetworkType_Wifi;
                }
                else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR))
                {
                    return NetworkType_Mobile;
                }
            }
        }

        // Either no listed network had a recognised transport, or the array was empty.
        return NetworkType_Unknown;
    }

    /**
     * Returns true if permission, otherwise false.
     */
    private static boolean isPermissionGranted(final Context context, final String permission)
    {
        // Starts as false so that an exception from the permission check counts as not granted.
        boolean result = false;

        try
        {
            result = ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
        }
        catch (Exception e)
        {
        }

        return result;
    }

    public String getNetworkType()
    {
        // Without ACCESS_NETWORK_STATE the ConnectivityManager queries would throw
        // SecurityException, so Unknown is returned before any query.
        if (!isPermissionGranted(mContext, Manifest.permission.ACCESS_NETWORK_STATE))
        {
            return NetworkType_Unknown;
        }

        // A null manager is treated the same as having no active network.
        NetworkInfo networkInfo = mConnectivityManager != null ? mConnectivityManager.getActiveNetworkInfo() : null;

        // Both classifiers run only when some network is connected; a disconnected or absent
        // active network gives Unknown.
        if ((networkInfo == null) || (!networkInfo.isConnected()))
        {
            return NetworkType_Unknown;
        }

        // Lollipop and later use the capabilities scan, so they never report 2G, 3G or 4G; older
        // releases classify the active NetworkInfo directly.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? getNetworkTypeApi21() : getNetworkType(networkInfo);
    }
}

/*
 * Starts, wires up and shuts down the Anzu SDK integration, using static methods that share two
 * process-wide fields. createAnzu reads the disabled flag and the app key from the ads config,
 * then registers a privacy callback through AdvertisingUtil. When that callback runs, it hands the
 * application context to com.anzu.sdk.Anzu by reflection and starts the SDK through
 * GluAdsNativeBridge with the privacy flags it received. createNativeAdManager builds an
 * EAAnzuNativeAdManager, or a DummyAdvertising when Anzu is disabled. destroyAnzu calls the native
 * shutdown only after a callback has set isAnzuAvailable.
 */
package csdk.gluads;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import csdk.gluads.impl.AdvertisingImpl;
import csdk.gluads.impl.DummyAdvertising;
import csdk.gluads.util.AdvertisingUtil;
import csdk.gluads.util.Common;
import csdk.gluads.util.ConfigUtil;
import csdk.gluads.util.Futures;
import csdk.gluads.util.IAction1;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

public class EAAnzu
{
    /**
     * Set to true once a privacy callback gets past the SetContext step, and never set back to
     * false here; destroyAnzu checks it before calling into the native bridge.
     */
    private static boolean isAnzuAvailable = false;
    /**
     * Application context last passed to Anzu.SetContext, kept so that later callbacks carrying
     * the same context skip the reflective call.
     */
    private static Context currentContext;

    private static void log(String _message)
    {
        Log.d("GluAds: EAAnzu: ", _message);
    }

    private static void logNoImpl()
    {
        log("Can't find com.anzu.sdk.Anzu");
    }

    public static Future<?> createAnzu(final Callable<Activity> _activityGetter,
                                    Map<String, Object> _gluAdsConfig, final CustomSettings _settings,
                                    final boolean _debug, final PrivacyStatus _privacyStatus, final AdvertisingImpl _impl)
    {
        final Map<String, Object> disabledConfig = GluAdsFactory.configDisabled(_gluAdsConfig);
        final Map<String, Object> sdkConfig = ConfigUtil.configSdk(_gluAdsConfig);
        final String anzuAppKey = ConfigUtil.getString(sdkConfig, "anzu.appKey");
        // Resolved once, here; the callback below uses this same activity, even if it runs later.
        final Activity activity = Common.call(_activityGetter);

        // Initialization needs both conditions: the "anzu" disabled flag must be false and
        // anzu.appKey must be non-empty. Otherwise the else branch reports the network as
        // disabled.
        if (!ConfigUtil.getBoolean(disabledConfig, "anzu") && !(TextUtils.isEmpty(anzuAppKey)))
        {
            AdvertisingUtil.updatePrivacyInfoAndBroadcast(activity, "anzu", "added", new IAction1<PrivacyStatus>()
            {
                @Override
                public void apply(PrivacyStatus value)
                {
                    try {
                        Context newContext = activity.getApplicationContext();
                        // This is a reference comparison, so SetContext is invoked again only when
                        // a different context object arrives.
                        if (currentContext != newContext) {
                            // The class is looked up by name, so a build without the Anzu SDK
                            // lands in the ClassNotFoundException branch and only logs.
                            Class classAnzu = Class.forName("com.anzu.sdk.Anzu");
                            Method setContext = classAnzu.getMethod("SetContext", Context.class);
                            setContext.invoke(null, newContext);
                            currentContext = newContext;
                        }
                        isAnzuAvailable = true;

                        /* Init Anzu */
                        String anzuApplicationID = activity.getApplicationContext().getPackageName();
                        log("createAnzu: initializing Anzu SDK with appId: " + anzuApplicationID);
                        // The package name serves as the Anzu application ID, and the privacy
                        // flags come from the status passed to this callback rather than from
                        // _privacyStatus.
                        GluAdsNativeBridge.initAnzuSDK(anzuApplicationID, anzuAppKey, _debug,
                            value.gdprApplies, value.hasConsent, value.underAgeUser,
                            value.ccpaApplies, value.ccpaOptOut);
                    } catch (ClassNotFoundException | NoSuchMethodException e) {
                        logNoImpl();
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }, _impl);

            // Returned right away with the value "anzu"; the SDK itself starts whenever the
            // privacy callback fires.
            return Futures.successful("anzu");
        }
        else
        {
            log("createAnzu failed: disabled or app key is missing");
            AdvertisingUtil.updatePrivacyInfoAndBroadcast(activity, "anzu", "disabled", null, _impl);
            return GluAdsFactory.disabledFuture();
        }
    }

    public static IAdvertising createNativeAdManager(Callable<Activity> _activityGetter,
                                                     Map<String, Object> _gluAdsConfig, boolean _debug)
    {
        Map<String, Object> config = ConfigUtil.configDisabled(_gluAdsConfig);
        if (ConfigUtil.getBoolean(config, "anzu"))
        {
            log("createNativeAdManager failed: Anzu is disabled");
            return new DummyAdvertising();
        }

        config = ConfigUtil.configSdk(_gluAdsConfig);
        String anzuURLScheme = ConfigUtil.getString(config, "anzu.urlScheme", "anzu.electronicarts");

        // A true _debug from the caller wins; only a false one is replaced by the debug.anzu
        // config value, which defaults to false.
        if (!_debug)
        {
            _debug = ConfigUtil.getBoolean(config, "debug.anzu", false);
        }

        try
        {
            return new EAAnzuNativeAdManager(_activityGetter, _debug, anzuURLScheme);
        }
        catch (Exception e)
        {
            return null;
        }
    }

    public static void destroyAnzu()
    {
        log("destroy");

        if (isAnzuAvailable) {
            GluAdsNativeBridge.destroyAnzuSDK();
        } else {
            logNoImpl();
        }
    }
}

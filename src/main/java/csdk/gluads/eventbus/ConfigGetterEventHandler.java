package csdk.gluads.eventbus;

import android.text.TextUtils;

import csdk.gluads.util.Common;
import csdk.gluads.util.ConfigUtil;
import csdk.gluads.util.IAction2;

import java.util.Collections;
import java.util.Map;

/**
 * Waits for a SDK config and passes it to an init function.
 */
public class ConfigGetterEventHandler implements GluEventBus.IEventHandler
{
    private static final String CHANNEL_SDK = "#csdk.gluAnalytics";
    private static final String ID_HANDLER = "@csdk.gluAnalytics.configGetter";

    /**
     * The default config passed to the init function.
     */
    private final String mDefaultConfig;
    /**
     * The init function.
     */
    private final IAction2<String, String> mInitFn;

    private final GluEventBus mEventBus;

    private Object mToken;
    private boolean mut_initialized;

    //------------------------------------------------------------------------
    // public

    /*
     * Adds the handler to the event bus to wait for the event with
     * response and then initializes the SDKs.
     */
    public static ConfigGetterEventHandler subscribe(GluEventBus eventBus,
                                                     Object token,
                                                     IAction2<String, String> initFn,
                                                     String defaultConfig)
    {
        ConfigGetterEventHandler self = new ConfigGetterEventHandler(eventBus, initFn, defaultConfig);
        // The bus returns a token that requestConfig and onDestroy rely on, so it is stored before
        // the handler is handed back to the caller.
        self.mToken = eventBus.subscribe(token, ID_HANDLER, Collections.singletonList(CHANNEL_SDK), self);
        return self;
    }

    /*
     * Handles the response event. It will initialize the SDK either from
     * the config from the event or default config. It will also call
     * init function only once.
     */
    @Override
    public void handleEvent(GluEventBus eventBus, Object token, String channel, GluEventBus.Event evt) throws Exception
    {
        // Events with any other channel or action are ignored, and the subscription stays active.
        if (TextUtils.equals(evt.channel, CHANNEL_SDK) && TextUtils.equals(evt.action, "reconfigure"))
        {
            String jsonConfig = ConfigUtil.getString(evt.data, "jsonConfig");

            String source;

            // A missing or empty jsonConfig in a reconfigure reply falls back to the default
            // config, with source "app".
            if (!TextUtils.isEmpty(jsonConfig))
            {
                source = ConfigUtil.getString(evt.data, "source");
            }
            else
            {
                jsonConfig = mDefaultConfig;
                source = "app";
            }

            initOnce(jsonConfig, source);
            // Only the first matching reconfigure is handled. Later ones are no longer delivered.
            eventBus.unsubscribe(token);
        }
    }

    /*
     * Remove the handler from the event bus. This means a valid reconfigure event
     * is never going to be received.
     */
    public void onDestroy()
    {
        mEventBus.unsubscribe(mToken);
    }

    /*
     * Request a config.
     * A timeout > 0 will initialize with the default config if no response is received in time.
     * This ensures that the init fn is always called.
     */
    public void requestConfig(long timeoutMS)
    {
        // The request carries the default config under "jsonConfig".
        Map<String, Object> data = Collections.<String, Object>singletonMap("jsonConfig", this.mDefaultConfig);
        GluEventBus.Event evt = new GluEventBus.Event(CHANNEL_SDK + ".evt", "configRequested", null, data);
        mEventBus.publish(mToken, evt);

        // With a timeout of 0 or less there is no fallback, and init runs only if a reconfigure
        // reply arrives.
        if (timeoutMS > 0L)
        {
            // Call if no config is received after a timeout.
            Common.runOnUIThreadDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    // If a reply already triggered init, this call does nothing. The handler is
                    // still unsubscribed.
                    ConfigGetterEventHandler.this.initOnce(ConfigGetterEventHandler.this.mDefaultConfig, "app-timeout");
                    onDestroy();
                }
            }, timeoutMS);
        }
    }

    //------------------------------------------------------------------------
    // private

    private ConfigGetterEventHandler(GluEventBus eventBus, IAction2<String, String> initFn, String defaultConfig)
    {
        this.mEventBus = eventBus;
        this.mInitFn = initFn;
        this.mDefaultConfig = defaultConfig;
    }

    /*
     * Calls an init function only once.
     */
    private void initOnce(String jsonConfig, String source)
    {
        // The flag is read and set under the lock, so a reply and the timeout racing each other
        // see exactly one false. mInitFn runs outside the lock.
        boolean mut_initialized;
        synchronized (this)
        {
            mut_initialized = this.mut_initialized;
            this.mut_initialized = true;
        }

        if (!mut_initialized)
        {
            mInitFn.apply(jsonConfig, source);
        }
    }
}

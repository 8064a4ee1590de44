package csdk.gluads.impl;

import android.app.Activity;

import java.util.Map;
import java.util.concurrent.Callable;

/**
 * The outermost layer of the ads system, where show suppression rules apply. This version's config
 * carries no rules, so every call passes through.
 */
public class SuppressionRulesProxy extends AdvertisingProxy {

    public SuppressionRulesProxy(Callable<Activity> activityGetter, Map<String, Object> config, Long timestamp) {
    }
}

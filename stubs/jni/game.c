/*
 * Stand-in for the game engine: the native library "game" that PvZ2GameActivity loads. The
 * engine is a whole native program and is not rebuilt. Each native method declared by the Java
 * classes prints one line with its arguments through System.out, returns a plain value and
 * drives nothing.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>

/* Prints "engine: " and the formatted text as one line of System.out. */
static void say(JNIEnv *env, const char *format, ...) {
    char line[2048] = "engine: ";
    va_list args;
    va_start(args, format);
    vsnprintf(line + 8, sizeof line - 8, format, args);
    va_end(args);
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jobject out = (*env)->GetStaticObjectField(env, system,
            (*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;"));
    jmethodID println = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, out), "println", "(Ljava/lang/String;)V");
    jstring text = (*env)->NewStringUTF(env, line);
    (*env)->CallVoidMethod(env, out, println, text);
    (*env)->DeleteLocalRef(env, text);
    (*env)->DeleteLocalRef(env, out);
    (*env)->DeleteLocalRef(env, system);
}

/* Copies a Java string (or "null") into buffer. */
static const char *text(JNIEnv *env, jstring string, char *buffer, size_t size) {
    if (string == NULL) {
        snprintf(buffer, size, "null");
    } else {
        const char *chars = (*env)->GetStringUTFChars(env, string, NULL);
        snprintf(buffer, size, "%s", chars);
        (*env)->ReleaseStringUTFChars(env, string, chars);
    }
    return buffer;
}

/* Copies the simple class name of an object (or "null") into buffer. */
static const char *kind(JNIEnv *env, jobject object, char *buffer, size_t size) {
    if (object == NULL) {
        return text(env, NULL, buffer, size);
    }
    jclass classOfObject = (*env)->GetObjectClass(env, object);
    jclass classOfClass = (*env)->GetObjectClass(env, classOfObject);
    jmethodID getSimpleName = (*env)->GetMethodID(env, classOfClass, "getSimpleName", "()Ljava/lang/String;");
    jstring name = (*env)->CallObjectMethod(env, classOfObject, getSimpleName);
    text(env, name, buffer, size);
    (*env)->DeleteLocalRef(env, name);
    (*env)->DeleteLocalRef(env, classOfClass);
    (*env)->DeleteLocalRef(env, classOfObject);
    return buffer;
}

#define SAFA(name) JNICALL Java_com_valvizo_SexyAppFramework_SexyAppFrameworkActivity_##name
#define NOTICE(function, line) JNIEXPORT void function(JNIEnv *env, jobject self) { say(env, line); }

/* com.valvizo.SexyAppFramework.SexyAppFrameworkActivity */

JNIEXPORT jboolean SAFA(Native_1GameAppInitialize)(JNIEnv *env, jobject self, jobject glView, jobject httpProxy,
        jobject cloud, jobject connect, jobject achievements, jobject leaderboard, jobject notification, jobject activity) {
    char a[64], b[64], c[64], d[64], e[64], f[64], g[64], h[64];
    say(env, "GameAppInitialize(%s, %s, %s, %s, %s, %s, %s, %s)", kind(env, glView, a, 64), kind(env, httpProxy, b, 64),
            kind(env, cloud, c, 64), kind(env, connect, d, 64), kind(env, achievements, e, 64),
            kind(env, leaderboard, f, 64), kind(env, notification, g, 64), kind(env, activity, h, 64));
    return JNI_TRUE;
}

NOTICE(SAFA(Native_1applicationWillFinishLaunching), "applicationWillFinishLaunching()")
NOTICE(SAFA(Native_1applicationDidFinishLaunching), "applicationDidFinishLaunching()")
NOTICE(SAFA(Native_1applicationDidBecomeActive), "applicationDidBecomeActive()")
NOTICE(SAFA(Native_1applicationWillResignActive), "applicationWillResignActive()")
NOTICE(SAFA(Native_1applicationWillBecomeForeground), "applicationWillBecomeForeground()")
NOTICE(SAFA(Native_1applicationDidEnterBackground), "applicationDidEnterBackground()")
NOTICE(SAFA(Native_1NotifyAudioGainedFocus), "NotifyAudioGainedFocus()")
NOTICE(SAFA(Native_1NotifyAudioLostFocus), "NotifyAudioLostFocus()")
NOTICE(SAFA(Native_1createNativeApplicationLifecycleObserver), "createNativeApplicationLifecycleObserver()")
NOTICE(SAFA(Native_1LowMemoryWarning), "LowMemoryWarning()")

JNIEXPORT void SAFA(Native_1setStartUrl)(JNIEnv *env, jobject self, jstring startUrl) {
    char url[1024];
    say(env, "setStartUrl(%s)", text(env, startUrl, url, sizeof url));
}

JNIEXPORT void SAFA(Native_1onOrientationChanged)(JNIEnv *env, jobject self, jint oldOrientation, jint newOrientation) {
    say(env, "onOrientationChanged(%d, %d)", oldOrientation, newOrientation);
}

JNIEXPORT void SAFA(Native_1SubmitMemoryAnalytics)(JNIEnv *env, jobject self, jlong current, jlong max, jlong unmanaged,
        jlong texture, jboolean outOfMemory, jboolean inForeground, jlong eventTime, jlong elapsedTime) {
    say(env, "SubmitMemoryAnalytics(%lld, %lld, %lld, %lld, %d, %d, %lld, %lld)", (long long) current, (long long) max,
            (long long) unmanaged, (long long) texture, outOfMemory, inForeground, (long long) eventTime,
            (long long) elapsedTime);
}

/* com.valvizo.SexyAppFramework.AndroidSurfaceView */

NOTICE(JNICALL Java_com_valvizo_SexyAppFramework_AndroidSurfaceView_Native_1onSurfaceCreated, "onSurfaceCreated()")
NOTICE(JNICALL Java_com_valvizo_SexyAppFramework_AndroidSurfaceView_Native_1onDrawFrame, "onDrawFrame()")

JNIEXPORT void JNICALL Java_com_valvizo_SexyAppFramework_AndroidSurfaceView_Native_1onSurfaceChanged(JNIEnv *env,
        jobject self, jint width, jint height) {
    say(env, "onSurfaceChanged(%d, %d)", width, height);
}

/* com.valvizo.SexyAppFramework.AndroidHttpProxy */

JNIEXPORT void JNICALL Java_com_valvizo_SexyAppFramework_AndroidHttpProxy_Native_1SetCurrentNetworkStatus(JNIEnv *env,
        jobject self, jint status) {
    say(env, "SetCurrentNetworkStatus(%d)", status);
}

/* com.valvizo.SexyAppFramework.cloud.Cloud and AuthCodeRequestCallback */

JNIEXPORT void JNICALL Java_com_valvizo_SexyAppFramework_cloud_Cloud_Native_1CloudStateLoaded(JNIEnv *env, jobject self,
        jstring loaded) {
    char id[1024];
    say(env, "CloudStateLoaded(%s)", text(env, loaded, id, sizeof id));
}

JNIEXPORT void JNICALL Java_com_valvizo_SexyAppFramework_cloud_Cloud_Native_1AuthStatusChanged(JNIEnv *env, jobject self,
        jboolean status) {
    say(env, "AuthStatusChanged(%s)", status ? "true" : "false");
}

JNIEXPORT void JNICALL Java_com_valvizo_SexyAppFramework_cloud_AuthCodeRequestCallback_Native_1AuthCodeRetrieved(
        JNIEnv *env, jobject self, jstring authCode) {
    char code[1024];
    say(env, "AuthCodeRetrieved(%s)", text(env, authCode, code, sizeof code));
}

/* com.valvizo.SexyAppFramework.DoubleClickHandler */

JNIEXPORT void JNICALL Java_com_valvizo_SexyAppFramework_DoubleClickHandler_notifyAdLoaded(JNIEnv *env, jobject self,
        jboolean success, jstring errorMessage) {
    char message[1024];
    say(env, "notifyAdLoaded(%s, %s)", success ? "true" : "false", text(env, errorMessage, message, sizeof message));
}

NOTICE(JNICALL Java_com_valvizo_SexyAppFramework_DoubleClickHandler_notifyAdClosed, "notifyAdClosed()")

/* com.valvizo.PvZ2.GoogleNativeAdProviderWrapper, AdColonyDelegate and SSAStateChangeListener */

JNIEXPORT void JNICALL Java_com_valvizo_PvZ2_GoogleNativeAdProviderWrapper_onSuccessfulAdLoad(JNIEnv *env, jobject self,
        jlong instancePtr) {
    say(env, "onSuccessfulAdLoad(%lld)", (long long) instancePtr);
}

#define ADCOLONY(name) JNICALL Java_com_valvizo_PvZ2_AdColonyDelegate_##name

JNIEXPORT void ADCOLONY(onAdColonyAdAttemptFinished)(JNIEnv *env, jobject self, jobject ad) {
    char a[64];
    say(env, "onAdColonyAdAttemptFinished(%s)", kind(env, ad, a, 64));
}

JNIEXPORT void ADCOLONY(onAdColonyAdAvailabilityChange)(JNIEnv *env, jobject self, jboolean available, jstring zoneId) {
    char zone[256];
    say(env, "onAdColonyAdAvailabilityChange(%s, %s)", available ? "true" : "false", text(env, zoneId, zone, sizeof zone));
}

JNIEXPORT void ADCOLONY(onAdColonyAdStarted)(JNIEnv *env, jobject self, jobject ad) {
    char a[64];
    say(env, "onAdColonyAdStarted(%s)", kind(env, ad, a, 64));
}

JNIEXPORT void ADCOLONY(onAdColonyV4VCReward)(JNIEnv *env, jobject self, jobject reward) {
    char a[64];
    say(env, "onAdColonyV4VCReward(%s)", kind(env, reward, a, 64));
}

#define SSA(name) JNICALL Java_com_valvizo_PvZ2_SSAStateChangeListener_##name

JNIEXPORT void SSA(onInitFail)(JNIEnv *env, jobject self, jstring message) {
    char m[1024];
    say(env, "onInitFail(%s)", text(env, message, m, sizeof m));
}

JNIEXPORT void SSA(onInitSuccess)(JNIEnv *env, jobject self, jobject parameters) {
    char a[64];
    say(env, "onInitSuccess(%s)", kind(env, parameters, a, 64));
}

JNIEXPORT void SSA(onAdFinished)(JNIEnv *env, jobject self, jstring placement, jint resourceAmount) {
    char p[256];
    say(env, "onAdFinished(%s, %d)", text(env, placement, p, sizeof p), resourceAmount);
}

NOTICE(SSA(noMoreOffers), "noMoreOffers()")

/* csdk.gluads.GluAdsNativeBridge: the engine's side of the ads SDK */

#define BRIDGE(name) JNICALL Java_csdk_gluads_GluAdsNativeBridge_##name

JNIEXPORT jobject BRIDGE(getCurrentActivity)(JNIEnv *env, jclass cls, jlong nativeData) {
    jclass activityClass = (*env)->FindClass(env, "com/valvizo/SexyAppFramework/SexyAppFrameworkActivity");
    jmethodID instance = (*env)->GetStaticMethodID(env, activityClass, "instance",
            "()Lcom/valvizo/SexyAppFramework/SexyAppFrameworkActivity;");
    jobject activity = (*env)->CallStaticObjectMethod(env, activityClass, instance);
    char a[64];
    say(env, "getCurrentActivity(%lld) = %s", (long long) nativeData, kind(env, activity, a, 64));
    return activity;
}

JNIEXPORT void BRIDGE(destroy)(JNIEnv *env, jclass cls, jlong nativeData) {
    say(env, "destroy(%lld)", (long long) nativeData);
}

JNIEXPORT void BRIDGE(disableCallTracking)(JNIEnv *env, jclass cls) {
    say(env, "disableCallTracking()");
}

JNIEXPORT void BRIDGE(onCustomActionReceived)(JNIEnv *env, jclass cls, jlong nativeData, jstring action) {
    char a[256];
    say(env, "onCustomActionReceived(%lld, %s)", (long long) nativeData, text(env, action, a, sizeof a));
}

JNIEXPORT void BRIDGE(onPlacementEvent)(JNIEnv *env, jclass cls, jlong nativeData, jstring advertisementType,
        jstring placement, jstring status, jstring error, jobject extra, jlong textureInfo) {
    char t[64], p[256], s[64], e[512], x[1024] = "null";
    if (extra != NULL) {
        jmethodID toString = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, extra), "toString", "()Ljava/lang/String;");
        jstring description = (*env)->CallObjectMethod(env, extra, toString);
        text(env, description, x, sizeof x);
        (*env)->DeleteLocalRef(env, description);
    }
    say(env, "onPlacementEvent(%lld, %s, %s, %s, %s, %s, %lld)", (long long) nativeData, text(env, advertisementType, t, sizeof t),
            text(env, placement, p, sizeof p), text(env, status, s, sizeof s), text(env, error, e, sizeof e), x,
            (long long) textureInfo);
}

JNIEXPORT void BRIDGE(onRewardReceived)(JNIEnv *env, jclass cls, jlong nativeData, jstring identifier,
        jstring advertisementType, jstring item, jint amount, jstring placement) {
    char i[128], t[64], it[128], p[256];
    say(env, "onRewardReceived(%lld, %s, %s, %s, %d, %s)", (long long) nativeData, text(env, identifier, i, sizeof i),
            text(env, advertisementType, t, sizeof t), text(env, item, it, sizeof it), amount, text(env, placement, p, sizeof p));
}

JNIEXPORT void BRIDGE(pauseAnzu)(JNIEnv *env, jclass cls, jlong nativeData) {
    say(env, "pauseAnzu(%lld)", (long long) nativeData);
}

JNIEXPORT void BRIDGE(resumeAnzu)(JNIEnv *env, jclass cls, jlong nativeData) {
    say(env, "resumeAnzu(%lld)", (long long) nativeData);
}

JNIEXPORT void BRIDGE(initAnzuSDK)(JNIEnv *env, jclass cls, jstring appId, jstring appKey, jboolean debug,
        jboolean gdprApplies, jboolean hasConsent, jboolean underAgeUser, jboolean ccpaApplies, jboolean ccpaOptOut) {
    char id[256], key[256];
    say(env, "initAnzuSDK(%s, %s, %d, %d, %d, %d, %d, %d)", text(env, appId, id, sizeof id), text(env, appKey, key, sizeof key),
            debug, gdprApplies, hasConsent, underAgeUser, ccpaApplies, ccpaOptOut);
}

JNIEXPORT void BRIDGE(destroyAnzuSDK)(JNIEnv *env, jclass cls) {
    say(env, "destroyAnzuSDK()");
}

JNIEXPORT void BRIDGE(initNativeAdImpl)(JNIEnv *env, jclass cls, jlong nativeData, jboolean testing, jstring scheme) {
    char s[256];
    say(env, "initNativeAdImpl(%lld, %d, %s)", (long long) nativeData, testing, text(env, scheme, s, sizeof s));
}

JNIEXPORT void BRIDGE(loadNativeAd)(JNIEnv *env, jclass cls, jlong nativeData, jstring placement, jstring options) {
    char p[256], o[1024];
    say(env, "loadNativeAd(%lld, %s, %s)", (long long) nativeData, text(env, placement, p, sizeof p), text(env, options, o, sizeof o));
}

JNIEXPORT void BRIDGE(showNativeAd)(JNIEnv *env, jclass cls, jlong nativeData, jstring placement, jstring options) {
    char p[256], o[1024];
    say(env, "showNativeAd(%lld, %s, %s)", (long long) nativeData, text(env, placement, p, sizeof p), text(env, options, o, sizeof o));
}

JNIEXPORT void BRIDGE(discardNativeAd)(JNIEnv *env, jclass cls, jlong nativeData, jstring placement) {
    char p[256];
    say(env, "discardNativeAd(%lld, %s)", (long long) nativeData, text(env, placement, p, sizeof p));
}

JNIEXPORT void BRIDGE(interactNativeAd)(JNIEnv *env, jclass cls, jlong nativeData, jstring placement, jstring adSpotId) {
    char p[256], s[256];
    say(env, "interactNativeAd(%lld, %s, %s)", (long long) nativeData, text(env, placement, p, sizeof p), text(env, adSpotId, s, sizeof s));
}

JNIEXPORT void BRIDGE(setListener)(JNIEnv *env, jclass cls, jlong nativeData, jobject listener) {
    char a[64];
    say(env, "setListener(%lld, %s)", (long long) nativeData, kind(env, listener, a, 64));
}

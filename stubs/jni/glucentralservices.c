/*
 * Stand-in for the central-services native library "glucentralservices" that
 * csdk.glucentralservices.eventbus.ServerEventBus loads: a small working in-process event bus.
 *
 * There is one shared bus. The global token is 1; each subscription gets a new token. An event
 * published on a channel is delivered, on the publishing thread, to every subscription of that
 * channel (a subscription without channels hears every channel) by calling
 * ServerEventBus.handleEvent through the method id that getMIDHandleEvent handed out. An
 * unsubscribed handler hears "#me"/"unsubscribed" from "@eb". An error is published on the
 * channel "#error" with the error's class as action, sender "@eb" and the data
 * {"id", "message", "channel", "action", "sender", "data"} of what failed; errors raised while an
 * error is delivered are dropped.
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define CLASS(name) JNICALL Java_csdk_glucentralservices_eventbus_ServerEventBus_##name

typedef struct {
    jlong token;       /* 0 for a free slot */
    char *id;
    char **channels;   /* NULL for every channel */
    int channelCount;
    jobject handlerData;
} Subscription;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static Subscription *subscriptions;
static int subscriptionCount;
static jlong nextToken = 2;
static jclass busClass;
static jmethodID handleEvent;
static __thread int deliveringError;

static char *copyOf(JNIEnv *env, jstring string) {
    if (string == NULL) {
        return NULL;
    }
    const char *chars = (*env)->GetStringUTFChars(env, string, NULL);
    char *copy = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, string, chars);
    return copy;
}

static int hears(const Subscription *subscription, const char *channel) {
    if (subscription->channels == NULL) {
        return 1;
    }
    for (int i = 0; i < subscription->channelCount; i++) {
        if (channel != NULL && strcmp(subscription->channels[i], channel) == 0) {
            return 1;
        }
    }
    return 0;
}

static jstring javaString(JNIEnv *env, const char *chars) {
    return chars == NULL ? NULL : (*env)->NewStringUTF(env, chars);
}

static void deliverTo(JNIEnv *env, jlong bus, jlong token, const char *id, jobject handlerData, const char *channel,
        const char *action, const char *sender, const char *data) {
    jstring strings[] = {javaString(env, id), javaString(env, channel), javaString(env, action), javaString(env, sender),
            javaString(env, data)};
    (*env)->CallStaticIntMethod(env, busClass, handleEvent, bus, token, strings[0], strings[1], strings[2], strings[3],
            strings[4], handlerData);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
    for (int i = 0; i < 5; i++) {
        if (strings[i] != NULL) {
            (*env)->DeleteLocalRef(env, strings[i]);
        }
    }
}

/* Delivers to the subscriptions of the channel, as they stand when the event is published. */
static void deliver(JNIEnv *env, jlong bus, const char *channel, const char *action, const char *sender, const char *data) {
    pthread_mutex_lock(&lock);
    int count = 0;
    Subscription *targets = malloc(sizeof(Subscription) * (subscriptionCount + 1));
    for (int i = 0; i < subscriptionCount; i++) {
        if (subscriptions[i].token != 0 && hears(&subscriptions[i], channel)) {
            targets[count] = subscriptions[i];
            targets[count].id = subscriptions[i].id == NULL ? NULL : strdup(subscriptions[i].id);
            targets[count].handlerData = (*env)->NewLocalRef(env, subscriptions[i].handlerData);
            count++;
        }
    }
    pthread_mutex_unlock(&lock);
    for (int i = 0; i < count; i++) {
        deliverTo(env, bus, targets[i].token, targets[i].id, targets[i].handlerData, channel, action, sender, data);
        (*env)->DeleteLocalRef(env, targets[i].handlerData);
        free(targets[i].id);
    }
    free(targets);
}

/* Appends "key":value to a JSON object being written, the value quoted and escaped, or null. */
static size_t appendField(char *out, size_t used, size_t size, const char *key, const char *value) {
    used += snprintf(out + used, used < size ? size - used : 0, "%s\"%s\":", used > 1 ? "," : "", key);
    if (value == NULL) {
        return used + snprintf(out + used, used < size ? size - used : 0, "null");
    }
    used += snprintf(out + used, used < size ? size - used : 0, "\"");
    for (const unsigned char *c = (const unsigned char *) value; *c; c++) {
        if (*c == '"' || *c == '\\') {
            used += snprintf(out + used, used < size ? size - used : 0, "\\%c", *c);
        } else if (*c < 0x20) {
            used += snprintf(out + used, used < size ? size - used : 0, "\\u%04x", *c);
        } else {
            used += snprintf(out + used, used < size ? size - used : 0, "%c", *c);
        }
    }
    return used + snprintf(out + used, used < size ? size - used : 0, "\"");
}

JNIEXPORT jlong CLASS(shared)(JNIEnv *env, jclass cls) {
    return 1;
}

JNIEXPORT jlong CLASS(globalToken)(JNIEnv *env, jclass cls, jlong bus) {
    return 1;
}

JNIEXPORT jlong CLASS(getMIDHandleEvent)(JNIEnv *env, jclass cls) {
    busClass = (*env)->NewGlobalRef(env, cls);
    return (jlong) (intptr_t) (*env)->GetStaticMethodID(env, cls, "handleEvent",
            "(JJLjava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;"
            "Lcsdk/glucentralservices/eventbus/EventHandlerData;)I");
}

JNIEXPORT jlong CLASS(subscribe)(JNIEnv *env, jclass cls, jlong bus, jlong token, jlong midHandleEvent, jstring id,
        jobjectArray channels, jobject handlerData) {
    Subscription subscription = {0, copyOf(env, id), NULL, 0, (*env)->NewGlobalRef(env, handlerData)};
    if (channels != NULL) {
        subscription.channelCount = (*env)->GetArrayLength(env, channels);
        subscription.channels = calloc(subscription.channelCount + 1, sizeof(char *));
        for (int i = 0; i < subscription.channelCount; i++) {
            jstring channel = (*env)->GetObjectArrayElement(env, channels, i);
            subscription.channels[i] = channel == NULL ? strdup("") : copyOf(env, channel);
            (*env)->DeleteLocalRef(env, channel);
        }
    }
    pthread_mutex_lock(&lock);
    handleEvent = (jmethodID) (intptr_t) midHandleEvent;
    subscription.token = nextToken++;
    subscriptions = realloc(subscriptions, sizeof(Subscription) * (subscriptionCount + 1));
    subscriptions[subscriptionCount++] = subscription;
    pthread_mutex_unlock(&lock);
    return subscription.token;
}

JNIEXPORT void CLASS(unsubscribe)(JNIEnv *env, jclass cls, jlong bus, jlong token) {
    Subscription removed = {0};
    pthread_mutex_lock(&lock);
    for (int i = 0; i < subscriptionCount; i++) {
        if (token != 0 && subscriptions[i].token == token) {
            removed = subscriptions[i];
            subscriptions[i].token = 0;
        }
    }
    pthread_mutex_unlock(&lock);
    if (removed.token == 0) {
        return;
    }
    deliverTo(env, bus, removed.token, removed.id, removed.handlerData, "#me", "unsubscribed", "@eb", NULL);
    (*env)->DeleteGlobalRef(env, removed.handlerData);
    for (int i = 0; i < removed.channelCount; i++) {
        free(removed.channels[i]);
    }
    free(removed.channels);
    free(removed.id);
}

JNIEXPORT void CLASS(publish)(JNIEnv *env, jclass cls, jlong bus, jlong token, jstring channel, jstring action,
        jstring sender, jstring data) {
    char *fields[] = {copyOf(env, channel), copyOf(env, action), copyOf(env, sender), copyOf(env, data)};
    deliver(env, bus, fields[0], fields[1], fields[2], fields[3]);
    for (int i = 0; i < 4; i++) {
        free(fields[i]);
    }
}

JNIEXPORT void CLASS(publishError)(JNIEnv *env, jclass cls, jlong bus, jlong token, jstring id, jstring errClass,
        jstring errStr, jstring origChannel, jstring origAction, jstring origSender, jstring origData) {
    if (deliveringError) {
        return;
    }
    jstring strings[] = {id, errStr, origChannel, origAction, origSender, origData};
    const char *keys[] = {"id", "message", "channel", "action", "sender", "data"};
    size_t size = 64;
    char *values[6];
    for (int i = 0; i < 6; i++) {
        values[i] = copyOf(env, strings[i]);
        size += 16 + (values[i] == NULL ? 0 : 6 * strlen(values[i]));
    }
    char *json = malloc(size);
    size_t used = snprintf(json, size, "{");
    for (int i = 0; i < 6; i++) {
        used = appendField(json, used, size, keys[i], values[i]);
        free(values[i]);
    }
    snprintf(json + used, size - used, "}");
    char *action = copyOf(env, errClass);
    deliveringError = 1;
    deliver(env, bus, "#error", action, "@eb", json);
    deliveringError = 0;
    free(action);
    free(json);
}

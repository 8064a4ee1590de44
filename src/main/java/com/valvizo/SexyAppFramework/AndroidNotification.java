package com.valvizo.SexyAppFramework;

/**
 * The notification service handed to native code at initialization.
 */
public class AndroidNotification {
}

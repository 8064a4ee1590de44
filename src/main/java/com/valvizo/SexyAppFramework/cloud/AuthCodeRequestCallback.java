package com.valvizo.SexyAppFramework.cloud;

/**
 * Handed in by native code with Cloud_RequestAuthCode; receives the server auth code, or "" when
 * it could not be had.
 */
public class AuthCodeRequestCallback {
    public native void Native_AuthCodeRetrieved(String authCode);
}

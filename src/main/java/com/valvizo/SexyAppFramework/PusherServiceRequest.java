/*
 * Sends device registration and removal requests as JSON to a server path "/registration", using
 * HTTP Basic credentials held from construction. The public register and unregister methods build
 * a payload of device token, alias, message type and values from AndroidUtil. They hand it to
 * doPostRequest or doDeleteRequest, which each build a fresh Apache HTTP client, send the body and
 * return the status code. Calls share no state beyond the three final fields, so they need no set
 * order. Registration catches failures and reports -1, while unregistration lets every exception
 * reach the caller.
 */
package com.valvizo.SexyAppFramework;

import android.util.Log;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

public class PusherServiceRequest
{
	private final static String TAG = "PusherServiceRequest";
	/**
	 * Used for both the connect timeout and the read timeout, so a call can wait about two seconds
	 * to connect and up to two seconds for each wait on incoming data.
	 */
	private final static int TIMEOUT_MILLISECONDS = 2000;
	/**
	 * Sent as the messageType field in both the register and unregister payloads.
	 */
	private final static String MESSAGE_TYPE = "gcm";
	
	/**
	 * Base URL, to which each request appends "/registration": a base of E yields E/registration,
	 * and a trailing slash on E would give a doubled slash.
	 */
	private final String mServerEndpoint;
	private final String mAuthUsername;
	private final String mAuthPassword;
	
	public PusherServiceRequest(String endpoint, String username, String password)
	{
		mServerEndpoint = endpoint;
		mAuthUsername = username;
		mAuthPassword = password;
	}
	
	/**
	 * Returns the HTTP status as received, including error statuses such as 401 or 500; only setup
	 * or transport failures throw.
	 */
	public int doPostRequest(JSONObject json) throws NoSuchAlgorithmException, CertificateException, IOException, KeyStoreException, KeyManagementException, UnrecoverableKeyException
	{
		String jsonPayload = json.toString();
		
		HttpParams httpParams = new BasicHttpParams();
		// Set the timeout in milliseconds until a connection is established.
		HttpConnectionParams.setConnectionTimeout(httpParams, TIMEOUT_MILLISECONDS);
		// Set the default socket timeout (SO_TIMEOUT) in milliseconds which is the timeout for waiting for data.
		HttpConnectionParams.setSoTimeout(httpParams, TIMEOUT_MILLISECONDS);
		
		SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
		sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
		
		// Protocol version and charset go to the connection manager, while the timeout params
		// above go to the client itself.
		HttpParams params = new BasicHttpParams();
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
		
		SchemeRegistry registry = new SchemeRegistry();
		registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		registry.register(new Scheme("https", sf, 443));
		
		ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);
		HttpClient client = new DefaultHttpClient(ccm, httpParams);
		HttpPost request = new HttpPost(mServerEndpoint + "/registration");
		request.setEntity(new ByteArrayEntity(jsonPayload.getBytes(HTTP.UTF_8)));
		// Builds a Basic Authorization header up front, with false marking it as not a proxy
		// header, so the credentials go out on the first request without waiting for a challenge.
		request.addHeader(BasicScheme.authenticate(new UsernamePasswordCredentials(mAuthUsername, mAuthPassword), HTTP.UTF_8, false));
		request.addHeader("content-type", "application/json;charset="+HTTP.UTF_8);
		
		HttpResponse response = client.execute(request);
		
		int responseCode = response.getStatusLine().getStatusCode();
		Log.v(TAG, "Response code: " + responseCode);
		
		return responseCode;
	}
	
	/**
	 * Repeats the client setup of doPostRequest, but sends the body with a DELETE through
	 * HttpDeleteWithBody, since the library's plain delete request cannot carry an entity.
	 */
	public int doDeleteRequest(JSONObject json) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException, KeyManagementException, UnrecoverableKeyException
	{
		String jsonPayload = json.toString();
		
		HttpParams httpParams = new BasicHttpParams();
		// Set the timeout in milliseconds until a connection is established.
		HttpConnectionParams.setConnectionTimeout(httpParams, TIMEOUT_MILLISECONDS);
		// Set the default socket timeout (SO_TIMEOUT) in milliseconds which is the timeout for waiting for data.
		HttpConnectionParams.setSoTimeout(httpParams, TIMEOUT_MILLISECONDS);
		
		SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
		sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
		
		HttpParams params = new BasicHttpParams();
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
		
		SchemeRegistry registry = new SchemeRegistry();
		registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		registry.register(new Scheme("https", sf, 443));
		
		ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);
		HttpClient client = new DefaultHttpClient(ccm, httpParams);
		
		HttpDeleteWithBody request = new HttpDeleteWithBody(mServerEndpoint + "/registration");
		request.setEntity(new ByteArrayEntity(jsonPayload.getBytes(HTTP.UTF_8)));
		request.addHeader(BasicScheme.authenticate(new UsernamePasswordCredentials(mAuthUsername, mAuthPassword), HTTP.UTF_8, false));
		request.addHeader("content-type", "application/json;charset="+HTTP.UTF_8);
		
		HttpResponse response = client.execute(request);
		
		int responseCode = response.getStatusLine().getStatusCode();
		Log.v(TAG, "Response code: " + responseCode);
		
		return responseCode;
	}
	
	/**
	 * Returns the server status, or -1 when any exception is thrown while sending, because the
	 * catch logs the error and keeps the initial value.
	 */
	public int registerWithDeviceToken(String userAlias, String deviceToken)
	{
		Map<String, String> params = new HashMap<String, String>();
		params.put("deviceToken", deviceToken);
		params.put("deploymentId", AndroidUtil.getPackageName());
		params.put("userAlias", userAlias);
		params.put("messageType", MESSAGE_TYPE);
		params.put("locale", AndroidUtil.getLocale());
		params.put("timeZone", AndroidUtil.getTimezone());
		// HashMap keeps no key order, so the field order in the sent JSON is not fixed.
		JSONObject payload = new JSONObject(params);
		Log.v(TAG, "Payload:" + payload.toString());
		
		int statusCode = -1;
		
		try
		{
			statusCode = doPostRequest(payload);
		}
		catch(Exception e)
		{
			Log.e(TAG, e.toString());
		}
		
		return statusCode;
	}
	
	/**
	 * Unlike registration, this sends only four fields, without locale and time zone, and passes
	 * every failure to the caller instead of returning -1.
	 */
	public int unregisterWithDeviceToken(String userAlias, String deviceToken) throws JSONException, KeyManagementException, UnrecoverableKeyException, KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException
	{
		JSONObject json = new JSONObject();
		json.put("deviceToken", deviceToken);
		json.put("deploymentId", AndroidUtil.getPackageName());
		json.put("userAlias", userAlias);
		json.put("messageType", MESSAGE_TYPE);
		
		return doDeleteRequest(json);
	}
}

/*
 * Sends HTTP requests and returns the response body as text, each line followed by a newline.
 * httpRequest does a plain GET through URLConnection and httpAuthRequest a GET through an Apache
 * DefaultHttpClient with user name and password credentials. httpPost sends a form-urlencoded POST
 * through HttpURLConnection, and httpJsonPostRequest a JSON POST that returns the raw
 * HttpResponse. The first three log any error and rethrow it, while httpJsonPostRequest prints it
 * and returns null. Logging is governed by the shared DEBUG_LEVEL, and ServiceRequest also uses
 * SECRET_FIELDS.
 */
package com.torvora.android.service;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;

public class NetService
{
	public static String TAG = "NetService";
    /**
     * Public and not final, so any caller can change it for all requests at once; the default 2
     * equals DEBUG_ALL, so response lines are logged.
     */
    public static int DEBUG_LEVEL = 2;

    /**
     * The levels are ordered and compared with >=, so DEBUG_ALL also logs URLs.
     */
    public static final int DEBUG_NONE = 0;
    public static final int DEBUG_URLS = 1;
	public static final int DEBUG_ALL  = 2;

	/**
	 * Form fields that carry the API password or the customer's password or token; their values
	 * are kept out of the log.
	 */
	public static final String SECRET_FIELDS = "apipassword|password[12]?|cuspassword|custoken";

	/**
	 * Reads the body of a GET on sUrl line by line. readLine drops the line ending and a newline
	 * is appended, so "a\r\nb" comes back as "a\nb\n". An I/O failure while opening is logged here
	 * and again by the outer handler before it propagates.
	 */
	public static StringBuffer httpRequest(String sUrl) throws Exception
	 {
		StringBuffer buff = new StringBuffer();
		 
		 if (DEBUG_LEVEL >= DEBUG_URLS)
		 {
			 Log.i(TAG, "URL: " + sUrl);
		 }
		
		 InputStream ins = null;
		 
		 try
		 {
			 URLConnection conn;
			 try
			 {
				 URL updateURL = new URL(sUrl);
				 conn = updateURL.openConnection();
				 ins = conn.getInputStream();
			 }
			 catch (IOException ioe)
			 {
				 Log.e(TAG, "Error making URL request "+ioe.getMessage());
				 throw ioe;
			 }
			 InputStreamReader isr = new InputStreamReader(ins);
			 BufferedReader in = new BufferedReader(isr,8*1024);
		 
			 String inputLine;
		 
			 while ((inputLine = in.readLine()) != null) 
			 {
				 if (DEBUG_LEVEL >= DEBUG_ALL)
				 {
					 Log.i(TAG, inputLine);
				 }
				 buff.append(inputLine+"\n");
			 }
		 
			 in.close();
		 }
		 catch (MalformedURLException me)
		 {
			 Log.e(TAG, "HttpRequest: MalformedURLException: " + me.toString());
			 throw me;
		 }
		 catch (IOException ie)
		 {
			 Log.e(TAG, "HttpRequest: IOException: " + ie.toString());
			 throw ie;
		 }
		 catch (Exception e)
		 {
			 Log.e(TAG, "HttpRequest: Exception: " + e.toString());
			 throw e;
		 }
		
		 return buff;
	}
	 
	/**
	 * Supplies user and pass for an authentication challenge from any host and port, then reads
	 * and line-terminates the body as httpRequest does.
	 */
	public static StringBuffer httpAuthRequest(String sUrl, String user, String pass) throws Exception
	 {
		StringBuffer buff = new StringBuffer();
		 
		 if (DEBUG_LEVEL >= DEBUG_URLS)
		 {
			 Log.e(TAG, "URL: " + sUrl);
		 }
		 
		 InputStream ins = null;
		 
		 try
		 {
			 try
			 {
				 URL url = new URL(sUrl);
				 // url.toURI() throws URISyntaxException for text that URL accepts but URI does
				 // not, such as a space; the generic handler logs and rethrows it.
				 HttpGet httpRequest = new HttpGet(url.toURI());
				 HttpClient httpclient = new DefaultHttpClient();
				 
				 UsernamePasswordCredentials creds = new UsernamePasswordCredentials(user, pass);
				 ((AbstractHttpClient) httpclient).getCredentialsProvider().setCredentials(new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT), creds);
				 HttpResponse response = httpclient.execute(httpRequest);
				 HttpEntity entity = response.getEntity();
				 // BufferedHttpEntity reads the whole body into memory before the stream is handed
				 // on.
				 BufferedHttpEntity bufferedEntity = new BufferedHttpEntity(entity);
				 ins = bufferedEntity.getContent();
			 }
			 catch (IOException ioe)
			 {
				 Log.e(TAG, "Error making authenticated URL request "+ioe.getMessage());
				 throw ioe;
			 }
			 InputStreamReader isr = new InputStreamReader(ins);
			 BufferedReader in = new BufferedReader(isr,8*1024);
		 
			 String inputLine;
		 
			 while ((inputLine = in.readLine()) != null) 
			 {
				 if (DEBUG_LEVEL >= DEBUG_ALL)
				 {
					 Log.i(TAG, inputLine);
				 }
				 buff.append(inputLine+"\n");
			 }
		 
			 in.close();
		 }
		 catch (MalformedURLException me)
		 {
			 Log.e(TAG, "httpAuthRequest: MalformedURLException: " + me.toString());
			 throw me;
		 }
		 catch (IOException ie)
		 {
			 Log.e(TAG, "httpAuthRequest: IOException: " + ie.toString());
			 throw ie;
		 }
		 catch (Exception e)
		 {
			 Log.e(TAG, "httpAuthRequest: Exception: " + e.toString());
			 throw e;
		 }
		
		 return buff;
	}
	 
	
	/**
	 * data is written as-is under a form-urlencoded content type, so it must already be encoded,
	 * e.g. "a=1&b=x%20y". It is logged under "tag" regardless of DEBUG_LEVEL, with the values of
	 * SECRET_FIELDS masked.
	 */
	public static StringBuffer httpPost(String sUrl, String data) throws Exception
	{
		Log.i("tag", "HTTP POST");
		Log.i("tag", "HTTP url: " + sUrl);
		// A value is masked only where its field name starts the string or follows &. So
		// "a=1&password2=x" logs as "a=1&password2=***", but "mypassword=x" is logged unchanged. A
		// null data throws here, before any connection is made.
		Log.i("tag", "HTTP data: " + data.replaceAll("(^|&)(" + SECRET_FIELDS + ")=[^&]*", "$1$2=***"));
		
		StringBuffer buff = new StringBuffer();
		HttpURLConnection conn = null;
		if (DEBUG_LEVEL >= DEBUG_URLS)
		{
			Log.e(TAG, "URL: " + sUrl);
		}

		try
		{
			URL myurl = new URL(sUrl);
			conn = (HttpURLConnection) myurl.openConnection();

			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestProperty( "Content-Type", "application/x-www-form-urlencoded" );

			// Method and headers must be set before connect; afterwards getOutputStream sends the
			// body and getInputStream waits for the reply.
			conn.connect();

			OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
			wr.write(data);
			wr.flush();

			// For a status of 400 or above getInputStream throws an IOException, which is logged
			// and rethrown below, so callers never receive an error page body.
			BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()), 8 * 1024);
			String line;

			while ((line = rd.readLine()) != null)
			{
				buff.append(line + "\n");
				if (DEBUG_LEVEL >= DEBUG_ALL)
				{
					Log.i(TAG, line);
				}
			}

			wr.close();
			rd.close();

			return buff;
		}
		catch (MalformedURLException me)
		{
			Log.e(TAG, "HttpRequest: MalformedURLException: " + me.toString());
			throw me;
		}
		catch (IOException ie)
		{
			Log.e(TAG, "HttpRequest: IOException: " + ie.toString());
			throw ie;
		}
		catch (Exception e)
		{
			Log.e(TAG, "HttpRequest: Exception: " + e.toString());
			throw e;
		}
		finally
		{
			// Releases the connection whether the request returned or threw.
			if (conn != null)
			{
				conn.disconnect();
			}
		}
	}
	
	/**
	 * Returns the response unread, so the caller must consume its entity. An encoding, protocol or
	 * I/O failure prints the stack trace and yields null. The body is sent as UTF-8.
	 */
	public static HttpResponse httpJsonPostRequest(String uri, String json) {
	    HttpResponse httpResponse = null;
	    try {
	        HttpPost httpPost = new HttpPost(uri);
	        httpPost.setEntity(new StringEntity(json, "UTF-8"));
	        httpPost.setHeader("Accept", "application/json");
	        httpPost.setHeader("Content-type", "application/json");
	        DefaultHttpClient httpClient = new DefaultHttpClient();
	        httpResponse = httpClient.execute(httpPost);
	    } catch(UnsupportedEncodingException e){
	        e.printStackTrace();
	    } catch (ClientProtocolException e){
	        e.printStackTrace();
	    } catch (IOException e){
	        e.printStackTrace();
	    }
	    return httpResponse;
	}
}

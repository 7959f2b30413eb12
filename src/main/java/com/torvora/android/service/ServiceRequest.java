/*
 * Sends an authenticated form POST and returns the response body as a string. HTTPRequests builds
 * a fresh DefaultHttpClient with its own single-connection manager for each call. It posts the API
 * user name and password followed by the caller's pairs, reads the body through
 * convertStreamToString and shuts the manager down. Caught failures are printed and leave the
 * result empty. getWebContentRequest wraps NetService.httpRequest for plain GETs and, unlike
 * HTTPRequests, lets exceptions through.
 */
package com.torvora.android.service;

import android.util.Log;

import com.torvora.android.exception.GeneralIOException;
import com.torvora.android.exception.MalformedXMLException;
import com.torvora.android.object.StringPairSet;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerPNames;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * 
 * @Description :服务器请求类
 */
public class ServiceRequest
{
	public static String TAG = "ServiceRequest";

	/**
	 * 功能：Http请求
	 * @param String appName
	 * @param String appPassword
	 * @param String url
	 * @param StringPairSet[] stringPairSet	参数列表
	 * @return String
	 */
	
	public static String HTTPRequests( String appName, String appPassword, String url, StringPairSet[] stringPairSet )
	{
		String responseText = "";

		HttpParams httpParameters = new BasicHttpParams();
		int numConnections = 30;
		httpParameters.setParameter( ConnManagerPNames.MAX_TOTAL_CONNECTIONS, numConnections );
		httpParameters.setParameter( ConnManagerPNames.MAX_CONNECTIONS_PER_ROUTE, new ConnPerRouteBean( numConnections ) );
		httpParameters.setParameter( CoreProtocolPNames.USE_EXPECT_CONTINUE, false );
		HttpProtocolParams.setVersion( httpParameters, HttpVersion.HTTP_1_1 );
		// Set the timeout in milliseconds until a connection is established.
		int timeoutConnection = 15000;
		HttpConnectionParams.setConnectionTimeout( httpParameters, timeoutConnection );
		// Set the default socket timeout (SO_TIMEOUT)
		// in milliseconds which is the timeout for waiting for data.
		int timeoutSocket = 45000;
		HttpConnectionParams.setSoTimeout( httpParameters, timeoutSocket );

		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register( new Scheme( "http", PlainSocketFactory.getSocketFactory(), 80 ) );
		schemeRegistry.register( new Scheme( "https", SSLSocketFactory.getSocketFactory(), 443 ) );

		HttpParams connParams = new BasicHttpParams();
		connParams.setParameter( ConnManagerPNames.MAX_TOTAL_CONNECTIONS, numConnections );
		connParams.setParameter( ConnManagerPNames.MAX_CONNECTIONS_PER_ROUTE, new ConnPerRouteBean( numConnections ) );
		connParams.setParameter( CoreProtocolPNames.USE_EXPECT_CONTINUE, false );
		HttpProtocolParams.setVersion( connParams, HttpVersion.HTTP_1_1 );

		// The manager and client belong to this call alone and are not shared between calls.
		ClientConnectionManager connManager = new SingleClientConnManager( connParams, schemeRegistry );
		DefaultHttpClient httpClient = new DefaultHttpClient( connManager, connParams );

		HttpPost httpPost = new HttpPost( url );
		// Add your data
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>( 2 );
		nameValuePairs.clear();
		// apiusername and apipassword always lead the list, ahead of the caller's pairs, so every
		// request carries the API credentials.
		nameValuePairs.add( new BasicNameValuePair( "apiusername", appName ) );
		nameValuePairs.add( new BasicNameValuePair( "apipassword", appPassword ) );

		if ( stringPairSet != null && stringPairSet.length > 0 )
		{
			for ( int i = 0; i < stringPairSet.length; i++ )
			{
				// Each element's first string becomes the field name and its second the value; a
				// null element throws here.
				nameValuePairs.add( new BasicNameValuePair( stringPairSet[i].getString1(), stringPairSet[i].getString2() ) );
			}

			String nameValuePairString = "";
			for ( int i = 0; i < nameValuePairs.size(); i++ )
			{
				// keep the API password and the customer's password or token out of the log
				if ( nameValuePairs.get( i ).getName().matches( NetService.SECRET_FIELDS ) )
				{
					continue;
				}
				// Only the other pairs reach the log, each as "name=value, ", including the API
				// user name. The line is written only when extra pairs were passed.
				nameValuePairString = nameValuePairString + nameValuePairs.get( i ).toString() + ", ";
			}
			Log.d( TAG, "nameValuePairString = " + nameValuePairString );
		}

		try
		{
			// UrlEncodedFormEntity percent-encodes names and values, so a value "a b&c" is sent as
			// "a+b%26c". If building it fails, the trace is printed and the post is sent without
			// this body.
			httpPost.setEntity( new UrlEncodedFormEntity( nameValuePairs ) );
		}
		catch ( UnsupportedEncodingException e1 )
		{
			e1.printStackTrace();
		}
		try
		{
			// ClientProtocolException and IOException from execute or from closing the stream are
			// printed below. The method still returns whatever responseText holds, which is empty
			// when execute itself failed.
			HttpResponse httpResponse = httpClient.execute( httpPost );
			HttpEntity httpEntity = httpResponse.getEntity();
			// With no entity the result stays empty.
			if ( httpEntity != null )
			{
				InputStream instream = httpEntity.getContent();
				try
				{
					responseText = convertStreamToString( instream );
					instream.close();
				}
				catch ( Exception e )
				{
					// In case of an IOException or any other exception,
					// abort the http request

					httpPost.abort();
					Log.d( TAG, "HTTPRequests catch (Exception e) : " + e.toString() );
					e.printStackTrace();
				}
				finally
				{
					instream.close();
				}
				// Shutting down closes the connection held by this call's manager.
				httpClient.getConnectionManager().shutdown();
			}
		}
		catch ( ClientProtocolException e )
		{
			Log.d( TAG, "ClientProtocolException caought" + e.toString() );
			e.printStackTrace();
		}
		catch ( IOException e )
		{
			Log.d( TAG, "IOException caought" + e.toString() );
			e.printStackTrace();
		}

		// The whole response is logged at debug level, whatever it contains.
		Log.d( TAG, "HTTP response = " + responseText );

		return responseText;
	}

	/**
	 * Reads the stream line by line, appending a newline after each, so "a\r\nb" becomes "a\nb\n".
	 * On an IOException it returns the text read so far, and it always closes the stream before
	 * returning.
	 */
	private static String convertStreamToString( InputStream is )
	{
		BufferedReader reader = new BufferedReader( new InputStreamReader( is ) );
		StringBuilder sb = new StringBuilder();
		String line = null;
		try
		{
			while ( ( line = reader.readLine() ) != null )
			{
				sb.append( line + "\n" );
			}
		}
		catch ( IOException e )
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				is.close();
			}
			catch ( IOException e )
			{
				e.printStackTrace();
			}
		}

		return sb.toString();
	}

	/**
	 * Delegates to NetService.httpRequest, which returns a buffer or throws, so the result is the
	 * GET body text. Every exception, including the two application exception types, is rethrown
	 * unchanged.
	 */
	public static String getWebContentRequest(String url) throws Exception
	{
		String content = null;
		try
		{
			StringBuffer buff = NetService.httpRequest(url);
            if (buff != null)
                content = buff.toString();
		}
		catch(MalformedXMLException me)
		{
			throw me;
		}
		catch(GeneralIOException ie)
		{
			throw ie;
		}
		catch(Exception e)
		{
			throw e;
		}
		
		return content;
	}

}

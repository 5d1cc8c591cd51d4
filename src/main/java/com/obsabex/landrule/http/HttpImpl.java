/*
 * Sends GET requests and POST form requests to the service and returns the response body as a
 * string. Each attempt uses a fresh Apache HTTP client, and the optional token and locale plus the
 * client version are added as parameters. executeWithRetries makes up to three attempts:
 * createGetOrPost builds the request, buildClient executes it and packs the status and body into a
 * Result, and the status code decides whether to return, throw or retry.
 * initTrustedSslSocketFactory must run before https calls, because buildClient registers its
 * static factory for the https scheme and that factory is null until then.
 */
package com.obsabex.landrule.http;

import android.content.Context;
import android.text.TextUtils;

import com.obsabex.landrule.R;
import com.obsabex.landrulemodel.LandruleException;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLException;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * Handles all part of sending and receiving HTTP messages with supplied (optional) access token and locale,
 * and automatically retries on SSL and I/O errors and on failing server responses.
 */
public class HttpImpl
{
	/**
	 * In seconds; multiplied by 1000 for both the connect and the read timeout.
	 */
	private static final int TIMEOUT = 20;
	private static final int NUM_HTTP_ATTEMPTS = 3;	
	/**
	 * With 3 attempts and a 1000 ms pause after each failed one, a request that keeps failing
	 * takes at least about 3 s before its last error is thrown.
	 */
	private static final int NUM_MS_BETWEEN_RETRIES = 1000;
	private static final int TYPE_GET = 0;
	private static final int TYPE_POST = 1;
	/**
	 * Shared by all instances and set only by initTrustedSslSocketFactory.
	 */
	private static SSLSocketFactory TRUSTED_SOCKET_FACTORY;
	
	private String mUserAgent;
	private String mToken;
	private String mLocale;
	private String mClientVersion;
	
	/**
	 * User agent and client version are fixed for the object's lifetime; token and locale can be
	 * changed later through their setters.
	 */
	public HttpImpl(String userAgent, String clientVersion)
	{
		if(userAgent == null)
		{
			throw new IllegalStateException("User agent must be supplied to HttpImpl.");
		}
		
		mUserAgent = userAgent;
	    
		if(clientVersion == null)
		{
			throw new IllegalStateException("Client version must be supplied to HttpImpl.");
		}
		
		mClientVersion = clientVersion;
	}
	
	public boolean getHasToken()
	{
		return !TextUtils.isEmpty(mToken);
	}
	
	public void setToken(String token)
	{
		mToken = token;
	}
	
	public String getLocale()
	{
		return mLocale;
	}
	
	public void setLocale(String locale)
	{
		mLocale = locale;
	}
	
	public String httpGet(String url, NameValuePair... nameValuePairs) throws Exception
	{
		return executeWithRetries(url, TYPE_GET, nameValuePairs);
	}
	
	public String httpPost(String url, NameValuePair... nameValuePairs) throws Exception
	{
		return executeWithRetries(url, TYPE_POST, nameValuePairs);
	}	
	
	private String executeWithRetries(String url, int type, NameValuePair... nameValuePairs) throws Exception
	{
		Exception e = null;
		Result result;
		
		// The request is rebuilt on each pass, so a token or locale changed in the meantime is
		// picked up.
		for(int i = 0; i < NUM_HTTP_ATTEMPTS ; ++i)
		{					
			try
			{
				HttpUriRequest request = createGetOrPost(type, url, nameValuePairs);
				result = buildClient(request);
			}
			catch(SSLException ssle)
			{
				// SSL failures and other I/O failures are remembered and retried; the last one is
				// thrown if no attempt succeeds.
				e = ssle;
				result = null;
			}
			catch(UnknownHostException uhe)
			{
				// An unknown host or a refused connection stops at once with a user-facing message
				// instead of retrying. These IOException subclasses are caught before the generic
				// IOException handler so they do not fall into it.
				throw new LandruleException("Please make sure you have a network connection.");
			}
			catch(HttpHostConnectException hhce)
			{
				throw new LandruleException("Please make sure you have a network connection.");
			}
			catch(ConnectException ce)
			{
				throw new LandruleException("Please make sure you have a network connection.");
			}
			catch(IOException ioe)
			{
				e = ioe;
				result = null;
			}
			catch(Exception ex)
			{
				// Any other exception propagates immediately without a retry.
				throw ex;
			}
			
			if(result != null)
			{
				// For example, 400 throws with the response body attached, 401 and 404 throw at
				// once, and 500 or any other code such as 503 stores an error and tries again.
				switch(result.getStatusCode())
				{
				case 200:
					return result.getResponse(); //success, return response
				case 400:
					throw new LandruleException(result.getStatusLine(), result.getResponse());
				case 401:
					throw new LandruleException(result.getStatusLine()); //not authorized, stop here
				case 404:
					throw new LandruleException(result.getStatusLine()); //not found, stop here
				case 500:
					e = new LandruleException("Service is down. Try again later."); //save message to display later
					break;
				default:
					e = new LandruleException("Error connecting to service: " + result.getStatusCode() + ". Try again later.", ""); //save message to display later
					break;
				}
			}
						
			// The pause also runs after the final failed attempt, before the error is thrown.
			try{ 
				Thread.sleep(NUM_MS_BETWEEN_RETRIES); //still not successful, sleep and try again or throw
			} catch (InterruptedException ie) {
				//swallow excpetion
			}
		}
		
		// e is non-null here because every loop path that neither returns nor throws assigns it.
		throw e;
	}	
	
	private HttpUriRequest createGetOrPost(int type, String url, NameValuePair... nameValuePairs) throws Exception
	{
		// Pairs with a null or empty value are dropped; token, locale and version are added after
		// the caller's pairs, so they come last.
		List<NameValuePair> params = stripNulls(nameValuePairs); //remove empty values
		
		//Add token
		if(mToken != null && mToken.length() > 0) 
		{
			params.add(new BasicNameValuePair("oauth_token", mToken));
		}
		
		//Add locale
		if(mLocale != null && mLocale.length() > 0)
		{
			params.add(new BasicNameValuePair("locale", mLocale));
		}
		
		//add client version
		if(mClientVersion != null && mClientVersion.length() > 0)
		{
			params.add(new BasicNameValuePair("version", mClientVersion));
		}
		
		HttpUriRequest result;
		switch(type)
		{
		case TYPE_GET:
			// For example, the pair ("page","2") with version "1.0" and no token or locale gives
			// url?page=2&version=1.0.
			String paramString = URLEncodedUtils.format(params, "UTF-8");
			result = new HttpGet(url + "?" + paramString);			
			break;
			
		case TYPE_POST:
			// Same parameters, sent as a UTF-8 form-encoded body instead of a query string.
			HttpPost temp = new HttpPost(url);
			temp.setEntity(new UrlEncodedFormEntity(params, "UTF-8")); //fill with parameters, encoded
			result = temp;
			break;
			
		default: throw new IllegalStateException("Unknown http method supplied.");	
		}
	
		result.addHeader("User-Agent", mUserAgent);	
		
		return result;
	}	
	
	/**
	 * Example: ("a","1"), ("b","") and ("c",null) yield only ("a","1"); each pair itself must be
	 * non-null, since its value is read directly.
	 */
	private static List<NameValuePair> stripNulls(NameValuePair... nameValuePairs)
	{
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		
		for(int i = 0; i < nameValuePairs.length; ++i)
		{
			NameValuePair pair = nameValuePairs[i];
			if(pair.getValue() != null && pair.getValue().length() > 0)
			{
				params.add(pair);
			}
		}
		
		return params;
	}
	
	/**
	 * Redirects are off, so a 3xx status reaches the status switch in executeWithRetries and is
	 * handled by its default retry case.
	 */
	private Result buildClient(HttpUriRequest request) throws Exception
	{			
		final HttpParams httpParams = new BasicHttpParams(); 
		HttpClientParams.setRedirecting(httpParams, false);
		
		//set timeouts
		HttpConnectionParams.setConnectionTimeout(httpParams, TIMEOUT*1000); 
		HttpConnectionParams.setSoTimeout(httpParams, TIMEOUT*1000);
		HttpConnectionParams.setSocketBufferSize(httpParams, 8192);
		HttpConnectionParams.setStaleCheckingEnabled(httpParams, false);
		
		DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);
		// https on port 443 uses the keystore-backed factory, so only certificates trusted by that
		// keystore are accepted.
		httpClient.getConnectionManager().getSchemeRegistry().register(new Scheme("https", TRUSTED_SOCKET_FACTORY, 443));
		
		//execute request
		HttpResponse response = httpClient.execute(request);
		if (response == null)		
		{
			throw new Exception("Error connecting to service, please try again.");
		}
				
		//Get response
		int code = response.getStatusLine().getStatusCode();
		Result result = new Result(code);	
		result.setStatusLine(response.getStatusLine().toString());
		// The whole entity is read into a string here, so Result carries the complete body.
		result.setResponse(EntityUtils.toString(response.getEntity()));
		
		return result;
				
	}
	
	/**
	 * Formats the URL followed by one indented name=value line per parameter.
	 */
	private String requestToString(String url, List<NameValuePair> params)
	{
		StringBuilder result = new StringBuilder();
		
		result.append(url);
		result.append("\n");
		
		for(NameValuePair it : params){
			result.append("    ");
			result.append(it.getName());
			result.append("=");
			result.append(it.getValue());
			result.append("\n");
		}
		
		return result.toString();
	}
	
	/**
	 * Call when app starts up. Makes HttpImpl able to make https connections
	 * that trust the certificates in the bundled BKS keystore.
	 * 
	 * Keys must be placed in the /res/raw/ folder
	 * @throws Exception
	 */
	public static void initTrustedSslSocketFactory(Context context) throws Exception
	{
		// Loads a BKS keystore from a raw resource; the stream is closed in finally even if
		// loading fails.
		KeyStore trustedKeys = KeyStore.getInstance("BKS");
		InputStream in = context.getResources().openRawResource(R.raw.landrule_ssl_trust);
		try {
		    trustedKeys.load(in, "KEYSTORE_PASSWORD".toCharArray());
		} finally {
		    in.close();
		}

		// Replaces the factory used by every instance from then on.
		TRUSTED_SOCKET_FACTORY = new SSLSocketFactory(trustedKeys);
	}
	
	/**
	 * Carries the status code, status line and body of one attempt from buildClient to
	 * executeWithRetries.
	 */
	private static class Result
	{
		private int mStatusCode;
		private String mResponse;
		private String mStatusLine;
		
		public Result(int statusCode)
		{
			mStatusCode = statusCode;
		}
		
		public int getStatusCode()
		{
			return mStatusCode;
		}
		
		public String getResponse()
		{
			return mResponse;
		}
		
		public void setResponse(String response)
		{
			mResponse = response;
		}
		
		public String getStatusLine()
		{
			return mStatusLine;
		}
		
		public void setStatusLine(String statusLine)
		{
			mStatusLine = statusLine;
		}
	}
}

/*
 * Sends one HTTP GET or POST request and returns the response body as a string. The constructor
 * stores the method, url, parameter list, optional basic-auth pair and debug flag. connectWithAPI
 * checks the url and, only when it is non-empty, calls connect, which builds the client, the
 * request and its header and then executes it. The client is kept in a field so that shutdown can
 * release its connections after the last call.
 */
package com.brivevo.ctplib.http;

import android.util.Base64;
import android.util.Log;

import com.brivevo.ctplib.http.enums.HttpMethodEnum;
import com.brivevo.ctplib.http.model.BasicAuthPair;
import com.brivevo.ctplib.util.LogUtil;
import com.brivevo.ctplib.util.PathUtil;
import com.brivevo.ctplib.util.TypeUtil;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;

/**
 * This class handle a request to a given url with a given method.
 */
public class Connector {

	/**
	 * Prefix for log tags; each method joins it with its own name through PathUtil.
	 */
	private static final String BASIC_TAG = Connector.class.getName();

	private HttpMethodEnum httpMethod;
	private String url;
	private List<NameValuePair> paramList;
	private BasicAuthPair basicAuthPair;
	private boolean isDebug;

	/**
	 * @param httpMethod
	 *            GET or POST
	 * @param url
	 *            The url of the request.
	 * @param paramList
	 *            Name value list of paramteres.
	 * @param isDebug
	 *            Debug enabled or not.
	 */
	public Connector(HttpMethodEnum httpMethod, String url, List<NameValuePair> paramList, BasicAuthPair basicAuthPair, boolean isDebug) {
		this.httpMethod = httpMethod;
		this.url = url;
		this.paramList = paramList;
		this.basicAuthPair = basicAuthPair;
		this.isDebug = isDebug;
	}

	public String getUrl() {
		return url;
	}

	public List<NameValuePair> getParamList() {
		return paramList;
	}

	private DefaultHttpClient httpClient;
	private HttpRequestBase request;

	public String connectWithAPI() {
		final String TAG = PathUtil.buildPath(new String[] { BASIC_TAG, "connectWithAPI" });

		String response = "";
		boolean isValidUrl = true;
		// A null or empty url is stored back as "" and no request is sent, so the caller gets ""
		// rather than an exception.
		if (url == null || url.equals("")) {
			url = "";
			isValidUrl = false;
		}

		if (isDebug) {
			// The percent signs frame the value so that leading or trailing spaces show in the
			// log.
			LogUtil.log(Log.INFO, TAG, "%" + url + "%");
		}

		if (isValidUrl) {
			response = connect();
		}

		return response;
	}

	/**
	 * Does nothing before the first connect, while the client field is still null.
	 */
	public void shutdown() {
		if (httpClient != null) {
			httpClient.getConnectionManager().shutdown();
		}
	}

	/**
	 * A new client is built and kept in a field on every call; the one before it is shut down
	 * first.
	 */
	private String connect() {
		final String TAG = PathUtil.buildPath(new String[] { BASIC_TAG, "connect" });

		// This sets a JVM-wide system property, so it reaches every connection in the process, not
		// only this client.
		System.setProperty("http.keepAlive", "false");

		String response = "";

		shutdown();
		httpClient = new DefaultHttpClient();
		HttpParams httpParameters = new BasicHttpParams();
		// Going past either timeout makes execute throw, and the catch below turns that into an
		// empty response.
		HttpConnectionParams.setConnectionTimeout(httpParameters, 5000);// 5s
		HttpConnectionParams.setSoTimeout(httpParameters, 10000);// 10s
		httpClient.setParams(httpParameters);

		switch (httpMethod) {

			case GET:
				request = new HttpGet(url);
				break;

			case POST:
				StringEntity entity = null;
				request = new HttpPost(url);
				// Put all params in the post message body
				try {
					// The parameters become a form-encoded UTF-8 body; for example a=1 and b="x y"
					// become a=1&b=x+y.
					entity = new StringEntity(URLEncodedUtils.format(paramList, HTTP.UTF_8), HTTP.UTF_8);
					entity.setContentType(URLEncodedUtils.CONTENT_TYPE);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				((HttpPost) request).setEntity(entity);
				break;
		}

		// The header value is "Basic " followed by the Base64 of username:password; NO_WRAP keeps
		// it on one line, because a line break inside a header value would split the header.
		if (basicAuthPair != null) {
			// Add header
			request.setHeader("Authorization", "Basic " + Base64.encodeToString((basicAuthPair.getUsername() + ":" + basicAuthPair.getPassword()).getBytes(), Base64.NO_WRAP));
		}

		// Any exception while executing or reading the body is only printed, so on a network
		// failure the method returns the empty string.
		try {
			HttpResponse httpResponse = httpClient.execute(request);
			HttpEntity httpEntity = httpResponse.getEntity();
			InputStream iStream = httpEntity.getContent();
			response = TypeUtil.convertStreamToString(iStream);
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (isDebug) {
			LogUtil.log(Log.INFO, TAG, "%" + response + "%");
		}

		return response;
	}

}

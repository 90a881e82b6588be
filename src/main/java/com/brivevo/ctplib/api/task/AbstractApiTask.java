/*
 * Base class for tasks that talk to the API. The constructor builds a single Connector from the
 * HTTP method, URL, parameters, auth pair and debug flag, and subclasses call
 * connector.connectWithAPI() inside doInBackground.
 */
package com.brivevo.ctplib.api.task;

import android.content.Context;

import com.brivevo.ctplib.http.Connector;
import com.brivevo.ctplib.http.enums.HttpMethodEnum;
import com.brivevo.ctplib.http.model.BasicAuthPair;
import com.brivevo.ctplib.task.abstracts.AbstractBasicTask;

import java.util.List;

import org.apache.http.NameValuePair;

/**
 * Abstract Task for API connection. 
 *
 * @param <T>
 */
public abstract class AbstractApiTask<T> extends AbstractBasicTask<T>{

	protected Connector connector;
	
	public AbstractApiTask(Context context, HttpMethodEnum methodEnum, String action, List<NameValuePair> pairList, 
							BasicAuthPair authPair, boolean isDebug) {
		super(context);
		connector = new Connector(methodEnum, action, pairList, authPair, isDebug);
	}

	
	/**
	 * Shuts the connector down first, then calls cancel(true), which also allows the running
	 * background thread to be interrupted.
	 */
	public void cancelTask() {
		if(connector != null) {
			connector.shutdown();
		}
		cancel(true);
	}
}

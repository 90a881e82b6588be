/*
 * The two request methods that Connector's switch handles.
 */
package com.brivevo.ctplib.http.enums;

public enum HttpMethodEnum {
	GET, POST
}

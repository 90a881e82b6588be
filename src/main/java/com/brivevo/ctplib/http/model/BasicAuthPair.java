/*
 * Read-only credential pair: no constructor or setter assigns the fields, so they stay null unless
 * written by reflection.
 */
package com.brivevo.ctplib.http.model;

/**
 * Username and password for the Basic authorization header of a request.
 */
public class BasicAuthPair {

	private String username;
	private String password;

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}
}

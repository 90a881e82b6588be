/*
 * Holds the folder name "images" used for local storage.
 */
package com.brivevo.ctplib.constants;

public class Constants {

	public static final String LOCAL_STORAGE_IMAGES_FOLDER = "images";

}

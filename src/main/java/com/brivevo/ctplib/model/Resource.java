/*
 * Mutable holder for one named resource: a target View or ViewGroup, a file path and update time,
 * image URLs, colour strings, a Type and a screen density. It has only getters and setters and
 * does no validation, and the Type value does not restrict which of the other fields are set.
 */
package com.brivevo.ctplib.model;

import android.view.View;
import android.view.ViewGroup;

public class Resource {
	
    private String name;
    private View view;
    private ViewGroup viewGroup;
    private String filePath;
    /**
     * Stays 0 until set; no unit or clock is fixed here.
     */
    private long lastUpdated;
    private String url;
    /**
     * The getter and setter names drop the underscores of these fields; for example url_checked is
     * reached through getUrlChecked and setUrlChecked.
     */
    private String url_checked;
    private String url_unchecked;
    private String rgb;
    private String from_rgb;
    private String to_rgb;
    /**
     * Null until set, so a switch on it must handle null, because switching on a null enum throws.
     */
    private Type type;
    private int screen_density;
    
    public enum Type {
    	IMAGE, TWO_STATES_IMAGE, TEXT_COLOR, BG_COLOR, BG_GRADIENT_COLOR, UI_SETTINGS
    }

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	public View getView() {
		return view;
	}
	
	public void setView(View view) {
		this.view = view;
	}
	
	public ViewGroup getViewGroup() {
		return viewGroup;
	}
	
	public void setViewGroup(ViewGroup viewGroup) {
		this.viewGroup = viewGroup;
	}
	
	public String getFilePath() {
		return filePath;
	}
	
	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}
	
	public long getLastUpdated() {
		return lastUpdated;
	}
	
	public void setLastUpdated(long lastUpdated) {
		this.lastUpdated = lastUpdated;
	}
	
	public String getUrl() {
		return url;
	}
	
	public void setUrl(String url) {
		this.url = url;
	}
	
	public String getUrlChecked() {
		return url_checked;
	}
	
	public void setUrlChecked(String url_checked) {
		this.url_checked = url_checked;
	}
	
	public String getUrlUnchecked() {
		return url_unchecked;
	}
	
	public void setUrlUnchecked(String url_unchecked) {
		this.url_unchecked = url_unchecked;
	}
	
	public String getRGB() {
		return rgb;
	}
	
	public void setRGB(String rgb) {
		this.rgb = rgb;
	}
	
	public String getFromRGB() {
		return from_rgb;
	}
	
	public void setFromRGB(String from_rgb) {
		this.from_rgb = from_rgb;
	}

	public String getToRGB() {
		return to_rgb;
	}
	
	public void setToRGB(String to_rgb) {
		this.to_rgb = to_rgb;
	}

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		this.type = type;
	}
	
	public int getScreenDensity() {
		return screen_density;
	}
	
	public void setScreenDensity(int screen_density) {
		this.screen_density = screen_density;
	}
}

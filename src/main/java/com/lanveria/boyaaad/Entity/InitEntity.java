/*
 * Holds the settings an init step hands to the ad code: app and package ids, on and off statuses,
 * server time, image cache time, report and server addresses, allowed ad types, and icon URLs.
 * Most fields are package-private, so other classes in the Entity package can read or write them
 * directly without going through the setters. depthState is the only private field. floatState and
 * depthState have explicit defaults, and every other field starts at Java's zero or null.
 */
package com.lanveria.boyaaad.Entity;

public class InitEntity {
	/**
	 * Package-private fields like these are reachable from the whole Entity package, not only
	 * through the accessors below.
	 */
	long app_id;
	String package_name;
	int status;
	int ad_status;
	long servertime;
	long image_cache_time;
	String report_mode;
	String server_name;
	String server_path;
	/**
	 * The getter and setter pass this array by reference, so no copy is made.
	 */
	String[] ad_types;
	String report_domain;
	/**
	 * Starts as an empty string, so getFloatState returns "" instead of null until a value is set.
	 */
	String floatState = "";
	String iconNormalUrl;
	String iconPressUrl;
	/**
	 * Unlike the fields above, this one is private and can only be changed through setDepthState.
	 */
	private int depthState = 0;

	public int getDepthState() {
		return depthState;
	}

	public void setDepthState(int depthState) {
		this.depthState = depthState;
	}

	public String getFloatState() {
		return floatState;
	}

	public void setFloatState(String floatState) {
		this.floatState = floatState;
	}

	public long getServertime() {
		return servertime;
	}

	public String getIconNormalUrl() {
		return iconNormalUrl;
	}

	public void setIconNormalUrl(String iconNormalUrl) {
		this.iconNormalUrl = iconNormalUrl;
	}

	public String getIconPressUrl() {
		return iconPressUrl;
	}

	public void setIconPressUrl(String iconPressUrl) {
		this.iconPressUrl = iconPressUrl;
	}

	public void setServertime(long servertime) {
		this.servertime = servertime;
	}

	public String getReport_domain() {
		return report_domain;
	}

	public void setReport_domain(String report_domain) {
		this.report_domain = report_domain;
	}

	public long getApp_id() {
		return app_id;
	}

	public void setApp_id(long app_id) {
		this.app_id = app_id;
	}

	public String getPackage_name() {
		return package_name;
	}

	public void setPackage_name(String package_name) {
		this.package_name = package_name;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getAd_status() {
		return ad_status;
	}

	public void setAd_status(int ad_status) {
		this.ad_status = ad_status;
	}

	public String getReport_mode() {
		return report_mode;
	}

	public void setReport_mode(String report_mode) {
		this.report_mode = report_mode;
	}

	public String getServer_name() {
		return server_name;
	}

	public void setServer_name(String server_name) {
		this.server_name = server_name;
	}

	public long getImage_cache_time() {
		return image_cache_time;
	}

	public void setImage_cache_time(long image_cache_time) {
		this.image_cache_time = image_cache_time;
	}

	public String getServer_path() {
		return server_path;
	}

	public void setServer_path(String server_path) {
		this.server_path = server_path;
	}

	public String[] getAd_types() {
		return ad_types;
	}

	public void setAd_types(String[] ad_types) {
		this.ad_types = ad_types;
	}
}

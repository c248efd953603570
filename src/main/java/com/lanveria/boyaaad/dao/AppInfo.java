/*
 * Holds one app's display and link data as plain public fields with getter and setter pairs. Every
 * string field starts as an empty string rather than null, and the download count starts at zero.
 * Because the fields are public, callers can read or write them directly as well as through the
 * accessors.
 */
package com.lanveria.boyaaad.dao;

public class AppInfo {
	public String id = "";
	public String name = "";
	public String appMes = "";
	public String imgurl = "";
	public String appUrl = "";
	public String imgSize = "";
	public String callbackUrl="";
	public int downloadNum;

	public int getDownloadNum() {
		return downloadNum;
	}

	public void setDownloadNum(int downloadNum) {
		this.downloadNum = downloadNum;
	}

	public String getImgSize() {
		return imgSize;
	}

	public void setImgSize(String imgSize) {
		this.imgSize = imgSize;
	}



	public String getCallbackUrl() {
		return callbackUrl;
	}

	public void setCallbackUrl(String callbackUrl) {
		this.callbackUrl = callbackUrl;
	}



	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAppMes() {
		return appMes;
	}

	public void setAppMes(String appMes) {
		this.appMes = appMes;
	}

	public String getImgurl() {
		return imgurl;
	}

	public void setImgurl(String imgurl) {
		this.imgurl = imgurl;
	}

	public String getAppUrl() {
		return appUrl;
	}

	public void setAppUrl(String appUrl) {
		this.appUrl = appUrl;
	}
}

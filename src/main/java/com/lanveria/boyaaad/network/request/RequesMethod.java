/*
 * Endpoint paths that callers append to a base address.
 */
package com.lanveria.boyaaad.network.request;

public class RequesMethod {
	public final static String GET_INIT = "app/get";
	public final static String GET_AD_DATA="ad/get";
	public final static String POST_AD_REPORT="ad/event/receive";
	public final static String POST_AD_INSTALL="ad/device/install";
	public final static String GET_CLASSIFYAD_DATA="ad/commend/get";
	public final static String GET_H5_DATA="ad/get/hybrid";
	/**
	 * Some paths start with a slash and some do not. ServerRequest and RequestConfig join them to
	 * a base by plain string concatenation and add no separator.
	 */
	public final static String GET_SPECIAL="/ad/get/special";
	public final static String GET_H5_GOLD="ad/get/inspired";
	public final static String POST_H5_GOLD_SUCCESS="/ad/inspired/receive";
	public final static String GET_H5_Depth_GOLD="/ad/get/depth_inspired";
	
	public final static String GET_H5_Depth_GOLD_State="/task/state/depth_inspired";
	public final static String REPORT_USER = "app/report/user";
	public final static String POST_H5_Depth_GOLD_SUCCESS="ad/depth_inspired/receive";
	
}

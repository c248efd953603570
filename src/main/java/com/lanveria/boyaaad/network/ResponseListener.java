/*
 * Callback pair that each request reports its outcome through.
 */
package com.lanveria.boyaaad.network;

public interface ResponseListener<T> {
	/**
	 * 网络获取成功
	 * 
	 * @param result
	 */
	public void onSuccess(T result);

	/**
	 * 网络获取失败
	 * 
	 * @param result
	 */

	public void onError(T result);
	
}

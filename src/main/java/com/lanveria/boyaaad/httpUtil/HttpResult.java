/*
 * Carries an HTTP response body and a status code. A new instance starts with an empty body and
 * status 200.
 */
package com.lanveria.boyaaad.httpUtil;

public class HttpResult {

	//http状态码，用户判断是否发送网络连接错误
	//成功为200（部分内容为206），失败状态为-1，未知错误为-2
	public static final int NETWORK_UNAVAILABLE = -1;
    public static final int ERROR = -2;
    public static final int SUCCESS = 200;
    public static final int SUCESS_RANGE = 206;
    //连接结果
	public byte[] result = new byte[0];
	//http状态码，用户判断是否发送网络连接错误
	public int status = SUCCESS;
    
}

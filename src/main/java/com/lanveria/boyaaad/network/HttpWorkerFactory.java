package com.lanveria.boyaaad.network;

public class HttpWorkerFactory {

	/**
	 * A new worker; ServerRequester keeps the one it gets for all requests.
	 */
	public static HttpWorker createHttpWorker() {
		return new HttpWorker();
	}
}

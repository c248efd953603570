package com.lanveria.boyaaad.network;

import java.util.concurrent.Executor;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ExecutorFactory {

	/**
	 * A pool of corePoolSize threads that grows to maximumPoolSize while all are busy; threads
	 * above the core size end after keepAliveSeconds idle. The queue hands each task straight to
	 * a thread (a queue that holds tasks would keep the pool at its core size); when all
	 * maximumPoolSize threads are busy the submitting thread runs the task itself.
	 */
	public static Executor createExecutor(int corePoolSize, int maximumPoolSize,
			int keepAliveSeconds) {
		return new ThreadPoolExecutor(corePoolSize, maximumPoolSize, keepAliveSeconds,
				TimeUnit.SECONDS, new SynchronousQueue<Runnable>(),
				new ThreadPoolExecutor.CallerRunsPolicy());
	}
}

/*
 * Runs network tasks on an executor that ExecutorFactory builds with 5 core and 128 maximum
 * threads. submit passes each task to a cached thread pool, and that pool's thread then calls
 * networkExecutor.execute. The caller therefore returns without waiting on networkExecutor's own
 * queueing or its handling of rejected tasks.
 */
package com.lanveria.boyaaad.network.request;

import android.os.Handler;
import android.os.Looper;

import com.lanveria.boyaaad.network.ExecutorFactory;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class ServerRequestEngine {

    private static final int CORE_POOL_SIZE = 5;
    private static final int MAXIMUM_POOL_SIZE = 128;
    private Handler mHandler;

    private final Executor taskDistributor = Executors.newCachedThreadPool();
    private final Executor networkExecutor;

	public ServerRequestEngine() {
        mHandler = new Handler(Looper.getMainLooper());
        this.networkExecutor = ExecutorFactory.createExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, 4);
	}

	public void submit(final Runnable task) {
        taskDistributor.execute(new Runnable() {

            @Override
			public void run() {
			    networkExecutor.execute(task);
			}
		});
	}
}

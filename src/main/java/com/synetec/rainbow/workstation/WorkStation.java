/*
 * Runs submitted Actions on a cached thread pool and shares one storage manager and one network
 * manager among them. prepare must run before dispatch or release, since it creates the pool and
 * both managers. release stops new dispatches, waits for running tasks, then frees storage.
 */
package com.synetec.rainbow.workstation;

import android.content.Context;

import com.synetec.rainbow.networking.NetworkManager;
import com.synetec.rainbow.storage.StorageManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Move Parallel Work Into Here! Does you feel not convenient in business
 * processing? Try this! It is a global Process Station.
 */

public class WorkStation {
	private final Context context;

	public WorkStation(Context context) {
		this.context = context;
	}

	private ExecutorService executorService = null;
	private StorageManager storageManager = null;
	private NetworkManager networkManager = null;

	public StorageManager getStorageManager() {
		return storageManager;
	}

	/**
	 * Gates dispatch: false until prepare runs and again after release, so tasks dispatched then
	 * are silently dropped.
	 */
	private AtomicBoolean runable = new AtomicBoolean(false);

	public void prepare() {
		executorService = Executors.newCachedThreadPool();
		storageManager = new StorageManager(this.context);
		networkManager = new NetworkManager(this.context);
		networkManager.prepare();
		runable.set(true);
	}

	public void dispatch(Action task) {
		if (!runable.get()) {
			return;
		}
		// Each task gets its own ToolSet, but all of them share the same two managers.
		ToolSet toolset = new ToolSet(storageManager, networkManager);
		ActionWrapper wrapper = new ActionWrapper(task, toolset);
		executorService.execute(wrapper);
	}

	public NetworkManager getNetworkManager() {
		return networkManager;
	}

	public void release() {
		runable.set(false);
		executorService.shutdown();
		networkManager.release();
		// the storage they use is released once they end
		try {
			// If this wait is interrupted, storage is still released below while tasks may be
			// running.
			executorService.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		storageManager.release();
	}
}

/*
 * Bundles the storage and network managers handed to each running Action, and reports whether that
 * action's thread was interrupted.
 */
package com.synetec.rainbow.workstation;

import com.synetec.rainbow.networking.NetworkManager;
import com.synetec.rainbow.storage.StorageManager;

public class ToolSet {
	/**
	 * Provide Other Tools to Business
	 */
	public ToolSet(StorageManager storageManager, NetworkManager networkManager) {
		this.storageManager = storageManager;
		this.networkManager = networkManager;
	}

	private final StorageManager storageManager;
	private final NetworkManager networkManager;


	public StorageManager getStorageManager() {
		return storageManager;
	}

	public NetworkManager getNetworkManager() {
		return networkManager;
	}

	/**
	 * @return this task cancel
	 */
	public boolean isCancel() {
		// Reads the current thread's interrupt flag without clearing it, so a task polling this
		// keeps seeing true.
		return Thread.currentThread().isInterrupted();
	}
}

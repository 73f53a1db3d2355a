package com.synetec.rainbow.resource;

public interface LoadCallback {
	/**
	 * Both receive the task's own config so the receiver can rebuild the effect-specific
	 * cache key.
	 */
	void onLoaded(String url,Config config,ImageBean bean);
	void onFailed(String url,Config config);
}

/*
 * Loads images for a list. load returns a cached bean at once, or returns null and dispatches a
 * task, unless the key failed before, is already in flight or five loads are running. Tasks report
 * through onLoaded or onFailed, which cache the bean or blacklist the key. When no task remains, a
 * handler message tells the observer to redraw, so later load calls hit the cache.
 */
package com.synetec.rainbow.resource;

import android.os.Handler;
import android.os.Message;
import android.util.LruCache;

import com.synetec.rainbow.workstation.WorkStation;

import java.util.HashSet;
import java.util.Set;

public class ImageLoader implements LoadCallback{
	private final  WorkStation workstation;
	
	public ImageLoader(final WorkStation workstation,ImageObserver adapter,
			final Config config){
		this.workstation = workstation;
		this.adapter = adapter;
		this.config = config.clone();
		this.networkCreater = new LoadTask();
		this.localCreater = new LocalImageTask();
		imageBeanMap = new LruCache<String,ImageBean>(config.cacheSize){
			@Override
			protected void entryRemoved(boolean evicted, String key,
					ImageBean oldValue, ImageBean newValue) {
				// Each removed or replaced bean is recycled, so a bitmap handed out earlier can be
				// freed under its user.
				oldValue.recyle();
			}

			@Override
			protected int sizeOf(String key, ImageBean value) {
				// Sizes are pixel counts, so the default budget of 2,097,152 holds about 582
				// bitmaps of 60 by 60.
				return value.size();
			}
		};
	}
	private LruCache<String,ImageBean> imageBeanMap = null;
	private Set<String> workset = new HashSet<String>();
	private final ImageObserver adapter;
	private Set<String> blackUrls = new HashSet<String>();
	private final Config config;
	private final int MAX_LOAD_NUMBER = 5;
	private final Creater networkCreater;
	private final Creater localCreater;
	private final static String EFFECT_DRIM =":EFFECT_DRIM:";
	/**
	 * Bound to the constructing thread's looper, so the observer is notified on that thread, not
	 * on a worker.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			adapter.notifyDataSetChanged();
		}
	};
	
	synchronized public ImageBean load(String url,Config config,Selecter selecter){
		config = config == null? this.config : config;
		// The url is joined to the effect string, so the same url with different filters is cached
		// separately.
		String key = url + EFFECT_DRIM + config.effects();
		// A key that failed once is never retried, and freeMemory leaves this set as it is.
		if(blackUrls.contains(key)){
			return null;
		}
		ImageBean imageBean = imageBeanMap.get(key);
		if(imageBean != null){
			return imageBean;
		}
		synchronized (workset) {
			// Requests over the limit are dropped, not queued, and run only when load is called
			// again.
			if(!workset.contains(key) && workset.size()<MAX_LOAD_NUMBER){
				Creater task = null;
				switch (config.createMode) {
				case Config.LOCAL_MODE:
					task = localCreater.newInstance();
					break;
					
				case Config.NETWORK_MODE:
				default:
					task = networkCreater.newInstance();
					break;
				}
				// The clone has the same effect string, so onLoaded and onFailed rebuild this
				// exact key from it.
				task.prepare(this,config.clone(), url, selecter);
				// added first, so a task that ends at once finds its key
				workset.add(key);
				workstation.dispatch(task);
			}
		}
		return null;
	}
	
	public ImageBean load(String url,Config config){
		return load(url, config, null);
	}
	
	public ImageBean load(String url,Selecter selecter){
		return load(url, config, selecter);
	}
	
	public ImageBean load(String url){
		return load(url, config, null);
	}
	
	public void freeMemory(){
		imageBeanMap.evictAll();
	}
	
	@Override
	synchronized public void onLoaded(String url,Config config,ImageBean bean) {
		url = url + EFFECT_DRIM + config.effects();
		workset.remove(url);
		imageBeanMap.put(url, bean);
		// Only the last running task to finish triggers the redraw.
		if(workset.isEmpty()){
			handler.sendEmptyMessage(1);
		}
	}

	@Override
	synchronized public void onFailed(String url,Config config) {
		url = url + EFFECT_DRIM + config.effects();
		workset.remove(url);
		blackUrls.add(url);
		if(workset.isEmpty()){
			handler.sendEmptyMessage(1);
		}
	}
}

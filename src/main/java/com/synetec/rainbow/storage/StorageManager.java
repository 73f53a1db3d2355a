/*
 * Picks the app's storage directory and hands out one prepared DataMirror per path. Callers get a
 * mirror, use its Accessers, and call release when finished with all of them.
 */
package com.synetec.rainbow.storage;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class StorageManager {
	
	private final Context context;
	private final String packName;
	
	public StorageManager(Context context){
		this.context = context;
		this.packName = context.getPackageName();
	}
	
	/**
	 * When external storage is mounted this uses a folder named after the package; otherwise it
	 * uses the app cache dir.
	 */
	public File getAvliableDir(){
		boolean monted = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		if(monted){
			return new File(Environment.getExternalStorageDirectory() ,packName);
		}
		
		return context.getCacheDir();
	}
	
	private Map<String,DataMirror> mirrors = new HashMap<String,DataMirror>();
	
	/**
	 * Synchronized so that prepare runs only once per path, even under concurrent first requests.
	 */
	public synchronized DataMirror getDataMirror(String path){
		if(mirrors.containsKey(path)){
			return mirrors.get(path);
		}
		DataMirror mirror = new DataMirror(path);
		mirrors.put(path, mirror);
		mirror.prepare();
		return mirror;
	}
	
	public synchronized void release(){
		
		for(DataMirror mirror:mirrors.values()){
			mirror.release();
		}
	
		// Clearing the map makes the next request for a path create and prepare a fresh mirror.
		mirrors.clear();
	}
}

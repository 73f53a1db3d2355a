/*
 * Loads one image straight into an ImageView, bypassing any cache. Each call dispatches a fresh
 * network task with a copied config. The handler, bound to the thread that built this loader, sets
 * the bitmap on success and ignores failures.
 */
package com.synetec.rainbow.resource;

import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import com.synetec.rainbow.workstation.WorkStation;

public class SingleLoader {
	
	private final int LOAD_SUCCESS = 1;
	private final int LOAD_FAILED = 2;
	private final WorkStation workstation;
	
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			// Drops queued messages with the same code and the same callback, so each result is
			// applied once.
			removeMessages(msg.what, msg.obj);
			switch (msg.what) {
			case LOAD_SUCCESS:{
				SingleLoadCallback callback = (SingleLoadCallback)msg.obj;
				callback.getView().setImageBitmap(callback.getBean().getBitmap());
			}
				break;
			default:
				break;
			}
		};
	};
	
	public SingleLoader(WorkStation workstation){
		this.workstation = workstation;
	}
	
	public void load(ImageView view,String url,Config config,Selecter selecter){
		SingleLoadCallback callback = new SingleLoadCallback(view, handler, LOAD_SUCCESS, LOAD_FAILED);
		LoadTask task = new LoadTask();
		// config must be non-null, since it is cloned here.
		task.prepare(callback, config.clone(), url, selecter);
		workstation.dispatch(task);
	}
	
	public void load(ImageView view,String url,Config config){
		load(view, url, config, null);
	}
}

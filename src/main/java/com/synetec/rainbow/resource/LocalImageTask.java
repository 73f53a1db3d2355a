/*
 * Loads an image from a local path passed as the url. It checks cancellation and that the file
 * exists, decodes to the configured size, applies the filters in order and reports to the
 * callback. Events and failures follow the same flow as the network task, without any download or
 * cache file.
 */
package com.synetec.rainbow.resource;

import android.graphics.Bitmap;

import com.synetec.rainbow.graphs.Decoder;
import com.synetec.rainbow.workstation.ToolSet;

import java.io.File;

public class LocalImageTask implements Creater {

	private String url;
	private LoadCallback callback;
	private Config config;
	private Selecter selecter;
	@Override
	public void execute(ToolSet toolset) {
		if(toolset.isCancel()){
			callback.onFailed(url,config);
			return;
		}
		
		// The url is used directly as a file system path.
		File file = new File(url);
		if(!file.exists()){
			onfailed();
			return;
		}
		
		Bitmap workmap = Decoder.decode(file, config.width,config.height);
		if(workmap == null||workmap.isRecycled()){
			onfailed();
			return;
		}
		if(selecter != null){
			selecter.push(new TransEvent(url, TransEvent.LOADED));
		}
		EffectFilter[] filters = config.getFilters();
		if(filters != null){
			// A filter returning null or a recycled bitmap ends the chain, and the load fails.
			for(int i = 0; workmap!=null&&!workmap.isRecycled()&&i < filters.length;i++){
				workmap = filters[i].filter(toolset, file, workmap);
			}
		}
		if(workmap != null&&!workmap.isRecycled()){
			ImageBean bean = new ImageBean(workmap);
			callback.onLoaded(url,config,bean);
		}else{
			onfailed();
		}
	}

	private void onfailed(){
		if(selecter != null){
			selecter.push(new TransEvent(url, TransEvent.FAILED));
		}
		callback.onFailed(url,config);
	}

	@Override
	public void prepare(LoadCallback callback, Config config, String url,
			Selecter selecter) {
		this.callback = callback;
		this.url = url;
		this.config = config;
		this.selecter = selecter;
	}

	@Override
	public Creater newInstance() {
		return new LocalImageTask();
	}
}

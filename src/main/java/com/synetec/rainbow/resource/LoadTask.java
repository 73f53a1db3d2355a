/*
 * Downloads a url into a disk cache file, decodes it to the configured size, runs the filters in
 * order and reports to the callback. Cancellation is checked between steps. Each failure after the
 * first check goes through onfailed, which also pushes a FAILED event when a selecter is set. A
 * file already on disk is reused without a request, so the name derived from the url decides which
 * urls share a download.
 */
package com.synetec.rainbow.resource;

import android.graphics.Bitmap;

import com.synetec.rainbow.graphs.Decoder;
import com.synetec.rainbow.networking.ConnectionMonitor;
import org.apache.commons.io.FilenameUtils;
import com.synetec.rainbow.networking.NetworkManager;
import com.synetec.rainbow.storage.StorageManager;
import com.synetec.rainbow.workstation.ToolSet;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;

public class LoadTask implements Creater{

	private String url;
	private LoadCallback callback;
	private Selecter selecter;
	private Config config;
	@Override
	public void prepare(LoadCallback callback,Config config,String url,Selecter selecter) {
		this.callback = callback;
		this.url = url;
		this.config = config;
		this.selecter = selecter;
	}

	private String getFilePath(){
		int slashslash = url.indexOf("//")+2;
		int extensionPos = url.lastIndexOf('.');
		int queryIndex = url.lastIndexOf('?');
		int lastSeparator = FilenameUtils.indexOfLastSeparator(url);
		//the path ends at the later of the extension and the query; with no extension, at the end of the url
		int extIndex = lastSeparator > extensionPos ? url.length() : extensionPos;
		extIndex = extIndex > queryIndex ? extIndex : queryIndex;
		return url.substring(slashslash,extIndex);
	}
	
	@Override
	public void execute(ToolSet toolset) {
		if(toolset.isCancel()){
			callback.onFailed(url,config);
			return;
		}
		StorageManager storageManager = toolset.getStorageManager();
		File cacheDir = new File(storageManager.getAvliableDir(), "caches");
		File file = new File(cacheDir,getFilePath() + FilenameUtils.getExtension(url));
		// Rejects names that resolve outside the cache folder, such as ones with .. segments in
		// the url path.
		if(!isInsideDir(cacheDir, file)){
			onfailed();
			return;
		}
		file.getParentFile().mkdirs();
		if(toolset.isCancel()){
			onfailed();
			return;
		}
		boolean hasfile = loadAsFile(url, file, toolset.getNetworkManager());
		if(!hasfile){
			onfailed();
			return;
		}		
		if(toolset.isCancel()){
			onfailed();
			return;
		}
		Bitmap workmap = Decoder.decode(file, config.width,config.height);
		if(workmap == null || workmap.isRecycled()){
			onfailed();
			return;
		}
		if(selecter != null){
			// LOADED is pushed before the filters run, so a later filter failure still ends with a
			// FAILED event.
			selecter.push(new TransEvent(url, TransEvent.LOADED));
		}
		EffectFilter[] filters = config.getFilters();
		if(filters != null){
			// Each filter gets the previous filter's output, and the chain stops once a filter
			// returns null or a recycled bitmap.
			for(int i = 0; workmap != null && !workmap.isRecycled()&&i < filters.length;i++){
				workmap = filters[i].filter(toolset, file, workmap);
			}
		}
		if(workmap != null && !workmap.isRecycled()){
			ImageBean bean = new ImageBean(workmap);
			callback.onLoaded(url,config,bean);
		}else{
			onfailed();
		}
	}
	
	private static boolean isInsideDir(File dir, File file){
		try {
			// The trailing separator stops a sibling folder such as caches2 from matching the
			// caches prefix.
			String dirPath = dir.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(dirPath);
		} catch (IOException e) {
			return false;
		}
	}
	
	private void onfailed(){
		if(selecter != null){
			selecter.push(new TransEvent(url, TransEvent.FAILED));
		}
		callback.onFailed(url,config);
	}
	
	private boolean loadAsFile(String url,File file,NetworkManager networkManager){
		boolean done = false;
		// An existing file is taken as complete, because downloads reach this name only through
		// the rename below.
		if(file.exists()){
			return true;
		}
		ConnectionMonitor monitor = networkManager.getConnectionMonitor();
		// Reads the monitor's last refreshed state; nothing here queries the network.
		if(!monitor.isConntected()){
			return false;
		}
		HttpGet get = new HttpGet(url);
		// the download goes to a file of its own and takes the image's name once whole, so no
		// load decodes a part of it
		File part = null;
		try {
			HttpResponse resposne = networkManager.get(get);
			if(resposne == null){
				return false;
			}
			HttpEntity entity = resposne.getEntity();
			if(entity == null){
				return false;
			}
			// -1 when the reply has no Content-Length, e.g. a chunked one
			long totalSize = entity.getContentLength();
			if(selecter != null){
				selecter.push(new TransEvent(url, TransEvent.CONNECTED));
			}
			InputStream inputStream = entity.getContent();
			// The temporary file sits in the target's folder, so the rename stays within one
			// directory.
			part = File.createTempFile("part", null, file.getParentFile());
			FileOutputStream outputStream = new FileOutputStream(part);
			int len = 0;
			byte[] buffer = new byte[1024*30];
			long recvice = 0;
			while((len = inputStream.read(buffer)) != -1){
				outputStream.write(buffer, 0, len);
				recvice += len;
				if(selecter != null){
					// One event per read of up to 30,720 bytes, carrying the running byte count
					// and a total that may be -1.
					selecter.push(new TransEvent(url,recvice,totalSize, TransEvent.LOADING));
				}
			}
			inputStream.close();
			outputStream.close();
			// A rename that returns false makes the load fail.
			done = part.renameTo(file);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			// A failed read or write removes the partial file, so the next attempt starts over.
			if(part != null){
				part.delete();
			}
		}
		return done;
	}
	@Override
	public Creater newInstance() {
		return new LoadTask();
	}
}

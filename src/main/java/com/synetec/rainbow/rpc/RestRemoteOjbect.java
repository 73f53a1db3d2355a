/*
 * Fetches JSON by HTTP GET and caches the raw body on disk in a DataMirror keyed by URL. Later
 * calls for the same URL are served from the cache without touching the network. On a miss the
 * body is first stored and then read back, so both paths parse the same stored bytes.
 */
package com.synetec.rainbow.rpc;

import com.synetec.rainbow.networking.NetworkManager;
import com.synetec.rainbow.storage.Accesser;
import com.synetec.rainbow.storage.DataMirror;
import com.synetec.rainbow.storage.StorageManager;
import com.synetec.rainbow.workstation.ToolSet;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONException;
import org.json.JSONObject;

public class RestRemoteOjbect implements RemoteObject<String,JSONObject>{

	@Override
	public JSONObject call(ToolSet toolset, String ... urls ) {
		// Only the first URL is used; the rest are ignored.
		String url = urls[0];
		JSONObject json = null;
		StorageManager storageManager = toolset.getStorageManager();
		File dir = storageManager.getAvliableDir();
		// The mirror is shared per path through StorageManager and is already prepared when
		// returned.
		DataMirror dataMirror = storageManager.getDataMirror(dir.getPath()+"/bluesky/json");
		
		Accesser accesser = dataMirror.accesser();
		
		if(!accesser.contains(url)){
			NetworkManager network = toolset.getNetworkManager();
			HttpGet get = new HttpGet(url);
			try {
				HttpResponse reponse = network.get(get);
				if(reponse==null){
					return json;
				}
				HttpEntity en = reponse.getEntity();
				if(en==null){
					return json;
				}
				// The stream is written straight into the data file. If the mirror has been
				// released, push stores nothing, and the pull below then returns null.
				accesser.push(url, en.getContent());
				
				ByteBuffer buffer = accesser.pull(url);
				
				if(buffer!=null) {
					try {
						// array() covers exactly the stored bytes because pull allocates the
						// buffer at the record's length.
						json = new JSONObject(new String(buffer.array()));
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
					
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}else{
			ByteBuffer buffer = accesser.pull(url);
			if(buffer!=null) {
				try {
					json = new JSONObject(new String(buffer.array()));
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		
		
		return json;
	}
	
}

/*
 * Sends one JSON-RPC packet as an HTTP POST and parses the whole response body into a JSONObject.
 * The packet writes its own body and headers onto the request, the ToolSet's NetworkManager sends
 * it, and the response bytes are buffered in memory before parsing. Any failure along the way
 * yields null rather than an exception.
 */
package com.synetec.rainbow.rpc;

import com.synetec.rainbow.networking.NetworkManager;
import com.synetec.rainbow.workstation.ToolSet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonRemoteObject implements RemoteObject<JsonRpcPacket,JSONObject>{

	private final String url;
	
	public JsonRemoteObject(String url){
		this.url = url;
	}
	
	@Override
	public JSONObject call(ToolSet toolset, JsonRpcPacket ... packets) {
		// Only the first packet is used; an empty array throws ArrayIndexOutOfBoundsException.
		JsonRpcPacket packet = packets[0];
		JSONObject json = null;
		NetworkManager network = toolset.getNetworkManager();
		
		HttpPost post = new HttpPost(url);
		packet.attachTo(post);
		
		try {
			HttpResponse reponse = network.post(post);
			// A missing response or entity returns null, the same result as a failed parse.
			if(reponse==null){
				return json;
			}
			HttpEntity en = reponse.getEntity();
			if(en==null){
				return json;
			}
			InputStream is = en.getContent();
			
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			int len = 0;
			byte[]arr = new byte[10*1024];
			
			// The whole body is collected before parsing, because JSONObject needs the complete
			// text.
			while((len=is.read(arr))!=-1){
				bos.write(arr,0,len);
			}
			is.close();
			bos.close();
			
			json = new JSONObject(new String(bos.toByteArray()));
			
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		
		return json;
	}

}

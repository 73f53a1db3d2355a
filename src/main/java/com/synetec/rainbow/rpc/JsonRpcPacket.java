/*
 * Holds an id, a method name and string parameters, and writes them as a JSON request body onto an
 * HttpPost. Parameters may be added or removed any time before attachTo, which serialises the
 * current state through toString.
 */
package com.synetec.rainbow.rpc;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

public class JsonRpcPacket {

	private final String id;
	private final String method;
	
	public JsonRpcPacket(String id ,String method){
		this.id = id;
		this.method = method;
	}
	
	/**
	 * HashMap iteration order decides the order of params in the output.
	 */
	private Map<String ,String> params = new HashMap<String ,String>();
	
	public void put(String key ,String value){
		this.params.put(key, value);
	}
	
	public void remove(String key){
		this.params.remove(key);
	}
	
	public void attachTo(HttpPost post){
		post.addHeader("Content-Type", "application/json");
		try {
			// The body is encoded as UTF-8.
			post.setEntity(new StringEntity(this.toString(), "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public String toString() {
		// Example: id "1", method "sum", params {a=2} gives {"id":"1","params":
		// {"a":"2"},"method":"sum"}; id and method are copied as given, while keys and values go
		// through quote().
		StringBuilder sbd = new StringBuilder();
		
		sbd.append('{');
		sbd.append("\"id\":\"").append(id).append("\"");
		sbd.append(",");
		sbd.append("\"params\": {");
		
		// The separator is empty before the first pair and a comma after it, so no trailing comma
		// appears.
		String separator = "";
		for(String key:this.params.keySet()){
			sbd.append(separator).append(JSONObject.quote(key)).append(":");
			// quote() escapes the value and wraps it in double quotes
			sbd.append(JSONObject.quote(String.valueOf(this.params.get(key))));
			separator = ",";
		}
		sbd.append("}");
		sbd.append(",");
		sbd.append("\"method\":\"").append(this.method).append("\"");
		
		sbd.append('}');
		
		return sbd.toString();
	}
}

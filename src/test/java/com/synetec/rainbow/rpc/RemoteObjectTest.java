/*
 * Checks a JSON-RPC call through the stub, which echoes the posted packet as its result. Also
 * checks a REST fetch that still answers after a restart with the server gone.
 */
package com.synetec.rainbow.rpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.synetec.rainbow.StubServerTest;

import org.json.JSONObject;
import org.junit.Test;

public class RemoteObjectTest extends StubServerTest {

	@Test
	public void jsonRpcCallPostsJsonAndReturnsReply() throws Exception {
		JsonRpcPacket packet = new JsonRpcPacket("7", "echo");
		packet.put("a", "b\"c");
		packet.put("n", "\u5f69\u8679");
		// Since the result is the packet itself, its fields show exactly what was posted, the
		// escaped quote and non-ASCII text included.
		JSONObject call = call(tools -> new JsonRemoteObject(base + "rpc").call(tools, packet)).getJSONObject("result");
		assertEquals("7", call.getString("id"));
		assertEquals("echo", call.getString("method"));
		assertEquals("b\"c", call.getJSONObject("params").getString("a"));
		assertEquals("\u5f69\u8679", call.getJSONObject("params").getString("n"));
		assertEquals(2, call.getJSONObject("params").length());
		// keys quoted as JSON asks, which org.json's lenient parser would not tell
		assertTrue(packet.toString().contains("\"a\":\"b\\\"c\""));
	}

	@Test
	public void restJsonIsServedFromMirrorAfterRestart() throws Exception {
		String url = base + "sample.json";
		assertEquals("rainbow", call(tools -> new RestRemoteOjbect().call(tools, url)).getString("name"));
		workstation.release();
		server.stop(0);
		// With the server stopped, the second answer must come from what the first call stored,
		// and a url never fetched gives null.
		workstation.prepare();
		assertEquals("rainbow", call(tools -> new RestRemoteOjbect().call(tools, url)).getString("name"));
		assertNull(call(tools -> new RestRemoteOjbect().call(tools, base + "other.json")));
	}
}

/*
 * Common contract: send one or more requests through a ToolSet and return a response.
 */
package com.synetec.rainbow.rpc;

import com.synetec.rainbow.workstation.ToolSet;

public interface RemoteObject<Resquest ,Response> {
	public Response call(ToolSet toolset, Resquest ...requsts);
}

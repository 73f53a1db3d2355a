/*
 * A task that is prepared once, then executed, and copied per request.
 */
package com.synetec.rainbow.resource;

import com.synetec.rainbow.workstation.Action;

public interface Creater extends Action{
	void prepare(LoadCallback callback,Config config,String url,Selecter selecter);
	Creater newInstance();
}

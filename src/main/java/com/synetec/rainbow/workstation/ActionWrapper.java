/*
 * Adapts an Action to Runnable, passing it the ToolSet given at construction.
 */
package com.synetec.rainbow.workstation;

import android.os.Process;

public class ActionWrapper implements Runnable {
	public ActionWrapper(Action task, ToolSet toolset) {
		this.task = task;
		this.toolset = toolset;
	}

	private Action task = null;
	private ToolSet toolset = null;

	@Override
	public void run() {
		// Lowers this pool thread's priority before the task starts.
		Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
		task.execute(toolset);
	}
}

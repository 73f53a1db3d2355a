package com.synetec.rainbow.workstation;

/**
 * Runs on a background-priority pool thread; poll tools.isCancel() to stop.
 */
public interface Action {
	/**
	 * Use ToolSet's methods to execute
	 */
	public void execute(ToolSet tools);
}

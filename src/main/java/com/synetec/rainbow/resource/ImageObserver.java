/*
 * Receives a signal that newly loaded images are ready to be shown.
 */
package com.synetec.rainbow.resource;

public interface ImageObserver {
	void notifyDataSetChanged();
}

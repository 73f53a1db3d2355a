/*
 * Immutable progress record for one url. It holds a status code plus received and total byte
 * counts, which only LOADING events fill. The total may be -1 when the size is unknown, and the
 * short constructor sets both counts to zero.
 */
package com.synetec.rainbow.resource;

public class TransEvent {
	public static final int CONNECTED = 1;
	public static final int FAILED = 2;
	public static final int LOADED = 3;
	public static final int LOADING = 4;
	public final String url;
	public final long receiveSize;
	public final long totalSize;
	public final int status;
	
	public TransEvent(String url,long receiveSize,long totalSize,int status){
		this.url = url;
		this.receiveSize = receiveSize;
		this.totalSize = totalSize;
		this.status = status;
	}
	
	public TransEvent(String url,int status){
		this.url = url;
		this.receiveSize = 0;
		this.totalSize = 0;
		this.status = status;
	}
}

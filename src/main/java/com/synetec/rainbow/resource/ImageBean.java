/*
 * Holds one bitmap together with its pixel count, which the image cache uses as the entry's size.
 */
package com.synetec.rainbow.resource;

import android.graphics.Bitmap;

public class ImageBean {

	public ImageBean(){
	}
	
	public ImageBean(Bitmap bitmap){
		this.bitmap = bitmap;
		this.size = bitmap.getHeight()*bitmap.getWidth();
	}
	
	private Bitmap bitmap = null;
	private int size = 0;

	public boolean loaded(){
		boolean loaded = false;
		if(bitmap != null){
			if(!bitmap.isRecycled()){
				loaded = true;
			}
		}
		return loaded;
	}

	public void recyle(){
		if(bitmap != null){
			if(!bitmap.isRecycled()){
				// After this, loaded returns false and getBitmap returns null, while size keeps
				// its old value.
				bitmap.recycle();
				bitmap = null;
			}
		}
	}
	
	public Bitmap getBitmap() {
		return bitmap;
	}

	public int size(){
		return size;
	}
}

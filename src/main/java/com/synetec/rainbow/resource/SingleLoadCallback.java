/*
 * Hands one task's result to a handler. Each outcome sends a message carrying the given success or
 * failure code, with this callback as its object. On success the bean is stored first, so the
 * handler thread can read it along with the view.
 */
package com.synetec.rainbow.resource;

import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

public class SingleLoadCallback implements LoadCallback{

	private final Handler handler;
	private final int success;
	private final int failed;
	private ImageView view = null;
	private ImageBean bean = null;
	public SingleLoadCallback(ImageView view,Handler handler,int success,int failed) {
		this.success = success;
		this.failed = failed;
		this.handler = handler;
		this.view = view;
	}

	public ImageView getView() {
		return view;
	}

	public ImageBean getBean() {
		return bean;
	}

	@Override
	public void onFailed(String url,Config config) {
		Message msg = handler.obtainMessage(failed);
		msg.obj = this;
		msg.sendToTarget();
	}

	@Override
	public void onLoaded(String url,Config config, ImageBean bean) {
		this.bean = bean;
		Message msg = handler.obtainMessage(success);
		msg.obj = this;
		msg.sendToTarget();
	}
}

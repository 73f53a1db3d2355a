/*
 * Wraps a DataSource as an Android list adapter. Count, item and id calls pass straight through to
 * the source. getView asks the Render to build a row only when no recycled view is offered, then
 * always fills the row with the item's data. BaseAdapter's notifyDataSetChanged satisfies
 * ImageObserver, so an image loader can redraw the list.
 */
package com.synetec.rainbow.datasource;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.synetec.rainbow.resource.ImageObserver;

public class DataAdapter extends BaseAdapter implements ImageObserver {
	
	private final DataSource datasource;
	public DataAdapter(DataSource datasource,Render render) {
		this.datasource = datasource;
		this.render = render;
		// The source gets this adapter before any row is drawn.
		datasource.onBind(this);
	}

	/**
	 * Java runs this null initializer before the constructor body, so the assignment made in the
	 * constructor is kept.
	 */
	private Render render = null;
	@Override
	public int getCount() {
		return datasource.getCount();
	}

	@Override
	public Object getItem(int position) {
		return datasource.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		return datasource.getItemId(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Object data = datasource.getItem(position);
		// create runs only for a fresh row, but render runs for fresh and reused rows alike, so it
		// must overwrite whatever the previous item left in the view.
		if(convertView == null){
			convertView = render.create(position, data);
		}
		render.render(convertView, data);
		return convertView;
	}


}

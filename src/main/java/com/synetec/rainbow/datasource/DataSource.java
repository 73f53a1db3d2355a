/*
 * Supplies a list's count, items and ids, and receives its adapter.
 */
package com.synetec.rainbow.datasource;

import android.widget.BaseAdapter;

public interface DataSource {
	void onBind(BaseAdapter adapter);
	int getCount();
	Object getItem(int position);
	long getItemId(int position);
}

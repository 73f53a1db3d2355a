/*
 * Builds a row view for an item and fills a view with data.
 */
package com.synetec.rainbow.datasource;

import android.view.View;

public interface Render {
	View create(int position,Object data);
	void render(View view,Object data);
}

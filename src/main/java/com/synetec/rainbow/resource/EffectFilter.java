/*
 * Transforms a decoded bitmap, given its source file, and clones itself.
 */
package com.synetec.rainbow.resource;

import android.graphics.Bitmap;

import com.synetec.rainbow.workstation.ToolSet;

import java.io.File;

public interface EffectFilter {
	Bitmap filter(ToolSet  toolset,File file,Bitmap origin);
	EffectFilter newInstance();
}

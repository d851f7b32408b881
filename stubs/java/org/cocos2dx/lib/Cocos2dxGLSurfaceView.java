/*
 * Stand-in for the cocos2d-x engine's GL view, not a renderer: a plain focusable view that
 * takes focus back from the input boxes and keeps the soft keyboard flag that they set.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.view.View;

public class Cocos2dxGLSurfaceView extends View {
	private boolean mSoftKeyboardShown = false;

	public Cocos2dxGLSurfaceView(Context context) {
		super(context);
		setFocusableInTouchMode(true);
	}

	public void setSoftKeyboardShown(boolean softKeyboardShown) {
		mSoftKeyboardShown = softKeyboardShown;
	}
}

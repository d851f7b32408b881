/*
 * Stand-in for the cocos2d-x engine's Java activity, not the engine itself: it keeps the
 * context, makes a plain Cocos2dxGLSurfaceView its content and loads the one native library
 * (the game's stand-in in stubs/jni and the app's own code in src/main/jni). Only the members
 * that the app calls are here.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class Cocos2dxActivity extends Activity {
	static {
		System.loadLibrary("tinyboard");
	}

	private static Context sContext = null;

	private Cocos2dxGLSurfaceView mGLSurfaceView;

	public static Context getContext() {
		return sContext;
	}

	public Cocos2dxGLSurfaceView getGLSurfaceView() {
		return mGLSurfaceView;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sContext = this;
		mGLSurfaceView = new Cocos2dxGLSurfaceView(this);
		setContentView(mGLSurfaceView);
	}
}

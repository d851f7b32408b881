/*
 * Launcher activity that, once the base class's onCreate has run, hands this activity to each
 * class the native side calls, then puts a full-size gesture view into the GL view's parent.
 */
package jp.co.velralio.tinyboard;

import android.os.Bundle;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;

/**
 * ランチャーのActivityです。ネイティブ側から呼ばれる各クラスを生成し、初期化します。
 */
public class AppActivity extends FilePicker {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		SystemInfo.getInstance().setContext(this);
		ApplicationLink.getInstance().setContext(this);
		FileManager.setActivity(this);
		FilePicker.getInstance().init(this);
		EulaDialog.getInstance().init(this);
		new InputBoxView().init(this);
		ViewCommon.init(this);

		// ジェスチャー判別用のビューをGLビューの上、入力ボックスのレイアウトの下に重ねる
		GestureView gestureView = new GestureView(this, getGLSurfaceView());
		ViewGroup content = (ViewGroup) getGLSurfaceView().getParent();
		// Index plus one puts the gesture view directly above the GL view, so anything added after
		// it still lies on top.
		content.addView(gestureView, content.indexOfChild(getGLSurfaceView()) + 1,
				new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}
}

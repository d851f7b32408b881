/*
 * Links one text input box to native code. It reports focus changes and the full text after every
 * edit under the box's id, and on an IME done-type action or the back key it hides the keyboard or
 * returns focus to the GL surface view. The Activity is kept in a static field, so all listener
 * instances share the Activity from the most recent construction.
 */
package jp.co.velralio.tinyboard;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * テキストエディタのリスナーです。
 */
public class InputBoxListener implements TextWatcher, View.OnFocusChangeListener, TextView.OnEditorActionListener, View.OnKeyListener {
    /**
     * テキスト入力のフォーカスが移動したときに実行します。
     */
    private static native void onFocusChanged(int id, boolean hasFocus);
    
    /**
     * テキスト入力ボックスの内容が更新された際に実行します。
     */
    private static native void onTextChanged(int id, String msg);
	
    /**
     * テキスト入力を扱うActivityです。
     */
	private static Cocos2dxActivity _activity;
	
	/**
	 * テキスト入力ボックスのID
	 */
	private int _id;
	
	/**
	 * コンストラクタ
	 * @param c Activity
	 * @param id ID
	 */
	public InputBoxListener(Cocos2dxActivity c, int id) {
		// Static field: each new listener replaces the Activity seen by every existing listener,
		// while _id stays per instance.
		_activity = c;
		_id = id;
	}
	
    /**
     * リターンキーが押された時の制御ロジックを定義します。
     */
	@Override
	public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
		// All five actions end input the same way, and NEXT also ends input rather than moving to
		// another field. Other actions return false and are left to default handling.
		if(actionId == EditorInfo.IME_ACTION_DONE
		|| EditorInfo.IME_ACTION_GO == actionId
		|| EditorInfo.IME_ACTION_SEND  == actionId
		|| EditorInfo.IME_ACTION_SEARCH  == actionId
		|| EditorInfo.IME_ACTION_NEXT  == actionId) {
			// 入力をやめる
			InputMethodManager imm = (InputMethodManager)Cocos2dxActivity.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			// Hides the keyboard for the edited view's window; flag 0 requests no special hide
			// behaviour.
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);	

			// Tells the GL view that the keyboard is hidden, matching the true it is set to when
			// focus is gained.
			_activity.getGLSurfaceView().setSoftKeyboardShown(false);
			
			// Moving focus to the GL view also causes onFocusChange(false) on this box, which
			// reports the loss of focus to native code.
			_activity.getGLSurfaceView().requestFocus();
			return true;
		}
		return false;
	}
	
    /**
     * テキストボックスのフォーカスが変化したときに呼ぶコールバック関数を定義しています。
     * フォーカスの変化をJNI経由でアプリケーションに伝えます。
     */
    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // フォーカス取得時はキーボード表示状態にする
        if(hasFocus) {
        	// Only gaining focus marks the keyboard as shown; losing focus changes nothing here,
        	// and editor actions clear it explicitly.
        	_activity.getGLSurfaceView().setSoftKeyboardShown(true);
        }
        // Every focus change, gained or lost, is reported with this box's id.
        onFocusChanged(_id, hasFocus);
    }

    /**
     * 変化後イベントを解析するメソッドです。
     * @param editable 変化する変数
     */
	@Override
	public void afterTextChanged(Editable editable) {
	}

	/**
	 * 変化前イベントを解析するメソッドです
	 * @param charSequence 変化する変数
	 * @param start 指定の範囲から
	 * @param count いくつ変化があったか
	 * @param after 置換する
	 */
	@Override
	public void beforeTextChanged(CharSequence charSequence, int start, int count,
			int after) {
	}

	/**
	 * テキストが変更された際の処理を定義します。
	 * @param charSequence 変化する変数
	 * @param start 指定の範囲から
	 * @param before 変更される前
	 * @param count テキストの数
	 */
	@Override
	public void onTextChanged(CharSequence charSequence, int start, int before,
			int count) {
		// Sends the full current text rather than the changed range; the two-argument call
		// resolves to the native method by its signature.
		onTextChanged(_id, charSequence.toString());
	}

	/**
	 * 戻るボタンが押された時にフォーカスをテキスト入力ボックスから
	 * GLSurfaceViewへ移します。
	 */
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Handles only the back key; all other keys return false and are processed normally.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			//戻るボタン
			_activity.getGLSurfaceView().requestFocus();
			// Returns true for both the down and the up event, so focus is requested twice and the
			// back key never reaches the Activity from this box.
			return true;
		}
		
		return false;
	}
}

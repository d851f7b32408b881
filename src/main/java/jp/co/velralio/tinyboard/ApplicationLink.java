/*
 * Opens the platform store page for a companion client app. setContext stores a context in a
 * static field on the singleton. The static jumpApplicationLinkFromJNI later starts a view intent
 * with that context, so setContext must have stored a non-null context before the jump is called.
 */
package jp.co.velralio.tinyboard;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

/**
 * アプリケーションを連携する(今のところ、iwbclientのみ)
 * GooglePlayへのリンクからでアプリをダウンロードできる。
 */
public class ApplicationLink {
	// Activityのコンテキスト
	static Context _context;
	
	/**
	 * Created eagerly when the class loads; getInstance always returns this one object, while the
	 * context it sets lives in the static _context field.
	 */
	private static ApplicationLink _instance = new ApplicationLink();

	/**
	 * シングルトンのインスタンスを取得します
	 * @return ApplicationLinkのインスタンス
	 */
	public static ApplicationLink getInstance() {
		return _instance;
	}
	
	/**
	 * Activityのコンテキストをセットします。
	 * @param context コンテキスト
	 * @return 成否
	 */
	public boolean setContext(Context context) {
		// A null context is refused and any previously stored context is kept, so an earlier valid
		// context stays usable for the jump.
		if (context == null) {
			return false;
		} else {
			_context = context;
		}
		return true;
	}
	
	/**
	 * iwb用クライアントをGooglePlayからダウンロードする。
	 */
	public static void jumpApplicationLinkFromJNI() {
		Log.d("ApplicationLink", "jumpApplicationLinkFromJNI() called");
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// NEW_TASK is needed because the stored context may not be an Activity, and starting an
		// activity from a non-Activity context requires that flag.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The market scheme URI is resolved by whatever installed app handles store links; the
		// package id in it selects the client app's page.
		intent.setData(Uri.parse("market://details?id=jp.co.velralio.iwb.iwbclient"));
		// When no app handles the market scheme, the failure is only logged and the method returns
		// without opening anything.
		try {
			_context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Log.e("ApplicationLink", "No app opens the store page.", e);
		}
	}
}

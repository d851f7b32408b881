/*
 * Answers string-keyed requests from native code about the device and app, and applies two native
 * settings. One shared instance holds an Android Context, which setContext must supply before the
 * directory, network, disk and display getters can work. getValueStringFromJNI maps each key to
 * one getter and returns its result as a string, or an empty string for an unknown key or any
 * exception. setValueStringFromJNI routes THREAD_PRIORITY and LOG_FILE_NAME to their setters and
 * returns their result, or -1 for an unknown key or an exception.
 */
package jp.co.velralio.tinyboard;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class SystemInfo {
	private Context m_context = null;
	/**
	 * Created when the class loads, so getInstance never returns null.
	 */
	private static SystemInfo m_instance = new SystemInfo();

	public static SystemInfo getInstance() {
		return m_instance;
	}

	/**
	 * A null context is rejected and any earlier one is kept; true means the new context was
	 * stored.
	 */
	public boolean setContext(Context context) {
		boolean ret;
		if (context == null) {
			ret = false;
		} else {
			m_context = context;
			ret = true;
		}
		return ret;
	}

	// スレッドの優先度を設定
	public int setThreadPriority(String thid, String value) {
		// スレッドの優先度のマッピング定義
		int pri;
		// Names map to Linux nice values, where lower means more CPU time: LOWEST is 19 and
		// HIGHEST is -19. An unknown name returns -1 before the thread id is parsed.
		if (value.equals("THREAD_PRIORITY_LOWEST")) {
			pri = 19; // 最低
		} else if (value.equals("THREAD_PRIORITY_BELOW_NORMAL")) {
			pri = 1; // 低い
		} else if (value.equals("THREAD_PRIORITY_NORMAL")) {
			pri = 0; // 標準
		} else if (value.equals("THREAD_PRIORITY_ABOVE_NORMAL")) {
			pri = -1; // 高い
		} else if (value.equals("THREAD_PRIORITY_HIGHEST")) {
			pri = -19; // 最高
		} else {
			return -1;
		}
		// thid is a decimal thread id; non-numeric text throws NumberFormatException, which
		// setValueStringFromJNI catches and reports as -1.
		int threadId = Integer.parseInt(thid);

		// 優先度の設定
		android.os.Process.setThreadPriority(threadId, pri);

		// 設定値の取得
		int pri2 = android.os.Process.getThreadPriority(threadId);
		Log.d("SystemInfo", "setThreadPriority() priority=" + value + "(" + pri + ")" + ", thread id=" + threadId);

		// 取得値に対する判定
		if (pri2 == pri) {
			Log.d("SystemInfo", "setThreadPriority() Success");
			return 0;
		} else {
			Log.e("SystemInfo", "setThreadPriority() Fail");
			return -1;
		}
	}

	// ログファイルをメディアスキャンに登録する
	public int setLogFileName(String val) {
		// The scan runs asynchronously, so 0 is returned at once whatever the scan's outcome; the
		// callback only logs the path and the resulting content URI.
		MediaScannerConnection.scanFile(
			m_context,
			new String[] { val }, 
			new String[] { "text/plain" }, 
			new MediaScannerConnection.OnScanCompletedListener()
			{
				@Override
				public void onScanCompleted(String path, Uri uri) {
					Log.d("MediaScannerConnection", "Scanned " + path + ":");
					Log.d("MediaScannerConnection", "-> uri=" + uri);
				}
			});
		return 0;
	}
	// Native側から値を設定するメソッド
	public static int setValueStringFromJNI(String key, String value, String option) {
		Log.d("SystemInfo", "setValueStringFromJNI() called. key=" + key + ", value=" + value + ", option=" + option);
		// Stays -1 for an unknown key or when a setter throws.
		int ret = -1;

		try {
			SystemInfo systemInfo = SystemInfo.getInstance();

			if (key.equals("THREAD_PRIORITY")) {
				// For this key, option carries the thread id and value carries the priority name.
				ret = systemInfo.setThreadPriority(option, value);
			} else if (key.equals("LOG_FILE_NAME")) {
				ret = systemInfo.setLogFileName(value);
			}
		}
		catch (Exception e) {
			Log.e("SystemInfo", "Failed to set value.");
			// バックトレースを表示
			e.printStackTrace();
		}
		Log.d("SystemInfo", "setValueStringFromJNI() leave. ret=" + ret);
		return ret;
	}

	// DEFAULT_LOG_DIR を取得
	@SuppressLint("NewApi")
	public String getDefaultLogDir() {
		// App-specific external storage directory; if it cannot be had, the call fails and
		// getValueStringFromJNI returns an empty string.
		return (m_context.getExternalFilesDir(null).getAbsolutePath());
	}

	// DEFAULT_SETTING_DIR を取得
	public String getDefaultSettingFileDir() {
		return (m_context.getFilesDir().getAbsolutePath());
	}

	// TEMPORARY_DIR を取得
	public String getTemporaryDir() {
		// Same internal files directory as the setting directory, so both keys return one path.
		return (m_context.getFilesDir().getAbsolutePath());
	}

	// OS_VERSION を取得
	@SuppressLint("NewApi")
	public String getOSVersion() {
		return (Build.VERSION.RELEASE);
	}

	// HOST_NAME を取得
	public String getHostName() {
		return (Build.MODEL);
	}

	// IS_CONNECTED を取得
	public int isConnected() {
		int ret;

		ConnectivityManager cm = (ConnectivityManager)m_context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// Gives 1 only when an active network exists and is connected; having no active network
		// counts as 0.
		if (netInfo != null) {
			if (netInfo.isConnected()) {
				ret = 1;
			} else {
				ret = 0;
			}
		} else {
			ret = 0;
		}
		return ret;
	}

	// AVAILABLE_DISK_SIZE を取得
	@SuppressLint("NewApi")
	public long getAvailableDiskSize() {
		File path = m_context.getExternalFilesDir(null);
		// Bytes not yet allocated on the volume that holds the app's external files directory.
		return (path.getFreeSpace());
	}

	// CURRENT_LANGUAGE を取得
	public String getCurrentLanguage() {
		// Rebuilt on every call; its keys are the language codes reported by the default locale.
		final Map<String, String> mapLanghToLng = new HashMap<String, String>() {{
			put("en", "ENGLISH");
			put("fr", "FRENCH");
			put("it", "ITALIAN");
			put("de", "GERMAN");
			put("es", "SPANISH");
			put("nl", "DUTCH");
			put("ru", "RUSSIAN");
			put("ja", "JAPANESE");
			put("pt", "PORTUGUESE");
			put("sv", "SWEDISH");
			put("pl", "POLISH");
			put("ko", "KOREAN");
		}};
		final String lang = Locale.getDefault().getLanguage();
		String ret;

		if (mapLanghToLng.containsKey(lang)) {
			ret = mapLanghToLng.get(lang);
		} else if (lang.equals("zh")) {
			// Chinese requires additional disambiguator check.
			if (Locale.getDefault().toString().indexOf("TW") >= 0) {
				// Any locale text containing TW, such as zh_TW, yields the traditional script;
				// others such as zh_CN fall to CHINESE_HANS.
				ret = "CHINESE_HANT";
			} else {
				ret = "CHINESE_HANS";
			}
		} else {
			// Languages not listed, such as tr, report OTHER.
			ret = "OTHER";
		}
		return ret;
	}

	// RESOLUTION_SIZE_WIDTH を取得
	public String getResolutionSizeWidth() {
		Display dp = ((WindowManager)m_context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		DisplayMetrics dm = new DisplayMetrics();
		dp.getMetrics(dm);

		// Pixel width of the default display, as decimal text such as "1080".
		return (String.valueOf(dm.widthPixels));
	}

	// RESOLUTION_SIZE_HEIGHT を取得
	public String getResolutionSizeHeight() {
		Display dp = ((WindowManager)m_context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		DisplayMetrics dm = new DisplayMetrics();
		dp.getMetrics(dm);

		return (String.valueOf(dm.heightPixels));
	}

	// Native側からコールできるメソッド
	public static String getValueStringFromJNI(String key) {
		String value = "";
		Log.v("SystemInfo", "getValueStringFromJNI() called. key=" + key);

		try {
			SystemInfo systemInfo = SystemInfo.getInstance();
			// Stays null for an unknown key, which is then logged as a failure and leaves the
			// empty default.
			String result = null;

			// String valueの場合
			if (key.equals("DEFAULT_LOG_DIR")) {
				result = systemInfo.getDefaultLogDir();
			} else if (key.equals("DEFAULT_SETTING_DIR")) {
				result = systemInfo.getDefaultSettingFileDir();
			} else if (key.equals("TEMPORARY_DIR")) {
				result = systemInfo.getTemporaryDir();
			} else if (key.equals("OS_VERSION")) {
				result = systemInfo.getOSVersion();
			} else if (key.equals("HOST_NAME")) {
				result = systemInfo.getHostName();
			} else if (key.equals("IS_CONNECTED")) {
				int type = systemInfo.isConnected();
				// The connection state becomes the text true or false rather than 1 or 0.
				if (type == 0) {
					result = "false";
				} else {
					result = "true";
				}
			} else if (key.equals("AVAILABLE_DISK_SIZE")) {
				// Byte count as decimal text.
				result = String.valueOf(systemInfo.getAvailableDiskSize());
			} else if (key.equals("CURRENT_LANGUAGE")) {
				result = String.valueOf(systemInfo.getCurrentLanguage());
			} else if (key.equals("RESOLUTION_SIZE_WIDTH")) {
				result = systemInfo.getResolutionSizeWidth();
			} else if (key.equals("RESOLUTION_SIZE_HEIGHT")) {
				result = systemInfo.getResolutionSizeHeight();
			}

			if (result != null) {
				value = result;
			} else {
				Log.e("SystemInfo", "Failed to get value.");
			}
		} catch (Exception e) {
			// バックトレースを表示
			e.printStackTrace();
			Log.e("SystemInfo", "Failed to get value.");
		}
		Log.d("SystemInfo", "getValueStringFromJNI() leave. value=" + value);
		return value;
	}

}

/*
 * Checks the keys the native side reads through getValueStringFromJNI and writes through
 * setValueStringFromJNI: paths, OS and model, disk space, screen size, network state and language,
 * then thread priority and the log file. An unknown key reads as an empty string, and writing one
 * returns -1.
 */
package jp.co.velralio.tinyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Process;

import java.util.Locale;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowNetworkInfo;

public class SystemInfoTest extends AppTestBase {
	private static String get(String key) {
		return SystemInfo.getValueStringFromJNI(key);
	}

	/**
	 * At mdpi one dp is one pixel, so the 1024 x 768 dp screen gives a width of 1024 and a height
	 * of 768.
	 */
	@Test
	@Config(qualifiers = "w1024dp-h768dp-mdpi")
	public void keysGiveTheDevicesValues() throws Exception {
		AppActivity activity = start();
		assertEquals(activity.getExternalFilesDir(null).getAbsolutePath(), get("DEFAULT_LOG_DIR"));
		assertEquals(activity.getFilesDir().getAbsolutePath(), get("DEFAULT_SETTING_DIR"));
		assertEquals(activity.getFilesDir().getAbsolutePath(), get("TEMPORARY_DIR"));
		assertEquals(Build.VERSION.RELEASE, get("OS_VERSION"));
		assertEquals(Build.MODEL, get("HOST_NAME"));
		// Free space can change between the two reads, so a gap of up to 1 << 26 bytes (64 MiB) is
		// allowed.
		assertEquals(activity.getExternalFilesDir(null).getFreeSpace(), Long.parseLong(get("AVAILABLE_DISK_SIZE")), 1 << 26);
		assertEquals("1024", get("RESOLUTION_SIZE_WIDTH"));
		assertEquals("768", get("RESOLUTION_SIZE_HEIGHT"));
		assertEquals("", get("NO_SUCH_KEY"));

		assertEquals("true", get("IS_CONNECTED"));
		ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Both a disconnected active network and no active network at all read as false.
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		assertEquals("false", get("IS_CONNECTED"));
		shadowOf(connectivity).setActiveNetworkInfo(null);
		assertEquals("false", get("IS_CONNECTED"));
	}

	@Test
	public void currentLanguageNamesTheLanguage() throws Exception {
		start();
		String[][] cases = { { "ja", "", "JAPANESE" }, { "zh", "TW", "CHINESE_HANT" }, { "zh", "CN", "CHINESE_HANS" }, { "th", "TH", "OTHER" } };
		Locale before = Locale.getDefault();
		// The default locale is shared by the whole JVM, so it is put back even when a check
		// fails.
		try {
			for (String[] c : cases) {
				Locale.setDefault(new Locale(c[0], c[1]));
				assertEquals(c[2], get("CURRENT_LANGUAGE"));
			}
		} finally {
			Locale.setDefault(before);
		}
	}

	@Test
	public void setValueStringSetsPriorityAndLogFile() throws Exception {
		start();
		String tid = String.valueOf(Process.myTid());
		// The lowest-priority name sets niceness 19 on the thread given by id and returns 0; an
		// unknown name, or an id that is not a number, returns -1 and leaves it at 19.
		assertEquals(0, SystemInfo.setValueStringFromJNI("THREAD_PRIORITY", "THREAD_PRIORITY_LOWEST", tid));
		assertEquals(19, Process.getThreadPriority(Process.myTid()));
		assertEquals(-1, SystemInfo.setValueStringFromJNI("THREAD_PRIORITY", "THREAD_PRIORITY_FASTEST", tid));
		assertEquals(-1, SystemInfo.setValueStringFromJNI("THREAD_PRIORITY", "THREAD_PRIORITY_HIGHEST", "main"));
		assertEquals(19, Process.getThreadPriority(Process.myTid()));

		// Setting the log file name returns 0 and hands the path to the media scanner.
		assertEquals(0, SystemInfo.setValueStringFromJNI("LOG_FILE_NAME", "/sdcard/client.log", null));
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains("/sdcard/client.log"));
		assertEquals(-1, SystemInfo.setValueStringFromJNI("NO_SUCH_KEY", "x", null));
	}
}

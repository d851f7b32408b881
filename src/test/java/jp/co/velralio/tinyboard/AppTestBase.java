package jp.co.velralio.tinyboard;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import jp.co.velralio.tinyboard.util.FileUtility;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as its launcher does and reads what the native game's stand-in was sent
 * (it prints one line a call through System.out).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	private final ByteArrayOutputStream _sent = new ByteArrayOutputStream();
	private PrintStream _stdout;

	@Before
	public void catchNativeLines() {
		_stdout = System.out;
		System.setOut(new PrintStream(_sent, true, StandardCharsets.UTF_8));
	}

	@After
	public void releaseNativeLines() {
		System.setOut(_stdout);
	}

	protected AppActivity start() throws Exception {
		// FileProvider keeps the roots of an earlier test's files dir in a static map
		Field cache = FileProvider.class.getDeclaredField("sCache");
		cache.setAccessible(true);
		((Map<?, ?>) cache.get(null)).clear();
		AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
		sent();
		return activity;
	}

	/** The lines sent since the last call. */
	protected String sent() {
		String lines = _sent.toString(StandardCharsets.UTF_8);
		_sent.reset();
		return lines;
	}

	/** A JPEG in the app's temp dir, and its URI as a picker would hand it over. */
	protected static Uri jpeg(Context context, String name, int width, int height) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		return FileUtility.getUriFromFile(context, FileUtility.writeToTmpDir(context, out.toByteArray(), name));
	}
}

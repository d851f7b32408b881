package jp.co.velralio.tinyboard;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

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

	protected static AppActivity start() {
		return Robolectric.buildActivity(AppActivity.class).setup().get();
	}

	/** The lines sent since the last call. */
	protected String sent() {
		String lines = _sent.toString(StandardCharsets.UTF_8);
		_sent.reset();
		return lines;
	}
}

/*
 * Starts the app and checks what creating the activity sets up: the window is marked secure, a
 * file left in the temp dir is gone, and a ClientLogger call reaches the native side.
 */
package jp.co.velralio.tinyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.WindowManager;

import java.io.File;

import jp.co.velralio.tinyboard.util.FileUtility;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class AppActivityTest extends AppTestBase {
	@Test
	public void startInitialisesTheGlue() throws Exception {
		// Made before start() so that the launch itself has to remove it.
		File left = new File(FileUtility.getTmpDir(RuntimeEnvironment.getApplication()), "left.jpg");
		assertTrue(left.createNewFile());

		AppActivity activity = start();

		assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
		assertFalse(left.exists());
		ClientLogger.write(ClientLogger.Level.ERROR, "hello");
		assertEquals("writeLog(2, hello)\n", sent());
	}
}

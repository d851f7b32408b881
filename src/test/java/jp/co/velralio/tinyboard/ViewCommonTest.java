/*
 * Checks the window size ViewCommon reports once the main looper has run; at mdpi the 1024 x 768
 * dp screen is 1024 x 768 pixels.
 */
package jp.co.velralio.tinyboard;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.robolectric.annotation.Config;

public class ViewCommonTest extends AppTestBase {
	@Test
	@Config(qualifiers = "w1024dp-h768dp-mdpi")
	public void givesTheWindowSizeAfterLayout() throws Exception {
		start();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1024, ViewCommon.getWindowWidth());
		assertEquals(768, ViewCommon.getWindowHeight());
	}
}

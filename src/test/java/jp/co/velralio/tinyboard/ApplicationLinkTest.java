/*
 * Checks that the store-link call starts a view intent for the client's market page in a new task,
 * and that it does not throw when no app can open the link.
 */
package jp.co.velralio.tinyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;

public class ApplicationLinkTest extends AppTestBase {
	@Test
	public void opensTheClientsStorePage() throws Exception {
		AppActivity activity = start();
		// A null context is refused and the activity set at launch stays in use, since the intent
		// below is started from it.
		assertFalse(ApplicationLink.getInstance().setContext(null));

		ApplicationLink.jumpApplicationLinkFromJNI();

		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("market://details?id=jp.co.velralio.iwb.iwbclient", intent.getDataString());
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);

		// A device with no app for store links: no crash
		shadowOf(activity.getApplication()).checkActivities(true);
		ApplicationLink.jumpApplicationLinkFromJNI();
	}
}

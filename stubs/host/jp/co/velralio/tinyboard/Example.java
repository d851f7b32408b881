/*
 * The README's example, not a test: Robolectric hosts the app, and this class does what the
 * native game would do. It launches AppActivity, shows the EULA and presses Accept, reads a few
 * SystemInfo keys, uses an input box, then uploads two pictures through Web API v2 and a PDF
 * document through v1 to the whiteboard's stand-in. The game's stand-in prints each call that
 * the game is sent. Run: mvn test -Dtest=Example
 */
package jp.co.velralio.tinyboard;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;
import java.util.List;

import jp.co.velralio.tinyboard.fcuploader.FCUploader;
import jp.co.velralio.tinyboard.util.FileUtility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class Example {
	@Test
	public void run() throws Exception {
		AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();

		EulaDialog.showEulaDialog();
		shadowOf(Looper.getMainLooper()).idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		for (String key : new String[] { "OS_VERSION", "CURRENT_LANGUAGE", "IS_CONNECTED", "TEMPORARY_DIR" }) {
			System.out.println("SystemInfo " + key + " = " + SystemInfo.getValueStringFromJNI(key));
		}

		int id = InputBoxView.createInputBox(100, 100, 600, 80, "fonts/DejaVuSans.ttf", 32, 64, 0);
		InputBoxView.setText(id, "whiteboard.local");
		InputBoxView.requestFocus(id);
		System.out.println("InputBoxView.getText(" + id + ") = " + InputBoxView.getText(id));

		Whiteboard whiteboard = new Whiteboard("1234");
		try {
			String[] pictures = { picture(activity, "landscape.jpg", Color.BLUE), picture(activity, "turned.jpg", Color.RED) };
			int result = FCUploader.upload("localhost", "1234", pictures, new int[] { 0, 3 }, 0, true);
			System.out.println("v2 upload of two pictures: " + result);
			printReceived(whiteboard);

			File document = FileUtility.writeToTmpDir(activity, whiteboard.uploads.get(0).bytes, "document.pdf");
			String[] documents = { FileUtility.getUriFromFile(activity, document).toString() };
			result = FCUploader.upload("localhost:" + whiteboard.v1Port(), "1234", documents, new int[] { 0 }, 0, false);
			System.out.println("v1 upload of a PDF document: " + result);
			printReceived(whiteboard);
		} finally {
			whiteboard.stop();
		}
	}

	/** A 640 x 480 picture in the app's temp dir, as the gallery would hand it back. */
	private static String picture(AppActivity activity, String name, int color) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return FileUtility.getUriFromFile(activity, FileUtility.writeToTmpDir(activity, out.toByteArray(), name)).toString();
	}

	private static void printReceived(Whiteboard whiteboard) {
		Whiteboard.Upload upload = whiteboard.uploads.get(whiteboard.uploads.size() - 1);
		List<float[]> sizes = upload.pageSizes();
		StringBuilder pages = new StringBuilder();
		for (float[] size : sizes) {
			pages.append(" ").append(Arrays.toString(size));
		}
		System.out.println("whiteboard received " + upload.bytes.length + " bytes of " + upload.contentType
				+ ", " + sizes.size() + " pages:" + pages + "; deleted " + whiteboard.deleted);
	}
}

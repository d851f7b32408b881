/*
 * Drives the gallery, camera and document pickers and checks the returnImagePath line each result
 * sends: a status, a count, the URIs and one orientation for each. Every test starts the app
 * first, then feeds a result back through the started intent with answer().
 */
package jp.co.velralio.tinyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

import jp.co.velralio.tinyboard.util.FileUtility;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

public class FilePickerTest extends AppTestBase {
	private AppActivity _activity;

	@Before
	public void startApp() throws Exception {
		_activity = start();
	}

	/** A JPEG whose EXIF says it is turned 90 degrees. */
	private Uri turnedJpeg() throws Exception {
		// Written to the temp dir first, so that the EXIF tag can be set on the file behind the
		// URI.
		Uri uri = jpeg(_activity, "turned.jpg", 40, 20);
		ExifInterface exif = new ExifInterface(new File(FileUtility.getTmpDir(_activity), "turned.jpg").getPath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
		exif.saveAttributes();
		return uri;
	}

	private String answer(IntentForResult started, int resultCode, Intent data) {
		shadowOf(_activity).receiveResult(started.intent, resultCode, data);
		// Log lines the picker may send are removed, so each check sees only the returnImagePath
		// line.
		return sent().replaceAll("writeLog.*\n", "");
	}

	@Test
	public void galleryPickSendsUrisAndOrientations() throws Exception {
		FilePicker.showGallery();
		IntentForResult started = shadowOf(_activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, started.intent.getAction());
		assertEquals("image/*", started.intent.getType());
		assertTrue(started.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));

		Uri turned = turnedJpeg();
		Uri plain = jpeg(_activity, "plain.jpg", 40, 20);
		// Two clip items give a count of 2, the URIs in pick order, and 3 for the turned picture
		// against 0 for the plain one.
		ClipData clip = ClipData.newRawUri("", turned);
		clip.addItem(new ClipData.Item(plain));
		Intent data = new Intent();
		data.setClipData(clip);
		assertEquals("returnImagePath(0, 2, [" + turned + ", " + plain + "], [3, 0])\n", answer(started, Activity.RESULT_OK, data));

		// With no clip data, the single URI in the intent's data is used.
		assertEquals("returnImagePath(0, 1, [" + plain + "], [0])\n", answer(started, Activity.RESULT_OK, new Intent().setData(plain)));
	}

	@Test
	public void galleryFailuresSendTheirStatus() {
		FilePicker.showGallery();
		IntentForResult started = shadowOf(_activity).getNextStartedActivityForResult();
		// A cancel sends status 2; a result that is not OK, or an OK with no data, sends 1, both
		// with no URIs.
		assertEquals("returnImagePath(2, 0, null, null)\n", answer(started, Activity.RESULT_CANCELED, null));
		assertEquals("returnImagePath(1, 0, null, null)\n", answer(started, Activity.RESULT_FIRST_USER, new Intent()));
		assertEquals("returnImagePath(1, 0, null, null)\n", answer(started, Activity.RESULT_OK, null));
	}

	@Test
	public void cameraSendsThePhotosUri() throws Exception {
		FilePicker.takePicture();
		IntentForResult started = shadowOf(_activity).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.getAction());
		Uri output = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertEquals(MediaStore.AUTHORITY, output.getAuthority());

		// The photo is read back from the output URI, so that URI is made to yield the turned
		// JPEG; the orientation of 3 then shows that its EXIF tag was read.
		shadowOf(_activity.getContentResolver()).registerInputStream(output,
				_activity.getContentResolver().openInputStream(turnedJpeg()));
		assertEquals("returnImagePath(0, 1, [" + output + "], [3])\n", answer(started, Activity.RESULT_OK, null));

		assertEquals("returnImagePath(2, 0, null, null)\n", answer(started, Activity.RESULT_CANCELED, null));
	}

	@Test
	public void documentPickSendsTheDocumentsUri() throws Exception {
		FilePicker.openDocument();
		IntentForResult started = shadowOf(_activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, started.intent.getAction());
		assertEquals("application/pdf", started.intent.getType());

		// A one-byte file is enough, since only its URI and an orientation of 0 come back.
		Uri document = FileUtility.getUriFromFile(_activity, FileUtility.writeToTmpDir(_activity, new byte[] { '%' }, "doc.pdf"));
		assertEquals("returnImagePath(0, 1, [" + document + "], [0])\n", answer(started, Activity.RESULT_OK, new Intent().setData(document)));
	}
}

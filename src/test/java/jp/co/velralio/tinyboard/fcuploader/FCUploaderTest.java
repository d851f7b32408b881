/*
 * Uploads pictures and PDF documents to a local whiteboard server with passcode 1234 and checks
 * the result code: 0 on success, 1 when the input can't be read, 2 when sending fails. Each test
 * gets a fresh server.
 */
package jp.co.velralio.tinyboard.fcuploader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;

import jp.co.velralio.tinyboard.AppActivity;
import jp.co.velralio.tinyboard.AppTestBase;
import jp.co.velralio.tinyboard.Whiteboard;
import jp.co.velralio.tinyboard.util.FileUtility;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class FCUploaderTest extends AppTestBase {
	private AppActivity _activity;
	private Whiteboard _whiteboard;

	@Before
	public void startWhiteboard() throws Exception {
		_activity = start();
		_whiteboard = new Whiteboard("1234");
	}

	@After
	public void stopWhiteboard() {
		// The v2 server binds a fixed port, so a server left running would make the next test's
		// start fail.
		_whiteboard.stop();
	}

	private String document(String name) throws Exception {
		File file = FileUtility.writeToTmpDir(_activity, "%PDF-1.4\n%%EOF\n".getBytes(StandardCharsets.US_ASCII), name);
		return FileUtility.getUriFromFile(_activity, file).toString();
	}

	@Test
	public void v2SendsPicturesAsOneUprightPdf() throws Exception {
		String[] pictures = { jpeg(_activity, "a.jpg", 40, 20).toString(), jpeg(_activity, "b.jpg", 40, 20).toString() };

		HostnameVerifier verifier = HttpsURLConnection.getDefaultHostnameVerifier();
		// The default hostname verifier must be the same object after the upload, so the upload
		// has to leave the process-wide default as it found it.
		assertEquals(0, FCUploader.upload("localhost", "1234", pictures, new int[] { 0, 3 }, 0, true));
		assertSame(verifier, HttpsURLConnection.getDefaultHostnameVerifier());

		// Two pictures become one PDF of two pages: orientation 0 keeps 40 x 20, and orientation 3
		// swaps it to 20 x 40.
		List<float[]> pages = _whiteboard.uploads.get(0).pageSizes();
		assertEquals(2, pages.size());
		assertArrayEquals(new float[] { 40, 20 }, pages.get(0), 0);
		assertArrayEquals(new float[] { 20, 40 }, pages.get(1), 0);
		// The merged PDF's temp file is removed, and exactly one file URI is deleted on the
		// whiteboard.
		assertFalse(new File(FileUtility.getTmpDir(_activity), "temp.pdf").exists());
		assertEquals(1, _whiteboard.deleted.size());
	}

	@Test
	public void v1SendsPdfDocumentAsItIs() throws Exception {
		String[] documents = { document("doc.pdf") };

		// v1 takes the host with the server's own port; the document is sent byte for byte as
		// application/pdf, and the one service created, id 1 from the fresh server's counter, is
		// deleted.
		assertEquals(0, FCUploader.upload("localhost:" + _whiteboard.v1Port(), "1234", documents, new int[] { 0 }, 1, false));

		assertArrayEquals("%PDF-1.4\n%%EOF\n".getBytes(StandardCharsets.US_ASCII), _whiteboard.uploads.get(0).bytes);
		assertEquals("application/pdf", _whiteboard.uploads.get(0).contentType);
		assertEquals(List.of("1"), _whiteboard.deleted);
	}

	@Test
	public void wrongPasscodeIsASendError() throws Exception {
		assertEquals(2, FCUploader.upload("localhost", "0000", new String[] { document("doc.pdf") }, new int[] { 0 }, 0, true));
		assertTrue(_whiteboard.uploads.isEmpty());
	}

	@Test
	public void unreadableInputIsAReadError() throws Exception {
		String picture = jpeg(_activity, "a.jpg", 40, 20).toString();
		// Two orientations for one picture count as a read error, as does a URI whose file does
		// not exist.
		assertEquals(1, FCUploader.upload("localhost", "1234", new String[] { picture }, new int[] { 0, 3 }, 0, true));

		String gone = FileUtility.getUriFromFile(_activity, new File(FileUtility.getTmpDir(_activity), "gone.jpg")).toString();
		assertEquals(1, FCUploader.upload("localhost", "1234", new String[] { gone }, new int[] { 0 }, 0, true));
	}

	@Test
	public void onlyPngJpegAndPdfAreValid() throws Exception {
		// Neither a.png nor a.txt is ever written, yet a.png is still accepted; one text entry
		// makes the whole array invalid.
		String png = FileUtility.getUriFromFile(_activity, new File(FileUtility.getTmpDir(_activity), "a.png")).toString();
		String text = FileUtility.getUriFromFile(_activity, new File(FileUtility.getTmpDir(_activity), "a.txt")).toString();
		String jpeg = jpeg(_activity, "a.jpg", 4, 4).toString();

		assertTrue(FCUploaderUtility.isValidFileType(new String[] { png, jpeg, document("a.pdf") }));
		assertFalse(FCUploaderUtility.isValidFileType(new String[] { png, text }));
	}
}

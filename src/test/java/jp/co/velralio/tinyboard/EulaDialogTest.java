/*
 * Shows the EULA dialog and checks its title, text and button labels and the choice it sends to
 * the native side, in English and, with a ja locale, in Japanese. Accept sends 0; Decline and the
 * back key each send 1.
 */
package jp.co.velralio.tinyboard;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.KeyEvent;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

public class EulaDialogTest extends AppTestBase {
	private static AlertDialog show() {
		EulaDialog.showEulaDialog();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private String press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Runs whatever the click posted on the main looper before sent() is read, so a choice
		// sent from posted work is not missed.
		shadowOf(Looper.getMainLooper()).idle();
		return sent();
	}

	private static void assertTexts(AlertDialog dialog, String title, String asset, String accept, String decline) throws Exception {
		assertEquals(title, shadowOf(dialog).getTitle());
		// The asset is read from src/main/assets relative to the working directory, so the test
		// has to run from the module's root.
		assertEquals(new String(Files.readAllBytes(Paths.get("src/main/assets", asset)), StandardCharsets.UTF_8), shadowOf(dialog).getMessage());
		assertEquals(accept, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
		assertEquals(decline, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
	}

	@Test
	public void englishEulaSendsTheChoice() throws Exception {
		start();
		AlertDialog dialog = show();
		assertTexts(dialog, "SOFTWARE LICENSE AGREEMENT", "EULA/eula_en.txt", "Accept", "Decline");
		assertEquals("onEulaDialogClicked(0)\n", press(dialog, DialogInterface.BUTTON_POSITIVE));

		assertEquals("onEulaDialogClicked(1)\n", press(show(), DialogInterface.BUTTON_NEGATIVE));

		dialog = show();
		// Both the down and the up of the back key are consumed, and together they send one
		// decline.
		assertEquals(true, dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(true, dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
		assertEquals("onEulaDialogClicked(1)\n", sent());
	}

	@Test
	@Config(qualifiers = "ja")
	public void japaneseEulaForJapanese() throws Exception {
		start();
		assertTexts(show(), "ソフトウェア・ライセンス契約", "EULA/eula_jp.txt", "同意する", "同意しない");
	}
}

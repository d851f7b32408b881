/*
 * Creates one input box and checks that text and focus changes reach the native side, that hide,
 * show and requestFocus set its visibility, and that done or back hands focus back to the GL view.
 */
package jp.co.velralio.tinyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import org.junit.Test;

public class InputBoxViewTest extends AppTestBase {
	@Test
	public void inputBoxTellsTheGameOfTextAndFocus() throws Exception {
		AppActivity activity = start();
		int id = InputBoxView.createInputBox(10, 20, 300, 60, "fonts/DejaVuSans.ttf", 24, 32, 0);
		// The first box gets id 1, which is also its view id, so findViewById finds it.
		assertEquals(1, id);
		EditText edit = activity.findViewById(id);

		InputBoxView.setText(id, "abc");
		assertEquals("abc", InputBoxView.getText(id));
		edit.append("d");
		// setText and the later append each send the whole text.
		assertEquals("onTextChanged(1, abc)\nonTextChanged(1, abcd)\n", sent());

		InputBoxView.hide(id);
		assertEquals(View.INVISIBLE, edit.getVisibility());
		InputBoxView.requestFocus(id);
		assertEquals(View.VISIBLE, edit.getVisibility());
		assertTrue(edit.hasFocus());
		assertEquals("onFocusChanged(1, true)\n", sent());

		edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertTrue(activity.getGLSurfaceView().hasFocus());
		assertEquals("onFocusChanged(1, false)\n", sent());

		InputBoxView.requestFocus(id);
		edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.getGLSurfaceView().hasFocus());
		assertEquals("onFocusChanged(1, true)\nonFocusChanged(1, false)\n", sent());

		InputBoxView.hide(id);
		InputBoxView.show(id);
		assertEquals(View.VISIBLE, edit.getVisibility());

		InputBoxView.destroyInputBox(id);
		// A destroyed box's text reads as empty.
		assertEquals("", InputBoxView.getText(id));
	}
}

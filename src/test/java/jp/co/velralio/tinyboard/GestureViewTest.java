/*
 * Feeds touch sequences to the gesture view over the GL view and checks the pan and pinch lines it
 * sends: points in a 2048 x 1536 space with y counted upward, and a state of 0, 1 or 2 for start,
 * move and end.
 */
package jp.co.velralio.tinyboard;

import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class GestureViewTest extends AppTestBase {
	private GestureView _view;
	private long _time = 0;

	@Before
	public void layOutGestureView() throws Exception {
		ViewGroup content = start().findViewById(android.R.id.content);
		// over the GL view, under the input boxes' layout
		_view = (GestureView) content.getChildAt(1);
		_view.layout(0, 0, 1024, 1024);
	}

	@After
	public void disableOneFingerPan() {
		// The setting is static and would otherwise carry into later tests.
		GestureView.setEnableOneFingerPan(false);
	}

	/** Sends one touch event; xy holds each finger's x and y. */
	private void touch(int action, float... xy) {
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xy.length / 2];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xy.length / 2];
		for (int i = 0; i < properties.length; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		// Each event gets a later time, 20 ms after the one before.
		_time += 20;
		MotionEvent event = MotionEvent.obtain(0, _time, action, properties.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
		_view.dispatchTouchEvent(event);
		event.recycle();
	}

	/**
	 * Pointer index 1 is packed into the action, so these mean that the second finger goes down or
	 * up.
	 */
	private static final int SECOND_DOWN = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
	private static final int SECOND_UP = MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);

	private void twoFingers(float left, float right, float... ys) {
		touch(MotionEvent.ACTION_DOWN, left, ys[0]);
		touch(SECOND_DOWN, left, ys[0], right, ys[0]);
		for (float y : ys) {
			touch(MotionEvent.ACTION_MOVE, left, y, right, y);
		}
		touch(SECOND_UP, left, ys[ys.length - 1], right, ys[ys.length - 1]);
		touch(MotionEvent.ACTION_UP, left, ys[ys.length - 1]);
	}

	@Test
	public void twoFingerPanSendsCocosCoordinates() {
		// 1024 x 1024: the width gives 0..2048, the height has a margin of 128 above and below
		String pan = "onGesturedPanJni(1000.00, 592.00, 0)\n"
				+ "onGesturedPanJni(1000.00, 392.00, 1)\n"
				+ "onGesturedPanJni(1000.00, 392.00, 2)\n";
		// The focus x, (400 + 600) / 2 = 500, doubled is 1000; y 600 lies 472 below the margin,
		// 944 doubled, and 1536 - 944 = 592; y 700 gives 392. The first move, still at y 500,
		// sends nothing.
		twoFingers(400, 600, 500, 600, 700);
		assertEquals(pan, sent());
		// the next pan starts afresh: the last one has already ended
		twoFingers(400, 600, 500, 600, 700);
		assertEquals(pan, sent());
	}

	@Test
	public void oneFingerPanOnlyWhenEnabled() {
		touch(MotionEvent.ACTION_DOWN, 480, 600);
		touch(MotionEvent.ACTION_MOVE, 480, 700);
		touch(MotionEvent.ACTION_UP, 480, 700);
		assertEquals("", sent());

		// 2560 x 1200 is wider than 4:3: side margins of 480
		GestureView.setEnableOneFingerPan(true);
		// Here the 4:3 area is 1600 pixels wide and scales by 2048 / 1600 = 1.28: x 480 maps to 0,
		// x 2080 to 2048, and y 700 to 1536 - 896 = 640.
		_view.layout(0, 0, 2560, 1200);
		touch(MotionEvent.ACTION_DOWN, 480, 600);
		touch(MotionEvent.ACTION_MOVE, 480, 700);
		touch(MotionEvent.ACTION_MOVE, 2080, 700);
		touch(MotionEvent.ACTION_UP, 2080, 700);
		assertEquals("onGesturedPanJni(0.00, 640.00, 0)\n"
				+ "onGesturedPanJni(2048.00, 640.00, 1)\n"
				+ "onGesturedPanJni(2048.00, 640.00, 2)\n", sent());
	}

	@Test
	public void pinchSendsTheScale() {
		touch(MotionEvent.ACTION_DOWN, 300, 500);
		touch(SECOND_DOWN, 300, 500, 700, 500);
		touch(MotionEvent.ACTION_MOVE, 250, 500, 750, 500);
		touch(MotionEvent.ACTION_MOVE, 200, 500, 800, 500);
		touch(SECOND_UP, 200, 500, 800, 500);
		touch(MotionEvent.ACTION_UP, 200, 500);
		// The first move starts the pinch and reports 1.00 twice; the second reports 1.20, the
		// span of 600 over the 500 it had then. Focus x 500 maps to 1000 and y 500 to 1536 - 744 =
		// 792.
		assertEquals("onGesturedPinchJni(1000.00, 792.00, 1.00, 0)\n"
				+ "onGesturedPinchJni(1000.00, 792.00, 1.00, 1)\n"
				+ "onGesturedPinchJni(1000.00, 792.00, 1.20, 1)\n"
				// the lifted finger no longer counts for the focus
				+ "onGesturedPinchJni(400.00, 792.00, 1.20, 2)\n", sent());
	}
}

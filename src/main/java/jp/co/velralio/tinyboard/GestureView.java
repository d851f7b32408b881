/*
 * A transparent overlay view that receives touches, passes every event on to the GL surface view,
 * and turns gestures into pan and pinch calls to native code. Scroll callbacks drive a two-state
 * machine, WAIT and SCROLL, that sends BEGAN, CHANGED and ENDED pan phases, while the scale
 * detector sends pinch phases with an accumulated scale. Before sending, each point is mapped into
 * a 2048 by 1536 coordinate space with a 3:4 height-to-width ratio, with the y axis flipped and
 * the letterbox margin removed. onTouchEvent sets the order: it forwards the event, ends any pan
 * on ACTION_UP, lets the scale detector claim the event, and only then hands it to the gesture
 * detector.
 */
package jp.co.velralio.tinyboard;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

@SuppressLint("ClickableViewAccessibility")
/**
 * ジェスチャーの判別をします。
 */
public class GestureView extends View implements GestureDetector.OnGestureListener, ScaleGestureDetector.OnScaleGestureListener{

	/**
	 * Size of the target coordinate space; converted points range from 0 to these values inside
	 * the 3:4 area.
	 */
	private static final float COCOS_2DX_X_MAX 			= 2048.0f;
	private static final float COCOS_2DX_Y_MAX 			= 1536.0f;
	/**
	 * Height divided by width of the target space, which is 1536 divided by 2048; the conversions
	 * compare the view's own height-to-width ratio against it.
	 */
	private static final float COCOS_ASPECT				= 0.75f; // 3:4というアスペクト比
	
	private static final int PAN_FINGER_NUM1 = 1; // 1本指
	private static final int PAN_FINGER_NUM2 = 2; // 2本指
	private static final int PAN_FINGER_NUM3 = 3; // 3本指
	/**
	 * Static, so setEnableOneFingerPan applies to every GestureView; _panFingerNum is also static
	 * and shared.
	 */
	private static boolean _isEnableOneFingerPan = false;
	// スクロール中の指の本数
	private static int _panFingerNum = 0;

	/**
	 * ユーザーの操作の進行度を表します。
	 */
	private enum PanPhase{
		BEGAN(0),
		CHANGED(1),
		ENDED(2);
		
		private final int value;
		
		private PanPhase(int val){
			value = val;
		}
		
		public int getValue() {
			return value;
		}
	}
	
	private enum PanState{
		WAIT, // 何も触れられていない状態
		SCROLL // スクロール中
	}
	/**
	 * WAIT until onScroll starts a pan, then SCROLL until the pan is ended by ACTION_UP, by a new
	 * down, or by a change in finger count.
	 */
	private PanState _panState = PanState.WAIT; 
	
	// スクロール中のタッチ位置記録
	private float _panPreviousX = 0.0f; 
	private float _panPreviousY = 0.0f;
	
	/**
	 * スクロール操作の進行度をアプリケーションに伝えます。
	 * @param x x座標
	 * @param y y座標
	 * @param param 操作の進行段階
	 */
	private static native void onGesturedPanJni(float x, float y, int param);
	
	/**
	 * スケール操作の進行度をアプリケーションに伝えます。
	 * @param x x座標
	 * @param y y座標
	 * @param scale スケール倍率
	 * @param param 操作の進行段階
	 */
	private static native void onGesturedPinchJni(float x, float y, float scale, int param);
	
	// Activityのビューの参照
	private View _glSurfaceView;
	
	// ジェスチャーの検出に使用するオブジェクトです
	private ScaleGestureDetector _sgd;
	private GestureDetector _gd;

	/**
	 * 指定されたコンテキストとGLSurfaceViewを元に、新しいインスタンスを構築します。
	 * @param context コンテキスト
	 * @param glSurfaceView GLSurfaceView
	 */
	public GestureView(Context context, View glSurfaceView) {
		super(context);

		setBackgroundColor(Color.TRANSPARENT);
		
		// タッチイベントの転送先として保持する
		_glSurfaceView = glSurfaceView;
		_sgd = new ScaleGestureDetector(context, this);
		_gd = new GestureDetector(context, this);
	}

	/**
	 * <p>GestureDetectorの実装の際に必要なオーバーライドメソッドです。</p>
	 * <p>スクロール中であればスクロールを終了します。</p>
	 */
	@Override
	public boolean onDown(MotionEvent motionEvent) {
		// A new ACTION_DOWN while a pan is still active, such as a second gesture starting, closes
		// the old pan with ENDED at the down position before anything else begins.
		switch (_panState) {
			case WAIT:
				break;
			case SCROLL:
				// 途中でピンチイン／ピンチアウトに変わった場合、
				// 連携先にスクロールの終了通知を送ってから
				// ピンチイン／ピンチアウトの処理を行う
				exitPanScroll(motionEvent.getX(), motionEvent.getY());
				// スクロールの終了時、WAIT状態を通過してピンチイン／ピンチアウトへ移行する
				_panState = PanState.WAIT;
				break;
			default:
				break;
		}
		return true;
	}

	/**
	 * <p>GestureDetectorの実装の際に必要なオーバーライドメソッドです。</p>
	 * <p>本アプリケーションでは、何も実装していません。</p>
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return true;
	}
	

	/**
	 * <p>GestureDetectorの実装の際に必要なオーバーライドメソッドです。</p>
	 * <p>本アプリケーションでは、何も実装していません。</p>
	 */
	@Override
	public void onLongPress(MotionEvent motionEvent) {
		return;
	}

	/**
	 * <p>ScaleGestureDetectorの実装の際に必要なオーバーライドメソッドです。</p>
	 */
	@Override
	public boolean onScale(ScaleGestureDetector scaleGestureDetector) {
		float paramX = scaleGestureDetector.getFocusX();
		float paramY = scaleGestureDetector.getFocusY();
		// Scale accumulates as a product of per-event factors from onScaleBegin. For example, a
		// begin factor of 1.0 followed by factors 1.1 and 1.2 sends 1.1 and then 1.32.
		float scale = _pinchPreviousScale * scaleGestureDetector.getScaleFactor();
		onGesturedPinch(paramX, paramY, scale, PanPhase.CHANGED);
		_pinchPreviousScale = scale;
		
		return true;
	}
	

	/**
	 * Android端末座標から変換します。<br/>
	 * スケールの判断をし、最大値はcocos2dxで使うX、Y座標の最大値を算出し、ズーム時の座標、ドラッグ時の座標を出します。
	 * @return 変換後の座標
	 */
	private float convertX(float x) {
		// 画面の縦横比が3:4より横長の場合、左右に余白ができる
		float view_width = this.getWidth();
		float view_high = this.getHeight();

		// Ratio of height to width; 0.75 matches the target exactly.
		float p = view_high / view_width;
		// A view taller than 3:4 has its full width mapped, so only the width sets the scale. For
		// example, a width of 1000 gives a factor of 2.048.
		if (p > COCOS_ASPECT) {
			// 幅を基準にcocos2d-xの座標へ変換する
			return x * (COCOS_2DX_X_MAX / view_width);
		} else {// 長辺は長い部分が余る 
			//スクリーンに対して何倍？
			float long_bottom_space = view_width - (view_high / COCOS_ASPECT);
			// The content width is the height divided by 0.75, and the margin is what is left on
			// each side. For example, with a width of 2000 and a height of 1200, the content is
			// 1600 wide with a 400 margin, giving a factor of 2048/1600 = 1.28.
			float zoom_metric = COCOS_2DX_X_MAX / (view_width - long_bottom_space);
			// Subtracting half the margin puts the left edge of the content at 0. In the example
			// above, x=200 maps to 0 and x=1800 maps to 2048.
			return (x - (long_bottom_space / 2)) * zoom_metric;
		}
	}

	/**
	 * Android端末座標から変換します。<br/>
	 * スケールの判断をし、最大値はcocos2dxで使うX、Y座標の最大値を算出し、ズーム時の座標、ドラッグ時の座標を出します。
	 * @return 変換後の座標
	 */
	private float convertY(float y) {
		float view_width = this.getWidth();
		float view_high = this.getHeight();

		// 画面の縦横比が3:4より縦長の場合、上下に余白ができる
		// cocos2d-xの座標系は左下を原点とするため、上下を反転する
		if (view_high / view_width > COCOS_ASPECT) {
			// 長辺のズーム度合いを測定
			float long_bottom_space = view_high - (view_width * COCOS_ASPECT);
			
			// Here the content height is the width times 0.75, and the margin splits evenly above
			// and below it. For example, a 1000 by 1000 view has 750 of content, a 250 margin and
			// a factor of 1536/750 = 2.048.
			float zoom_metric = COCOS_2DX_Y_MAX / (view_high - long_bottom_space);
			// Measuring from the bottom flips the axis because the target origin is at the bottom
			// left. In the example above, y=875 maps to 0 and y=125 maps to 1536.
			return (view_high - y - (long_bottom_space / 2)) * zoom_metric;
		} 
		// A view no taller than 3:4 maps its full height, flipped. For example, with a height of
		// 1200, y=0 maps to 1536 and y=1200 maps to 0.
		return (view_high - y) * (COCOS_2DX_Y_MAX / view_high);
		
	}

	// スワイプされたときの処理
	private void onGesturedPan(float c_x, float c_y, PanPhase param){
		float paramX = convertX(c_x);
		float paramY = convertY(c_y);
		onGesturedPanJni(paramX, paramY, param.getValue());
	}
	
	

	/**
	 * スクロールの開始を送信します。
	 * @param x x座標
	 * @param y y座標
	 * @param fingerNum 指の数
	 */
	private void entryPanScroll(float x, float y, int fingerNum) {
		// Records the finger count that started the pan, which onScroll compares on later events
		// to detect a change.
		_panFingerNum = fingerNum;
		onGesturedPan(x, y, PanPhase.BEGAN);
		_panPreviousX = x;
		_panPreviousY = y;
	}
	
	/**
	 * スクロールの進行度を送信します。
	 * @param x x座標
	 * @param y y座標
	 */
	private void actPanScroll(float x, float y) {
		onGesturedPan(x, y, PanPhase.CHANGED);
		_panPreviousX = x;
		_panPreviousY = y;
	}
	
	/**
	 * スクロールの終了を送信します。
	 */
	private void exitPanScroll(float x, float y) {
		// Resets the finger count and the last position; receiveActionUp and a finger-count change
		// both use the last position, so ENDED is sent where the pan was last reported.
		_panFingerNum = 0;
		
		onGesturedPan(x, y, PanPhase.ENDED);
		_panPreviousX = 0;
		_panPreviousY = 0;
	}
	
	/**
	 * 指定位置からのタッチの終了を送信します。
	 */
	private void receiveActionUp() {
		// Only an active pan needs closing on lift; in WAIT nothing is sent.
		switch (_panState) {
			case SCROLL: // スクロール中に指を離した場合
								// スクロールの終了処理を行う
				exitPanScroll(_panPreviousX, _panPreviousY);
				_panState = PanState.WAIT;
				break;
			
			default:
				break;
		}
	}

	/**
	 * 片指スクロールを許可するかを設定します。
	 * @param isEnable  TRUE:可 FALSE:不可
	 */
	public static void setEnableOneFingerPan(boolean isEnable){
		_isEnableOneFingerPan = isEnable;
	}
	
	/**
	 * Starts at 0 but is always set by onScaleBegin before onScale or onScaleEnd read it.
	 */
	private float _pinchPreviousScale = 0;
	
	/**
	 * ピンチ操作の進行度をアプリケーションに伝えます。
	 * @param c_x x座標
	 * @param c_y y座標
	 * @param scale スケール倍率
	 * @param param 操作の進行段階
	 */
	private void onGesturedPinch(float c_x, float c_y, float scale, PanPhase param){
		float paramX = convertX(c_x);
		float paramY = convertY(c_y);
		onGesturedPinchJni(paramX, paramY, scale, param.getValue());
	}
	
	/**
	 * <p>スケールの開始をアプリケーションに伝えます。</p>
	 */
	@Override
	public boolean onScaleBegin(ScaleGestureDetector scaleGestureDetector) {
		float paramX = scaleGestureDetector.getFocusX();
		float paramY = scaleGestureDetector.getFocusY();
		// 現在指定されている位置からのスケール倍率の開始を送信します。
		float scale = scaleGestureDetector.getScaleFactor();
		onGesturedPinch(paramX, paramY, scale, PanPhase.BEGAN);
		// The begin factor becomes the base that later onScale factors multiply.
		_pinchPreviousScale = scale;	
		return true;
	}
	
	/**
	 * <p>スケールの終了をアプリケーションに伝えます。</p>
	 */
	@Override
	public void onScaleEnd(ScaleGestureDetector scaleGestureDetector) {
		float paramX = scaleGestureDetector.getFocusX();
		float paramY = scaleGestureDetector.getFocusY();
		// スケールの終了通知を送信します。
		float scale = _pinchPreviousScale * scaleGestureDetector.getScaleFactor();
		onGesturedPinch(paramX, paramY, scale, PanPhase.ENDED);
		_pinchPreviousScale = scale;
	}
	
	/**
	 * 移動操作の処理をアプリケーションに通知します。
	 * @return 移動操作を感知した場合true
	 */
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		
		// Pointer count comes from the current event e2, so fingers added mid-gesture change the
		// count seen here.
		int pointerCount = e2.getPointerCount();
		// 1本指スクロールが許可されていない場合は処理しない
		if(!_isEnableOneFingerPan && PAN_FINGER_NUM1 == pointerCount) {
			return false;//スクロール処理を実行しない
		}
		// Two- and three-finger pans are always accepted, and one finger only when enabled; a
		// count of four or more is ignored.
		if(PAN_FINGER_NUM2 == pointerCount ||
		   PAN_FINGER_NUM3 == pointerCount ||
		   (PAN_FINGER_NUM1 == pointerCount&&_isEnableOneFingerPan)) {
			float x = e2.getX(0); // 1本目は必ず存在する
			float y;
			if(PAN_FINGER_NUM1 == pointerCount) {
				y = e2.getY(0);
			} else {
				// With two or more fingers the pan point is the midpoint of the first two
				// pointers; a third finger does not move it.
				x += e2.getX(1);
				x /= 2.0f; // 平均値にする
				y = e2.getY(0);
				y += e2.getY(1);
				y /= 2.0f;
			}
			
			// The first accepted scroll sends BEGAN; later ones with the same finger count send
			// CHANGED.
			switch (_panState) {
				case WAIT: // スクロール地点を記録
					_panState = PanState.SCROLL;
					entryPanScroll(x, y, pointerCount);
					break;				
				case SCROLL:
					// A change in finger count ends the pan at its last point and returns to WAIT.
					// For example, if a third finger joins a two-finger pan, ENDED is sent, and
					// the next scroll event sends BEGAN with 3.
					if(_panFingerNum != pointerCount) {
						_panState = PanState.WAIT;
						exitPanScroll(_panPreviousX, _panPreviousY);
					} else {
						actPanScroll(x, y);
					}
					break;
				default:
					return false;
			}			
		} else return false;
		
		return true;
	}
	

	/**
	 * <p>GestureDetectorの実装の際に必要なオーバーライドメソッドです。</p>
	 * <p>本アプリケーションでは、何も実装していません。</p>
	 */
	@Override
	public void onShowPress(MotionEvent motionEvent) {
		return;
	}

	
	/**
	 * <p>GestureDetectorの実装の際に必要なオーバーライドメソッドです。</p>
	 * <p>本アプリケーションでは、何も実装していません。</p>
	 */
	@Override
	public boolean onSingleTapUp(MotionEvent motionEvent) {
		return true;
	}

	/**
	 * <p>GestureDetector・ScaleGestureDetectorの実装の際に必要なオーバーライドメソッドです。</p>
	 */
	@Override
	public boolean onTouchEvent(MotionEvent motionEvent) {

		// Every event reaches the GL view first and unchanged, whether or not a gesture is
		// recognised here.
		_glSurfaceView.onTouchEvent(motionEvent);
		
		// getAction is not masked, but ACTION_UP carries no pointer index, so this catches the
		// last finger lifting.
		if (MotionEvent.ACTION_UP == motionEvent.getAction()) {
			receiveActionUp();
		}
		
		// Checking the state both before and after the event lets the scale detector claim its
		// ending event too, so that event never reaches the gesture detector as a scroll.
		boolean prevSgdInProgress = false;
		if (_sgd != null) {
			prevSgdInProgress = _sgd.isInProgress();
			_sgd.onTouchEvent(motionEvent);
			// While a pinch is active the gesture detector is skipped, so a pinch does not also
			// produce pan phases.
			if (prevSgdInProgress || _sgd.isInProgress()) {
				return true;
			}
		}
		// Every event that the scale detector does not claim goes to the gesture detector and is
		// reported as handled.
		if (_gd != null) {
			_gd.onTouchEvent(motionEvent);
			return true;
		}

		return false;
	}
}

/*
 * Lets code on another thread create and drive text input boxes laid over the activity. init adds
 * one full-screen relative layout that holds every box. Each public static call wraps its work in
 * a Runnable task, posts it with runOnUiThread and blocks on the task's latch until the UI thread
 * signals done, so results such as a new box id or the current text can be returned directly.
 * Boxes are found again by their view id through getEditText. init must run before any other call,
 * because every call uses the stored activity and layout.
 */
package jp.co.velralio.tinyboard;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.InputFilter;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;

import java.util.concurrent.CountDownLatch;

import org.cocos2dx.lib.Cocos2dxActivity;

public class InputBoxView
{
	/**
	 * Set by init and used by every public call to reach the UI thread, so init must come first.
	 */
	private static Cocos2dxActivity _activity = null;
	private static RelativeLayout _relativeLayout = null;
	/**
	 * Last id handed out; it is bumped before each use, so the first box gets id 1 and 0 never
	 * names a box.
	 */
	private static int _editTextId = 0;

	// タスク
	static class UiTask
	{
		// 排他制御用ラッチ
		private CountDownLatch latch = new CountDownLatch(1);

		// 完了通知
		public void signalDone()
		{
			// Releases the one waiter; the latch counts from 1, so each task can report completion
			// only once.
			latch.countDown();
		}

		// 完了待ち
		public boolean awaitDone()
		{
			// When called on the UI thread itself, runOnUiThread runs the task at once, so the
			// latch is already open and this wait returns immediately.
			try
			{
				latch.await();
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
				// On interruption the caller stops waiting and gets false, though the posted task
				// may still run later on the UI thread.
				return false;
			}

			return true;
		}
	}

	// 入力ボックスを作成
	public static int createInputBox(int marginLeft, int marginTop, int width, int height, String fontPath, float fontSize, int maxLength, int type)
	{
		// タスク生成
		CreateInputBox task = new CreateInputBox(marginLeft, marginTop, width, height, fontPath, fontSize, maxLength, type);
		// 非同期Run
		_activity.runOnUiThread(task);

		// タスクが完了したらEditTextのIDを返却
		if (task.awaitDone()) {
			return task.getId();
		}
		// Reached only when the wait was interrupted; because ids start at 1, 0 tells the caller
		// that no box id is known.
		return 0;
	}

	// 入力ボックスを削除
	public static void destroyInputBox(int id)
	{
		// An unknown id removes nothing, but the call still returns only after the UI thread has
		// looked.
		RemoveViewTask task = new RemoveViewTask(id);
		_activity.runOnUiThread(task);
		task.awaitDone();
	}

	// タスク：EditTextを削除するタスク
	static class RemoveViewTask extends UiTask implements Runnable
	{
		int _id = 0;
		RemoveViewTask(int id)
		{
			_id = id;
		}
		@Override
		public void run()
		{
			EditText edit = getEditText(_id);
			if (edit != null)
			{
				// Only the view leaves the layout; the id counter keeps rising, so later boxes
				// still get fresh ids.
				_relativeLayout.removeView(edit);
			}
			this.signalDone();
		}
	}

	/**
	 * Hiding uses INVISIBLE rather than GONE, so the box keeps its place in the layout;
	 * RequestFocusTask re-shows only INVISIBLE boxes.
	 */
	static class SetVisibilityTask extends UiTask implements Runnable
	{
		private int _id = 0;
		private boolean _isVisible = true;
		SetVisibilityTask(int id, boolean visible)
		{
			_id = id;
			_isVisible = visible;
		}

		@Override
		public void run()
		{
			EditText edit = getEditText(_id);
			if (edit != null)
			{
				edit.setVisibility(_isVisible ? View.VISIBLE : View.INVISIBLE);
			}
			this.signalDone();
		}
	}
    public static void show(int id)
    {
		SetVisibilityTask task = new SetVisibilityTask(id, true);
		_activity.runOnUiThread(task);
		task.awaitDone();
    }

    public static void hide(int id)
    {
		SetVisibilityTask task = new SetVisibilityTask(id, false);
		_activity.runOnUiThread(task);
		task.awaitDone();
    }

	// タスク：EditTextを作成するタスク
	static class CreateInputBox extends UiTask implements Runnable
	{
		private int _marginLeft = 0;
		private int _marginTop = 0;
		private int _width = 0;
		private int _height = 0;
		private String _fontPath = "";
		private float _fontSize = 0;
		private int _maxLength = 0;
		private int _type = 0;
		/**
		 * Written by run on the UI thread and read by the caller only after the latch opens, and
		 * the latch makes that write visible.
		 */
		private int _id = 0;

		// テキストを入力するタイプ
		public enum EditTextInputType
		{
			/**
			 * Only NUMBER is tested in run; any type other than 1, not just 0, gets URI text
			 * input.
			 */
			URI(0),
			NUMBER(1);

			// 列挙型に紐づけたい整数
			private final int _type;

			// コンストラクタ
			private EditTextInputType(int type)
			{
				_type = type;
			}

			// 整数のゲッター
			public int getValue()
			{
				return _type;
			}
		}

		public CreateInputBox(int marginLeft, int marginTop, int width, int height, String fontPath, float fontSize, int maxLength, int type)
		{
			_marginLeft = marginLeft;
			_marginTop = marginTop;
			_width = width;
			_height = height;
			_fontPath = fontPath;
			_fontSize = fontSize;
			_maxLength = maxLength;
			_type = type;
		}
		public int getId()
		{
			return _id;
		}

		public void run()
		{
			EditText edit = new EditText(_activity);

			// EditTextIDをユニークにするためにIDの最大値を+1する
			_editTextId++;
			edit.setId(_editTextId);

			// テキストサイズ
			edit.setTextSize(TypedValue.COMPLEX_UNIT_PX, _fontSize);

			// 入力タイプ
			edit.setInputType(InputType.TYPE_CLASS_TEXT);

			// 背景透過
			edit.setBackgroundColor(Color.TRANSPARENT);

			// 表示位置
			edit.setGravity(Gravity.TOP | Gravity.LEFT);

			// 数値入力かURI入力か
			edit.setInputType(_type == EditTextInputType.NUMBER.getValue() ? InputType.TYPE_CLASS_NUMBER : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
			// 最大文字数
			edit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(_maxLength)});

			// フォント
			edit.setTypeface(Typeface.createFromAsset(_activity.getAssets(), _fontPath));

			// InputBox変更通知リスナーを設定
			InputBoxListener inputBoxListener = new InputBoxListener(_activity, edit.getId());
			// One listener object, built with this box's id, receives the text, focus,
			// editor-action and key events of this box.
			edit.addTextChangedListener(inputBoxListener);
			// フォーカスが当たった時のリスナーを設定
			edit.setOnFocusChangeListener(inputBoxListener);
			// EnterKey入力時のリスナーを設定
			edit.setOnEditorActionListener(inputBoxListener);
			// 物理キーボードのリターンキー入力時のリスナーを設定
			edit.setOnKeyListener(inputBoxListener);
			// 入力ボックス追加
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(_width, _height);
			// Margins in the full-screen layout place the box's top-left corner, and the size is
			// in pixels; for example 40 and 100 put it 40 px from the left and 100 px from the
			// top.
			params.leftMargin = _marginLeft;
			params.topMargin = _marginTop;
			_relativeLayout.addView(edit, params);

			_id = edit.getId();

			// タスクを完了状態にする
			this.signalDone();
		}
	}

	static class GetTextTask extends UiTask implements Runnable
	{
		private int _id = 0;
		private String _text;

		GetTextTask(int id)
		{
			_id = id;
		}

		public String getText()
		{
			return _text;
		}

		@Override
		public void run()
		{
			EditText edit = getEditText(_id);
			if (edit != null)
			{
				_text = edit.getText().toString();
			}
			else
			{
				// A missing box reads as empty text, the same value getText returns when the wait
				// is interrupted.
				_text = "";
			}
			this.signalDone();
		}
	}

	// テキストを取得
	public static String getText(int id)
	{
		GetTextTask task = new GetTextTask(id);
		_activity.runOnUiThread(task);
		if (task.awaitDone())
		{
			return task.getText();
		}

		return "";
	}

	static class SetTextTask extends UiTask implements Runnable
	{
		private int _id = 0;
		private String _text;

		SetTextTask(int id, String text)
		{
			_id = id;
			_text = text;
		}

		@Override
		public void run()
		{
			EditText edit = getEditText(_id);
			if (edit != null)
			{
				edit.setText(_text);
			}
			this.signalDone();
		}
	}

	// テキストを設定する
	public static void setText(int id, String text)
	{
		SetTextTask task = new SetTextTask(id, text);
		_activity.runOnUiThread(task);
		task.awaitDone();
	}

	/**
	 * Sets the static state and adds the full-screen overlay that every box is placed in; the
	 * static calls need it to have run.
	 */
	public void init(Cocos2dxActivity activity)
	{
		_activity = activity;

		_relativeLayout = new RelativeLayout(_activity);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		_activity.addContentView(_relativeLayout, params);
	}

	static class RequestFocusTask extends UiTask implements Runnable
	{
		private int _id = 0;

		RequestFocusTask(int id)
		{
			_id = id;
		}

		@Override
		public void run()
		{
			EditText inputEdit = getEditText(_id);
			if (inputEdit != null)
			{
				//入力ボックスが非表示の状態なら表示する
				int status = inputEdit.getVisibility();
				// Only INVISIBLE, as set by hide, is undone here.
				if(View.INVISIBLE == status)
				{
					inputEdit.setVisibility(View.VISIBLE);
				}

				inputEdit.requestFocus();
				// Moves the cursor to the end; for the text "abc" the selection is set to 3.
				inputEdit.setSelection(inputEdit.getText().length());
				InputMethodManager inputMethodManager = (InputMethodManager)Cocos2dxActivity.getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
				inputMethodManager.showSoftInput(inputEdit, 0);
				_activity.getGLSurfaceView().setSoftKeyboardShown(true);
			}
			this.signalDone();
		}
	}

	// キーボードを表示する
	public static void requestFocus(int id)
	{
		RequestFocusTask task = new RequestFocusTask(id);
		_activity.runOnUiThread(task);
		task.awaitDone();
	}

	// idからEditTextを取得する
	private static synchronized EditText getEditText(int id)
	{
		// Before init there is no layout, so every lookup finds nothing and each task just signals
		// done.
		if (_relativeLayout == null)
		{
			return null;
		}

		for (int index = 0; index < _relativeLayout.getChildCount(); index++)
		{
			// The lookup is a linear scan by view id. The cast relies on the layout holding only
			// EditTexts, which is all this class adds to it.
			EditText editText = (EditText)_relativeLayout.getChildAt(index);
			if (editText.getId() == id)
			{
				return editText;
			}
		}

		return null;
	}
}

/*
 * Adds a full-screen linear layout to the activity's content and reports that layout's current
 * size as the window width and height.
 */
package jp.co.velralio.tinyboard;

import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;

import org.cocos2dx.lib.Cocos2dxActivity;

public class ViewCommon
{
	static LinearLayout _layout = null;

	public static void init(Cocos2dxActivity activity)
	{
		_layout = new LinearLayout(activity);

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		activity.addContentView(_layout, params);
	}

	/**
	 * Needs init first; it reads 0 until the layout has been measured.
	 */
	public static int getWindowWidth()
	{
		return _layout.getWidth();
	}

	public static int getWindowHeight()
	{
		return _layout.getHeight();
	}
}

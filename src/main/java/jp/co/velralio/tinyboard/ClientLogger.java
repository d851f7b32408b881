/*
 * Forwards log messages to a native logging function, turning each Level into its integer code
 * before the call.
 */
package jp.co.velralio.tinyboard;

/**
 * 既存のログ機能を利用します
 */

public class ClientLogger {

	/**
	 * ログレベルを定義します
	 */
	public static enum Level{
		DEBUG(0),
		INFO(1),
		ERROR(2);
		
		private final int _value;
		
		private Level(int val){
			_value = val;
		}
		
		public int getValue() {
			return _value;
		}
	}

	public static void write(Level lv , String msg) {
		// Maps DEBUG, INFO and ERROR to 0, 1 and 2 before passing them to native code.
		writeLog(lv.getValue(), msg);
	}

	private static native void writeLog(int level, String msg);

}

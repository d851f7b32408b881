/*
 * Lists the file names in an asset directory for callers that step through them by index. The
 * order of calls is setActivity, then openDirectory to load the list into a static array and get
 * its size, then getFileName for each index from 0 to size minus 1, then closeDirectory to drop
 * the list.
 */
package jp.co.velralio.tinyboard;

import android.app.Activity;
import android.content.res.AssetManager;

import java.io.IOException;

public class FileManager {
	/**
	 * 参照しているActivityです。
	 */
	private static Activity _activity;
	/**
	 * 現在読み込んだディレクトリ中のファイル一覧
	 */
	private static String[] _fileList;
	
	/**
	 * 使用するActivityをセットします。
	 * @param a Activity
	 */
	public static void setActivity(Activity a) {
		_activity = a;
	}
	
	/**
	 * ディレクトリを開きます。
	 * @param dirPath 開くディレクトリのパス
	 * @return ディレクトリの中のファイル数
	 */
	public static int openDirectory(String dirPath){
		AssetManager am = _activity.getResources().getAssets();
		// Clearing first means that a failed listing leaves no stale list from an earlier
		// directory.
		_fileList = null;
		try{
            _fileList = am.list(dirPath);
            // A missing or empty directory yields a count of 0, so callers should not call
            // getFileName after such a result.
            return _fileList.length;
        } catch( IOException e ) {
            e.printStackTrace();
        }
		// Reached only after an IOException; the list stays null.
		return 0;
	}
	
	/**
	 * openDirectoryで開いたディレクトリを閉じます。
	 */
	public static void closeDirectory() {
		_fileList = null;
	}
	
	/**
	 * ファイル名を返します。
	 * @param index openDirectoryで読み込んだディレクトリの一覧のインデックス
	 * @return ファイル名
	 */
	public static String getFileName(int index) {
		// The index must be below the count returned by the last openDirectory, and the list must
		// not have been cleared by closeDirectory or a failed open.
		return _fileList[index];
	}
}

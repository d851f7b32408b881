/*
 * Starts the gallery, camera and document pickers and reports the chosen images to native code
 * through returnImagePath. init stores the calling Activity, which every launcher uses to post
 * work to the UI thread and to start the picker for a result with a request code. onActivityResult
 * sends gallery and document results to the storage handler and camera results to the camera
 * handler. Successful results become arrays of URI strings with one orientation value per image.
 * Cancels and failures send the matching result code with a count of 0 and null arrays.
 */
package jp.co.velralio.tinyboard;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.WindowManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.co.velralio.tinyboard.apiversion.CameraFileAccessor;
import jp.co.velralio.tinyboard.fcuploader.FCUploaderUtility;
import jp.co.velralio.tinyboard.util.FileUtility;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * ネイティブアプリのファイル選択画面の表示と、表示した画面の結果のハンドルなどをするクラス
 */
public class FilePicker extends Cocos2dxActivity {
	/**
	 * Request codes that onActivityResult uses to tell the three pickers apart; any other code is
	 * logged and ignored.
	 */
	private static final int REQUEST_GALLERY = 1000;
	private static final int REQUEST_CAMERA = 1001;
	private static final int REQUEST_DOCUMENT = 1002;

	/**
	 * Result codes passed as the first argument of returnImagePath.
	 */
	private static final int FILE_SELECT_RESULT_OK	 		  = 0;
	private static final int FILE_SELECT_RESULT_FAIL  = 1;
	private static final int FILE_SELECT_RESULT_CANCEL  = 2;
	private static final int FILE_SELECT_RESULT_NONE	 	  = 3;

	/**
	 * Shared by takePicture, which prepares the capture target, and by the camera result, which
	 * adds the saved photo to the gallery.
	 */
	private static CameraFileAccessor cameraFileAccessor = new CameraFileAccessor();

	/**
	 * 呼び出し元のActivityです。
	 */
	private static Activity _activity = null;

	/**
	 * インスタンスです。
	 */
	private static FilePicker _instance = new FilePicker();
	/**
	 * Launchers and result handlers use the static _activity and _instance rather than the
	 * receiver, so one shared state serves every caller.
	 */
	public static FilePicker getInstance() {
		return _instance;
	}

	/**
	 * カメラを保存するためのURIです。
	 */
	public Uri cameraImageUri;

    /**
     * 選択された画像をアプリケーションに送ります。
     * @param result フラグ
     * @param imageNum 選択された画像の数
     * @param path 選択された画像のUri
     * @param orientations 画像の回転情報が格納された配列 0なら正向き画像（正向き写真）
     */
	private static native void returnImagePath(int result, int imageNum, String[] path, int[] orientations);


	/**
	 * Activityの初期化時に呼び出し元のActivityを保存します。
	 * @param a 呼び出し元のActivity
	 */
	public void init(Activity a) {
		// Deleting the temporary directory's files here clears files left by earlier runs before
		// any new picker is started.
		_activity = a;
		// tmp/の中身を消す
		FileUtility.deleteTmpDirFiles(_activity.getApplicationContext());
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// FLAG_SECURE keeps this window's contents out of screenshots and non-secure displays.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
	}


	/**
	 * 画像選択バブル実行後、選択された画像をアプリケーションに送ります。
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		ClientLogger.write(ClientLogger.Level.DEBUG, "[FilePicker] " + "CALLBACK On Activity Result");
		// Gallery and document pickers both return content URIs through the same intent shape, so
		// they share one handler.
		if (REQUEST_GALLERY == requestCode || REQUEST_DOCUMENT == requestCode) {
			onActivityResultFromStorage(resultCode, data);
		} else if (REQUEST_CAMERA == requestCode) {
			onActivityResultFromCamera(resultCode, data);
		} else {
			ClientLogger.write(ClientLogger.Level.ERROR, "[FilePicker] Unknown Request Code");
			return;
		}
	}

	/**
	 * 選択された画像をアプリケーションに送ります。
	 */
	private void notifyUri(List<Uri> imageUris) {
		// The orientation for each URI comes from the utility and is stored at the same index as
		// its path string, so native code can pair them by index.
		int[] orientations = new int[imageUris.size()];
		String[] pathList = new String[imageUris.size()];
		for (int index = 0; index < imageUris.size(); index++){
			orientations[index] = FCUploaderUtility.getCommonOrientation(_activity.getApplicationContext(), imageUris.get(index));
			pathList[index] = imageUris.get(index).toString();
		}
		returnImagePath(FILE_SELECT_RESULT_OK, imageUris.size(), pathList, orientations);
	}

	/**
	 * ストレージ選択バブル実行後、選択された画像をアプリケーションに送ります。
	 */
	private void onActivityResultFromStorage(int resultCode, Intent data) {
		ClientLogger.write(ClientLogger.Level.DEBUG, "[FilePicker] " + "On Activity Result From Photo");
		// isStorageActivityFailed has already reported cancel or failure to native code when it
		// returns true, so nothing more is sent here.
		if (isStorageActivityFailed(resultCode, data)) {
			return;
		}
		List<Uri> imageUris = new ArrayList<>();
        // With multiple selection the URIs come in ClipData; a single pick may only set getData,
        // so both shapes are handled.
        ClipData clipData = data.getClipData();
        if (clipData != null) {
            // 選択した画像が1枚か複数か識別
            for (int i = 0; i < clipData.getItemCount(); i++) {
                imageUris.add(clipData.getItemAt(i).getUri());
            }
        } else {
            // A single selection becomes a list of one, so notifyUri reports a count of 1.
            imageUris.add(data.getData());
        }
		notifyUri(imageUris);
	}

	/**
	 * ストレージ選択バブル実行中にエラーが発生したことを処理します。
	 * @param resultCode 結果コード
	 * @param data 結果のインテント
	 */
	private boolean isStorageActivityFailed(int resultCode, Intent data) {
		// Checks run in order: cancel first, then any other non-OK code, then missing data. For
		// example, RESULT_OK with a null intent is reported as FAIL, not CANCEL.
		if(resultCode == Activity.RESULT_CANCELED) {// バブル内でキャンセルボタンが押された時
			// カメラロールから写真を選択した時のキャンセル
			ClientLogger.write(ClientLogger.Level.INFO, "[FilePicker] " + "Photo CANCELED");
			returnImagePath(FILE_SELECT_RESULT_CANCEL, 0, null, null);
			return true;
		} else if(Activity.RESULT_OK != resultCode) {
			// それ以外（タイムアウト等含む、不明なエラー時）
			ClientLogger.write(ClientLogger.Level.ERROR, "[FilePicker] " + "Invalid Result Code" + resultCode);
			returnImagePath(FILE_SELECT_RESULT_FAIL, 0, null, null);
			return true;
		} else if(null == data) {
			// 結果のデータが取得できなかった時
			ClientLogger.write(ClientLogger.Level.ERROR, "[FilePicker] " + "data == null");
			returnImagePath(FILE_SELECT_RESULT_FAIL, 0, null, null);
			return true;
		}
		return false;
	}

	/**
	 * カメラ選択バブル実行後、選択された画像をアプリケーションに送ります。
	 */
	private void onActivityResultFromCamera(int resultCode, Intent data) {
		ClientLogger.write(ClientLogger.Level.DEBUG, "[FilePicker] " + "On Activity Result From Camera");

		// The camera result does not read the intent: on success the image is taken from
		// cameraImageUri, which the capture step prepared before launch.
		if (Activity.RESULT_CANCELED == resultCode) {
			// キャンセル
			ClientLogger.write(ClientLogger.Level.DEBUG, "[FilePicker] " + "Camera CANCELED");
			returnImagePath(FILE_SELECT_RESULT_CANCEL, 0, null, null);
		} else if(Activity.RESULT_OK == resultCode) {
			// 問題なく撮った写真を使う
			List<Uri> imageUriList = new ArrayList<>();
			// Reads cameraImageUri from the same instance that takePicture passed to the accessor.
			imageUriList.add(_instance.cameraImageUri);
			notifyUri(imageUriList);

			// カメラロールに保存を行う
			cameraFileAccessor.addGallery();
		} else {
			// それ以外
			ClientLogger.write(ClientLogger.Level.ERROR, "[FilePicker] " + "Invalid Result Code: " + resultCode);
			returnImagePath(FILE_SELECT_RESULT_FAIL, 0, null, null);
		}
	}

	/**
	 * カメラ選択バブルを表示します。
	 */
	static void takePicture() {
		ClientLogger.write(ClientLogger.Level.DEBUG, "[FilePicker] " + "Take Picture");
		// カメラ起動
		_activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Locale.US keeps the digits of the timestamp ASCII whatever the device locale,
				// giving a name shaped like "IMG_yyyyMMdd_HHmmss.jpg" at one-second resolution.
				String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
				String imageFileName = "IMG_" + timeStamp + ".jpg";

				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// The save location is set on the intent before launch; if either step throws,
				// native code gets FAIL and no camera result follows.
				try {
					// アプリ内のどの領域に保存するかを設定する
					cameraFileAccessor.setCameraImageUri(_instance, _activity, imageFileName, intent);
					// カメラAPP起動
					_activity.startActivityForResult(intent, REQUEST_CAMERA);
				} catch (IllegalAccessException e) {
					// Caught before the general Exception so that a file-access failure logs its
					// own message.
					ClientLogger.write(ClientLogger.Level.ERROR, "[FilePicker] " + "Probably failed to access camera file.");
					returnImagePath(FILE_SELECT_RESULT_FAIL, 0, null, null);
				} catch (Exception e) {
					ClientLogger.write(ClientLogger.Level.ERROR, "[FilePicker] " + "Probably failed to start Camera app.");
					returnImagePath(FILE_SELECT_RESULT_FAIL, 0, null, null);
				}
			}
		});
	}

	/**
	 * ギャラリー選択バブルを表示します。
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	static void showGallery() {
		ClientLogger.write(ClientLogger.Level.DEBUG, "[FilePicker] Show Gallery");
		//ＵＩスレッドにするために非同期処理にする
		_activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(Intent.ACTION_PICK);
				// Restricts the picker to images in shared external media; EXTRA_ALLOW_MULTIPLE
				// lets the result arrive as ClipData.
				intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
				// 複数選択可能
				intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
				// EXTRA_LOCAL_ONLY asks for items already on the device, not ones that would need
				// downloading.
				intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
				try {
					_activity.startActivityForResult(intent, REQUEST_GALLERY);
				} catch (ActivityNotFoundException e) {
					ClientLogger.write(ClientLogger.Level.ERROR, "[FilePicker] " + "Catch Photo Exception");
					returnImagePath(FILE_SELECT_RESULT_FAIL, 0, null, null);
				}
			}
		});
	}


	/**
	 * PDFを選択する画面を表示します
	 */
	static void openDocument() {
		_activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(Intent.ACTION_PICK);
				// Sets the image collection URI as data and "application/pdf" as the MIME type.
				intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "application/pdf");
				// Replacing the action turns the intent into GET_CONTENT; the PDF MIME type set
				// above is kept, so the chooser offers PDF documents.
				intent.setAction(Intent.ACTION_GET_CONTENT);
				try {
					_activity.startActivityForResult(intent, REQUEST_DOCUMENT);
				} catch (Exception e) {
					ClientLogger.write(ClientLogger.Level.ERROR, "[FilePicker] " + "Catch openPDF Exeption");
					returnImagePath(FILE_SELECT_RESULT_FAIL, 0, null, null);
				}
			}
		});
	}
}

/*
 * Builds a full-screen licence-agreement dialog from a text asset and reports the user's choice to
 * native code. init must run first: it stores the Activity, picks a Japanese or English text set
 * from the default locale, reads the asset and creates the dialog into a static field.
 * showEulaDialog then shows that stored dialog on the UI thread. The accept button, the decline
 * button, and the back or search key each call onEulaDialogClicked with 0 for agree or 1 for
 * disagree.
 */
package jp.co.velralio.tinyboard;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.view.KeyEvent;
import android.view.ViewGroup;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

/**
 * ＥＵＬＡのダイアログを表示し、ユーザの選択をネイティブ側に通知するクラス
 */
public class EulaDialog {	
	
	/**
	 * The singleton exists only so that init can be called on an instance; the dialog, the
	 * Activity and the text sets are all static.
	 */
	private static EulaDialog _instance = new EulaDialog();

	/**
	 * シングルトンのインスタンスを取得します
	 * @return EulaDialogのインスタンス
	 */
	public static EulaDialog getInstance() {
		return _instance;
	}
		
	// ダイアログ
	private static AlertDialog _eulaDialog;
	
	// Activityの参照
	private static Activity _activity;
	
	// EULAのボタンの選択結果を表す列挙値
	private enum EulaChoice{
		// EULAで了承ボタンを クリックした時
		Agree(0),
		// EULAで拒否ボタンをクリックした時とする
		Disagree(1);

		// コンストラクタ
		private EulaChoice(int val){
			value = val;
		}
		
		// 内部で管理する数値
		private final int value;
		
		public int getValue() {
			return value;
		}
	}
	
	/**
	 * Eulaのダイアログで了承、拒否ボタンを押した時のコールバック
	 * @param val ユーザの選択
	 */
	private static native void onEulaDialogClicked(int val);
	
	/**
	 * アセットにあるファイルを読み込みます。
	 * @param path ファイル名（パス付き）
	 * @return ファイル内容
	 */
	private static String readFile(CharSequence path) {
		// Uses the Activity stored by init, so readFile can only run after init has set _activity.
		AssetManager asMgr = _activity.getAssets();
		try {
			// ファイルの読み込み
			InputStream is = asMgr.open(path.toString());
			// Assets are decoded as UTF-8 whatever the device's default charset, so the Japanese
			// text reads correctly.
			BufferedReader br = new BufferedReader(new InputStreamReader(is,"UTF-8"));
			String line;
			StringBuilder sb = new StringBuilder();

			// テキストを1行ごと読み込む
			while ((line = br.readLine()) != null) {
				// readLine strips line terminators, so each line gets a "\n" added back, and the
				// result always ends with a newline when the file is not empty.
				sb.append(line+"\n");
			}
			br.close();
			return sb.toString();
		} catch (IOException e) {
			ClientLogger.write(ClientLogger.Level.ERROR, "Can't open Eula File");
			// On an IOException the error is logged and the dialog body becomes an empty string,
			// but the dialog is still built with its title and buttons.
			return "";
		}
	}
	
	/**
	 * テキスト情報を保持するデータクラスです。
	 */
	private static class TextQuad{
		/**
		 * タイトルの文字列
		 */
		CharSequence title;
		/**
		 * ファイルパス
		 */
		CharSequence filePath;
		/**
		 * ボタン表記(了承)
		 */
		CharSequence agreeLabel;
		/**
		 * ボタン表記(拒否)
		 */
		CharSequence disagreeLabel;
		
		/**
		 * コンストラクタ
		 * @param title タイトルの文字列
		 * @param filePath ファイルパス
		 * @param agreeLabel ボタン表記(了承)
		 * @param disagreeLabel ボタン表記(了承しない)
		 */
		public TextQuad(
			CharSequence title
			, CharSequence filePath
			,CharSequence agreeLabel
			,CharSequence disagreeLabel) {
			this.title = title;
			this.filePath = filePath;
			this.agreeLabel = agreeLabel;
			this.disagreeLabel = disagreeLabel;
		}
	}
	
	/**
	 * Asset paths are relative to the assets root; these two sets are the only choices, and any
	 * language other than Japanese gets the English one.
	 */
	private static TextQuad _enSentence = new TextQuad( 
			"SOFTWARE LICENSE AGREEMENT", 
			"EULA/eula_en.txt", 
			"Accept", 
			"Decline");
	private static TextQuad _jpSentence = new TextQuad( 
			"ソフトウェア・ライセンス契約",
			"EULA/eula_jp.txt", 
			"同意する", 
			"同意しない");
	
	/**
	 * EULAを表示するダイアログを生成します
	 */
	public void init(Activity activity) {
		// メンバ変数に利用するActivityを保存する
		EulaDialog._activity = activity;

		//ダイアログ生成
		AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
		TextQuad st;
		
		// ユーザーの言語設定を取得
		Locale locale = Locale.getDefault();
		// 日本語が選択されていれば、日本語表記
		if (locale.getLanguage().equals("ja")) {
			// Locale.getLanguage returns the bare language code, so both "ja" and "ja_JP" select
			// the Japanese text.
			st = _jpSentence;
		} else {
			st = _enSentence;
		}
		
		//所有アセットファイルからeula.txtを読み込む(言語別)
		String eula_msg = readFile(st.filePath);

		//タイトル、本文の設定
		builder.setTitle(st.title);
		builder.setMessage(eula_msg);

		//eulaの「同意する」クリック処理
		builder.setPositiveButton(st.agreeLabel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The native side receives 0 for agree, the Agree value.
				EulaDialog.onEulaDialogClicked(EulaChoice.Agree.getValue());
			}
		});

		//eulaの「同意しない」クリック処理
		builder.setNegativeButton(st.disagreeLabel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The native side receives 1 for disagree, the Disagree value.
				EulaDialog.onEulaDialogClicked(EulaChoice.Disagree.getValue());
			}
		});
		
		//ハードウェアのバックキーを押した時はボタン同様に 同意しないにする
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			 @Override
			 public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				 //検索キーとバックキーが該当する
				  if(keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_SEARCH){
					  //バックキーを同意しない（拒否）ボタンとみなす(キーを離した時に一度だけ)
					  if (event.getAction() == KeyEvent.ACTION_UP) {
						  // Reporting only on ACTION_UP sends one decline per key press, instead
						  // of one each for the down and up events.
						  EulaDialog.onEulaDialogClicked(EulaChoice.Disagree.getValue());
					  }
					  // Both the down and up events are consumed, so the dialog's default back-key
					  // cancel never runs and the dialog is not closed without a choice being
					  // reported.
					  return true;
				  }
				 return false;
			 }
		});
		
		//ダイアログを作成をする
		_eulaDialog = builder.create();

		//ダイアログを画面全体に広げる
		_eulaDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		//ダイアログ以外の箇所をタッチしても消えないようにする
		_eulaDialog.setCanceledOnTouchOutside(false);
	}
	
	/**
	 * EULA画面を表示する
	 */
	public static void showEulaDialog() {
		//ＵＩスレッドにして、ダイアログを表示をする
		_activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// show must run on the UI thread; posting it through runOnUiThread lets native
				// code call showEulaDialog from any thread, provided init has already created the
				// dialog.
				_eulaDialog.show();
			}
		});
	}
}

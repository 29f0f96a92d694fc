package jp.co.daldaro.android.unbads;

import android.app.Activity;
import android.content.Context;

import java.util.Locale;

/**
 * House ads. start() sets the context and the singleton; startDownload() refreshes the JSON and
 * icons in the background, and startSetting() shows them.
 */
public class UnbAds extends UnbAdsUtil
{
	public interface Delegate
	{
		void onStart(Activity activity, DelegateType type);
		void onStop(Activity activity, DelegateWhich which);
	}
	public enum DelegateType { Ads, All }
	public enum DelegateWhich { Next }

	public int m_settingID;									// 設定ID

	public static void start(Context context)
	{
		_context = context;
		_language = Locale.getDefault().getLanguage();
		_unbAds = new UnbAds();
	}

	public static UnbAds obj()								{ return _unbAds; }

	// JSONとアイコンのダウンロード開始
	public void startDownload(String url)
	{
		m_srcJsonUrl = url;
		m_srcJsonFile = getLastPathComponent(url);
		if (isReceiving()) return;
		m_data.mode = Data.ModeMaster;
		new DownloadFilesTask().execute(url);
	}

	/**
	 * Shows the multi screen while a multi app is not installed, else the single screen while a
	 * single app is not; with nothing to show the delegate gets Next at once.
	 */
	public void startSetting(int settingID, Delegate delegate, Activity activity)
	{
		m_settingID = settingID;
		if (prepare()) {
			if (!isMultiCompleted()) {
				presentMulti(delegate, activity);
				return;
			}
			if (!isSingleCompleted()) {
				presentSingle(delegate, activity);
				return;
			}
		}
		delegate.onStop(activity, DelegateWhich.Next);
	}
}

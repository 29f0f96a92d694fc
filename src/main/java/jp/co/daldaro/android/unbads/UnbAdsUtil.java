/*
 * Keeps a local copy of an ad definition JSON and its icon files, and updates that copy over HTTP.
 * prepare() picks a source in a fixed order: a completed download waiting in the cache directory,
 * then the installed master copy, then the JSON and icons bundled in the app's assets. A download
 * is driven by onStopDownloadFiles using the cursor in m_data. Each DownloadFilesTask saves one
 * URL into the cache directory, and its main-thread callback re-enters onStopDownloadFiles to move
 * from the JSON to the missing "multi" icons and then the "single" icons. The static helpers all
 * read the static _context, so it must be set before any path, file or package call.
 */
package jp.co.daldaro.android.unbads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class UnbAdsUtil
{
	/**
	 * When false, LOG, ASSERT and STACK do nothing, so the caught failures in the helpers below
	 * are dropped with no output.
	 */
	static final boolean DEBUG = false;

	static final boolean USE_SINGLE_ARRAY = true;
	static final boolean USE_EXTERNAL_STORAGE = false;		// 外部ストレージに保存する
	static final String DST_JSON_FILE = "master.json";		// マスタJSONのファイル名
	
	/**
	 * These statics are shared by every instance and helper; _language only affects
	 * getPathForResource.
	 */
	static UnbAds _unbAds;									// シングルトン
	static Context _context;								// コンテキスト
	static String _language;								// 言語(ja, enなど)

	static void LOG(String format, Object ...args)			{ if (DEBUG) Log.d("UnbAdsUtil", String.format(format, args)); }
	static void ASSERT(boolean condition)					{ if (DEBUG) assert condition; }
	/**
	 * Builds "File(line) Class.method" for the stack frame at depth, where 0 is this method and 1
	 * its caller; an out-of-range depth or a failed class lookup is caught and returns "".
	 */
	static String getMethodName(int depth)					{ StackTraceElement[] tb = new Throwable().getStackTrace(); try { return "" + tb[depth].getFileName() + "(" + tb[depth].getLineNumber() + ") " + Class.forName(tb[depth].getClassName()).getSimpleName() + "." + tb[depth].getMethodName(); } catch (Exception e) { return ""; } }
	static void STACK(Exception e)							{ if (DEBUG) e.printStackTrace(); }
	/**
	 * The string is looked up as a package name, so the result is true exactly when a package with
	 * that name is installed.
	 */
	static boolean canOpenURL(String url)					{ PackageManager pm = _context.getPackageManager(); try { pm.getPackageInfo(url, PackageManager.GET_ACTIVITIES); return true; } catch (PackageManager.NameNotFoundException e) { return false; } }
	static String getLastPathComponent(String path)			{ return new File(path).getName(); }
	/**
	 * Uses the parent directory name as the language, e.g. ".../ja/a.json" gives "ja"; a parent
	 * named "android" gives null.
	 */
	static String getLanguageFromPath(String path)			{ File file = new File(path); String lang = file.getParentFile().getName(); if (lang.equals("android")) lang = null; LOG("lang='%s'", lang); return lang; }
	/**
	 * Tries "<code path>/assets/unb-ads/<path>" first. If that is absent and _language is set, it
	 * inserts the language directory before the file name, so "json/a.json" with "ja" becomes
	 * ".../unb-ads/json/ja/a.json". It returns null when neither exists. The "/assets/" marker
	 * makes existsFile and loadFile read these through the AssetManager.
	 */
	static String getPathForResource(String path)			{ String ret = null; ret = _context.getPackageCodePath() + "/assets/unb-ads/" + path; if (!existsFile(ret)) { if (_language != null && _language.length() > 0) { File file = new File(ret); ret = String.format("%s/%s/%s", file.getParent(), _language, getLastPathComponent(ret)); if (!existsFile(ret)) { ret = null; } } else { ret = null; } } return ret; }
	/**
	 * Creates the parent directories as a side effect, so callers can write to the returned path
	 * directly; getPathForMaster does the same under master.
	 */
	static String getPathForCache(String path)				{ path = _context.getFilesDir().getPath() + "/unb-ads/cache/" + path; (new File(path)).getParentFile().mkdirs(); return path; }
	static String getPathForMaster(String path)				{ path = _context.getFilesDir().getPath() + "/unb-ads/master/" + path; (new File(path)).getParentFile().mkdirs(); return path; }

	static String loadLastLoadedUrl()						{ String key = "UnbAdsLastLoadedUrl"; SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(_context); String value = pref.getString(key, null); return value; }
	static void saveLastLoadedUrl(String value)				{ String key = "UnbAdsLastLoadedUrl"; SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(_context); SharedPreferences.Editor editor = pref.edit(); editor.putString(key, value); editor.commit(); }
	/**
	 * A path containing "/assets/" is opened as an asset, using the part after the marker; any
	 * other path is opened as a plain file. The buffer is sized from available() and filled by one
	 * read, and the method returns null if anything throws.
	 */
	static byte[] loadFile(String path)						{ InputStream is = null; byte[] ret = null; try { int i; if ((i = path.indexOf("/assets/")) >= 0) { path = path.substring(i+"/assets/".length()); is = _context.getAssets().open(path); } else { is = new FileInputStream(path); } ret = new byte[is.available()]; is.read(ret); } catch (Exception e) { STACK(e); } finally { try { is.close(); } catch (Exception e) { STACK(e); } } return ret; }
	static boolean saveFile(String path, byte[] bin)		{ boolean ret = false; OutputStream os = null; try { os = new FileOutputStream(path); os.write(bin); ret = true; } catch (Exception e) { STACK(e); } finally { try { os.close(); } catch (Exception e) { STACK(e); } } return ret; }
	/**
	 * Returns null when the file is missing or does not parse; the bytes are decoded with the
	 * platform default charset.
	 */
	static JSONObject loadJson(String path)					{ JSONObject ret = null; if (existsFile(path)) { try { ret = new JSONObject(new String(UnbAdsUtil.loadFile(path))); } catch (Exception e) { STACK(e); } } return ret; }
	static Object getJsonValue(JSONObject json, String key)	{ return json.opt(key); }
	/**
	 * Returns null when the key is absent, and throws ClassCastException if the key holds another
	 * type; getJsonObject behaves the same.
	 */
	static JSONArray getJsonArray(JSONObject json, String key){ return (JSONArray)getJsonValue(json, key); }
	static JSONObject getJsonObject(JSONObject json, String key){ return (JSONObject)getJsonValue(json, key); }
	/**
	 * An asset path counts as present when it can be opened, and the probe stream is closed
	 * straight away.
	 */
	static boolean existsFile(String path)					{ boolean ret = false; int i; if ((i = path.indexOf("/assets/")) >= 0) { InputStream is = null; path = path.substring(i+"/assets/".length()); try { is = _context.getAssets().open(path); } catch (Exception e) { } finally { try { if (is != null) { is.close(); } } catch (Exception e) { } } ret = (is != null); } else { File file = new File(path); ret = file.exists(); } return ret; }
	static void removeFile(String path)						{ if (existsFile(path)) { File file = new File(path); file.delete(); } }
	/**
	 * Does nothing when the source is missing; otherwise it deletes the destination before
	 * renaming the source onto it.
	 */
	static void moveFile(String path1, String path2)		{ if (existsFile(path1)) { removeFile(path2); File file = new File(path1); file.renameTo(new File(path2)); } }
	/**
	 * Copies through memory, so the source may be an asset while the destination is a plain file.
	 */
	static void copyFile(String path1, String path2)		{ if (existsFile(path1)) { removeFile(path2); saveFile(path2, loadFile(path1)); } }
	/**
	 * Parses with Locale.US; when parsing fails it returns the epoch, Date(0), instead of null.
	 */
	static Date toDate(String str, String format)			{ Date ret = null; DateFormat df = new SimpleDateFormat(format, Locale.US); try { ret = df.parse(str); } catch (Exception e) { STACK(e); } if (ret == null) { LOG("[WARNING] date=%s", ret); ret = new Date(0); } return ret; }

	UnbAds.Delegate m_delegate;								// デリゲート
	/**
	 * The active ad definition that prepare() sets and that isMultiCompleted and isSingleCompleted
	 * read.
	 */
	JSONObject m_json;										// JSONオブジェクト
	/**
	 * The JSON being fetched; it exists only while a download runs and onStopDownload clears it.
	 */
	JSONObject m_jsonForDownload;							// ダウンロード中のJSONオブジェクト
	long m_lastLoadedTime;
	int m_skipCount;										// JSONのskip値
	String m_srcJsonUrl;									// ダウンロードするJSONのURL
	/**
	 * The name looked up both in the cache after a download and in the bundled json/ directory.
	 */
	String m_srcJsonFile;									// JSONファイル名
	boolean m_isMoreApp;									// MoreAppかどうか？
	Data m_data = new Data();								// 送受信のためのデータ
	/**
	 * The download cursor: which list is being fetched and the next entry to look at, kept between
	 * task callbacks.
	 */
	class Data
	{
		final static int ModeNone = 0;						// ファイルダウンロードなし
		final static int ModeMaster = 1;					// マスタファイルのダウンロード中
		final static int ModeMulti = 2;						// マルチ・アイコンファイルのダウンロード中
		final static int ModeSingle = 3;					// シングル・アイコンファイルのダウンロード中
		final static int ModeMax = 4;
		int mode = ModeNone;										// ダウンロードするファイルの種類
		int count = 0;										// ダウンロードするファイルの個数
		int index = 0;										// ダウンロード中のファイルに対するインデックス(0..count-1)
	}
	/**
	 * Hands the delegate over once; later calls return null until presentMulti or presentSingle
	 * stores a new one.
	 */
	UnbAds.Delegate detachDelegate()						{ UnbAds.Delegate result = m_delegate; m_delegate = null; return result; }
	boolean isReceiving()									{ return m_data.mode != Data.ModeNone; }

	void onStopDownloadFiles(boolean isCompleted)
	{
		// A failed task ends the whole download with no retry of the remaining files.
		if (!isCompleted) {
			onStopDownload(isCompleted);
			return;
		}

		boolean success = false;
		switch (m_data.mode) {
		case Data.ModeNone:
			return;
		case Data.ModeMaster:
			// Reads the JSON that the finished task saved into the cache directory.
			m_jsonForDownload = UnbAdsUtil.loadJson(getPathForCache(m_srcJsonFile));
			int dnldVer = 0;
			if (m_jsonForDownload != null) {
				JSONObject json = UnbAdsUtil.loadJson(getPathForMaster(DST_JSON_FILE));
				if (json != null) {
					dnldVer = m_jsonForDownload.optInt("version");
					int masterVer = json.optInt("version");
					LOG("dnldVer=%d masterVer=%d", dnldVer, masterVer);
					// Only a strictly newer version goes on. Downloaded 3 against master 3 stops
					// with failure, so the cached JSON is never promoted. With no master copy, any
					// parsed download is accepted.
					if (dnldVer <= masterVer) {
						onStopDownload(false);
						return;
					}
				}
			} else {
				LOG("[ERROR] json=%d", m_jsonForDownload);
				onStopDownload(false);
				return;
			}
			LOG("json=%s", m_jsonForDownload.toString());
			m_data.mode = Data.ModeMulti;
			m_data.count = UnbAdsUtil.getJsonArray(m_jsonForDownload, "multi").length();
			m_data.index = 0;
		// Reached by falling through from ModeMaster, or directly when a task for a multi icon
		// finishes.
		case Data.ModeMulti:
			while (m_data.index < m_data.count) {
				String url = UnbAdsUtil.getJsonArray(m_jsonForDownload, "multi").optJSONObject(m_data.index).optString("icon");
				// The index moves past the entry before its task starts, so re-entry resumes at
				// the next entry. With 3 entries where only the third is missing, the first two
				// are skipped, the task starts with index 3, and the next call goes straight on to
				// the single list.
				++m_data.index;
				if (!existsFile(getPathForMaster(getLastPathComponent(url)))) {
					new DownloadFilesTask().execute(url);
					return;
				}
				LOG("skip=%s", url);
			}
			m_data.mode = Data.ModeSingle;
			m_data.count = UnbAdsUtil.getJsonArray(m_jsonForDownload, "single").length();
			m_data.index = 0;
		// Reached by falling through once every multi icon is present, or when a task for a single
		// icon finishes.
		case Data.ModeSingle:
			while (m_data.index < m_data.count) {
				String url = UnbAdsUtil.getJsonArray(m_jsonForDownload, "single").optJSONObject(m_data.index).optString("icon");
				++m_data.index;
				if (!existsFile(getPathForMaster(getLastPathComponent(url)))) {
					new DownloadFilesTask().execute(url);
					return;
				}
				LOG("skip=%s", url);
			}
			// Every icon in both lists is present or fetched, so the download counts as a success.
			m_data.mode = Data.ModeNone;
			m_data.count = 0;
			m_data.index = 0;
			success = true;
		}
		
		if (m_data.mode == Data.ModeNone) {
			onStopDownload(success);
		}
	}

	/**
	 * On success, renames cache/<m_srcJsonFile> to cache/master.json, which the next prepare()
	 * takes as the signal to promote the cache. On failure, fetched icons stay in cache.
	 */
	void onStopDownload(boolean isCompleted)
	{
		LOG("isCompleted=%s", isCompleted);
		m_jsonForDownload = null;
		m_data.mode = Data.ModeNone;
		if (isCompleted) {
			UnbAdsUtil.moveFile(UnbAdsUtil.getPathForCache(m_srcJsonFile), UnbAdsUtil.getPathForCache(DST_JSON_FILE));
		}
	}

	void onJsonLoaded()
	{
		if (m_json != null) {
			LOG("version=%d", m_json.optInt("version"));
			// The skip value is only refreshed when a JSON was actually loaded.
			m_skipCount = m_json.optInt("skip");
		}
	}
	
	// JSON、アイコンファイルの準備
	// このアプリで広告を表示するために必要なもの
	// cache: JSON、アイコンファイルのダウンロード先(未展開)
	// master: JSON、アイコンファイルの展開先
	// res: 最初から組み込まれているJSON、アイコンファイル
	boolean prepare()
	{
		String dstPath = getPathForMaster(DST_JSON_FILE);
		
		// cacheにあるjsonファイル/アイコンファイルはmasterに展開する
		String srcPath = getPathForCache(DST_JSON_FILE);
		if (existsFile(srcPath)) {
			LOG("filename=%s", srcPath);
			// The JSON is moved after all its icons, so if the move is interrupted,
			// cache/master.json is still there and the next call repeats it. Icons already moved
			// are skipped, because moveFile ignores a missing source.
			m_json = UnbAdsUtil.loadJson(srcPath);

			JSONArray array = getJsonArray(m_json, "multi");
			for (int i = 0; i < array.length(); ++i) {
				String path = array.optJSONObject(i).optString("icon");
				path = getLastPathComponent(path);
				moveFile(getPathForCache(path), getPathForMaster(path));
			}
			array = getJsonArray(m_json, "single");
			for (int i = 0; i < array.length(); ++i) {
				String path = array.optJSONObject(i).optString("icon");
				path = getLastPathComponent(path);
				moveFile(getPathForCache(path), getPathForMaster(path));
			}
			moveFile(srcPath, dstPath);

			onJsonLoaded();
		}
		
		// 次にmasterにあるjsonファイルを使う
		if (m_json == null && existsFile(dstPath)) {
			LOG("filename=%s", dstPath);
			m_json = UnbAdsUtil.loadJson(dstPath);
			// 但しresにあるjsonのバージョンがより新しければそっちを使う
			srcPath = getPathForResource("json/" + m_srcJsonFile);
			UnbAdsUtil.ASSERT(srcPath != null);
			if (srcPath != null) {
				JSONObject json = UnbAdsUtil.loadJson(srcPath);
				if (json != null) {
					int resVer = json.optInt("version");
					int masterVer = m_json.optInt("version");
					LOG("resVer=%d masterVer=%d", resVer, masterVer);
					// A bundled version that is higher (e.g. res 5, master 4) discards the master
					// copy, so the branch below reinstalls from assets.
					if (resVer > masterVer) {
						m_json = null;
					}
				}
			}
			// Safe after m_json was discarded, because onJsonLoaded checks for null.
			onJsonLoaded();
		}
		
		// 最終手段はjson/icon
		// まずjsonファイルがあれば元データがそろっているものとみなし、アイコンもmasterにコピーする
		if (m_json == null) {
			srcPath = getPathForResource("json/" + m_srcJsonFile);
			UnbAdsUtil.ASSERT(srcPath != null);
			if (srcPath != null) {
				LOG("filename=%s", srcPath);
				m_json = UnbAdsUtil.loadJson(srcPath);
				JSONArray array = getJsonArray(m_json, "multi");
				for (int i = 0; i < array.length(); ++i) {
					String path = array.optJSONObject(i).optString("icon");
					path = getLastPathComponent(path);
					// Bundled icons are looked up under icon/ by the last path component of their
					// "icon" URL, the same name used in master.
					String src = getPathForResource("icon/" + path);
					UnbAdsUtil.ASSERT(src != null);
					copyFile(src, getPathForMaster(path));
				}
				array = getJsonArray(m_json, "single");
				for (int i = 0; i < array.length(); ++i) {
					String path = array.optJSONObject(i).optString("icon");
					path = getLastPathComponent(path);
					String src = getPathForResource("icon/" + path);
					UnbAdsUtil.ASSERT(src != null);
					copyFile(src, getPathForMaster(path));
				}
				// Writing the bundled JSON into master means the next prepare() takes the master
				// branch.
				copyFile(srcPath, dstPath);

				onJsonLoaded();
			}
		}
		
		return m_json != null;
	}

	boolean isMultiCompleted()
	{
		// Every "scheme" must name an installed package; an empty list counts as completed.
		// isSingleCompleted does the same for "single".
		boolean result = true;
		JSONArray array = UnbAdsUtil.getJsonArray(m_json, "multi");
		for (int i = 0; i < array.length(); ++i) {
			String url = array.optJSONObject(i).optString("scheme");
			if (!UnbAdsUtil.canOpenURL(url)) {
				result = false;
				break;
			}
		}
		return result;
	}

	boolean isSingleCompleted()
	{
		boolean result = true;
		JSONArray array = UnbAdsUtil.getJsonArray(m_json, "single");
		for (int i = 0; i < array.length(); ++i) {
			String url = array.optJSONObject(i).optString("scheme");
			if (!UnbAdsUtil.canOpenURL(url)) {
				result = false;
				break;
			}
		}
		return result;
	}

	Activity presentMulti(UnbAds.Delegate delegate, Activity activity)
	{
		Activity parent = null;
		// The delegate is stored so the started activity can take it through detachDelegate; the
		// returned parent is always null.
		m_delegate = delegate;
		Intent intent = new Intent(_context, UnbAdsMultiActivity.class);
		activity.startActivity(intent);
		return parent;
	}

	Activity presentSingle(UnbAds.Delegate delegate, Activity activity)
	{
		Activity parent = null;
		m_delegate = delegate;
		Intent intent = new Intent(_context, UnbAdsSingleActivity.class);
		activity.startActivity(intent);
		return parent;
	}

	/**
	 * Runs downloads on a worker thread and reports back on the main thread. m_contentLength adds
	 * up the announced lengths of every URL in one execution.
	 */
	class DownloadFilesTask extends AsyncTask<String, Integer, Long>
	{
		long m_contentLength;
		
		@Override
		protected void onPreExecute()
		{
			m_contentLength = 0;
		}
		
		// ダウンロードの開始(ワーカースレッド)
		@Override
		protected Long doInBackground(String... urlList)
		{
			final int listSize = urlList.length;
			long totalSize = 0;
			for (int i = 0; i < listSize; ++i) {
				try {
					LOG("url=%s", urlList[i]);
					totalSize += downloadFile(new URL(urlList[i]));
				} catch (Exception e) {
					STACK(e);
				}
				// Progress is taken before the current URL is counted, so it is i / listSize *
				// 100; with one URL it is always 0.
				publishProgress((int)(((float)i / listSize) * 100));	// 進捗
				if (isCancelled()) break;
			}
			return totalSize;
		}
		
		// ダウンロードの進捗(メインスレッド)
		@Override
		protected void onProgressUpdate(Integer... progress)
		{
			LOG("progress[0]=%d", progress[0]);
		}

		// ダウンロードの完了(メインスレッド)
		@Override
		protected void onPostExecute(Long totalSize)
		{
			LOG("Downloaded %d bytes", totalSize);
			// Success requires a nonzero total equal to the summed Content-Length. A response with
			// no length adds the bytes read to that sum instead.
			onStopDownloadFiles(totalSize > 0 && totalSize.longValue() == m_contentLength);
		}
		
		@Override
		protected void onCancelled(Long totalSize)
		{
			LOG("Downloaded %d bytes", totalSize);
			// A cancelled task always counts as a failed download.
			onStopDownloadFiles(false);
		}
		
		// ファイルのダウンロード(ワーカースレッド)
		long downloadFile(URL url)
		{
			// Any response other than 200, or an exception before the copy, returns 0, which makes
			// onPostExecute report failure.
			long ret = 0;
			HttpURLConnection con = null;
			try {
				con = (HttpURLConnection)url.openConnection();
				LOG("getResponseCode=%d", con.getResponseCode());
				if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return ret;
				}
				LOG("getContentLength=%d", con.getContentLength());
				// With an announced length of 1000, reading 1000 bytes matches and succeeds, while
				// reading 900 fails the check in onPostExecute.
				m_contentLength += Math.max(con.getContentLength(), 0);
				BufferedInputStream bis = new BufferedInputStream(con.getInputStream());
				// Saves under the last component of the URL path in the cache directory and
				// overwrites any earlier file with that name.
				String filename = getPathForCache(getLastPathComponent(url.getPath()));
				LOG("filename=%s", filename);
				OutputStream os = new FileOutputStream(new File(filename), false);
				ret = readStream(bis, os);
				if (con.getContentLength() < 0) m_contentLength += ret;
			} catch (Exception e) {
				STACK(e);
			} finally {
				con.disconnect();
			}
			return ret;
		}

		// ファイルのダウンロード(ワーカースレッド)
		int readStream(InputStream in, OutputStream out)
		{
			int size = 0;
			byte buffer[] = new byte[8192];
			try {
				while (true) {
					int read = in.read(buffer);
					if (read == -1) {
						break;
					}
					out.write(buffer, 0, read);
					size += read;
					if (isCancelled()) break;
				}
			} catch (Exception e) {
				STACK(e);
			} finally {
				try {
					in.close();
					out.close();
				} catch (Exception e) {
					STACK(e);
				}
			}
			return size;
		}
	}
}

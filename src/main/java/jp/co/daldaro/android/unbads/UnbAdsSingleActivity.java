package jp.co.daldaro.android.unbads;

import org.json.JSONArray;

/**
 * Single ads screen: the multi screen's views for one app, the first single app not installed.
 */
public class UnbAdsSingleActivity extends UnbAdsMultiActivity
{
	@Override
	JSONArray getApps()
	{
		JSONArray array = UnbAdsUtil.getJsonArray(UnbAds.obj().m_json, "single");
		JSONArray result = new JSONArray();
		for (int i = 0; i < array.length(); ++i) {
			if (!UnbAdsUtil.canOpenURL(array.optJSONObject(i).optString("scheme"))) {
				result.put(array.optJSONObject(i));
				break;
			}
		}
		return result;
	}
}

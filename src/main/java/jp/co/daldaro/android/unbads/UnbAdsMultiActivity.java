/*
 * Builds the house-ads screen in code: a vertical LinearLayout with one ImageView per entry that
 * getApps() returns, then an all-apps button and a Next button. The delegate is taken from the
 * UnbAds singleton in onCreate and is told Ads once the layout is set, All when the all-apps
 * button is tapped, and Next after the screen finishes. getApps() is the one point a subclass
 * changes; here it returns every entry of the "multi" array of the singleton's m_json.
 */
package jp.co.daldaro.android.unbads;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Multi ads screen: the icon of each app (a tap opens its store page), a button for all apps and
 * Next. The views are built in code.
 */
public class UnbAdsMultiActivity extends Activity
{
	/**
	 * Taken from the singleton when the screen is created; the start notice and both buttons
	 * report to it.
	 */
	UnbAds.Delegate m_delegate;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Must be set before any listener below can fire, since each one reads m_delegate.
		m_delegate = UnbAds.obj().detachDelegate();

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		JSONArray apps = getApps();
		for (int i = 0; i < apps.length(); ++i) {
			JSONObject app = apps.optJSONObject(i);
			final String scheme = app.optString("scheme");
			ImageView icon = new ImageView(this);
			// The icon file is looked up by the last path component of the icon URL, so it must
			// match the name the download stored; decodeFile gives null when the file is absent.
			icon.setImageBitmap(BitmapFactory.decodeFile(UnbAdsUtil.getPathForMaster(UnbAdsUtil.getLastPathComponent(app.optString("icon")))));
			icon.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + scheme)));
				}
			});
			layout.addView(icon);
		}
		Button all = new Button(this);
		all.setText("All apps");
		all.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				m_delegate.onStart(UnbAdsMultiActivity.this, UnbAds.DelegateType.All);
			}
		});
		layout.addView(all);
		Button next = new Button(this);
		next.setText("Next");
		next.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The screen finishes before Next is reported, so the delegate moves on with this
				// screen already leaving.
				finish();
				m_delegate.onStop(UnbAdsMultiActivity.this, UnbAds.DelegateWhich.Next);
			}
		});
		layout.addView(next);
		setContentView(layout);

		// Ads is reported only after setContentView, once the whole screen is built.
		m_delegate.onStart(this, UnbAds.DelegateType.Ads);
	}

	// 表示するアプリ: multiのすべて
	JSONArray getApps()
	{
		return UnbAdsUtil.getJsonArray(UnbAds.obj().m_json, "multi");
	}
}

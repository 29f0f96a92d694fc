/*
 * Acts as the Unity player activity and as the UnbAds delegate, forwarding ad and setting events
 * to the Unity object named GameObject through UnitySendMessage. onCreate starts UnbAds, begins
 * its download and registers the notification channel. Static helpers run finish and setting
 * requests on the UI thread for callers holding any Activity. Activity results go to the shared
 * IabHelper when one is assigned.
 */
package jp.co.daldaro.horseplugin;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import jp.co.daldaro.android.unbads.UnbAds;
import jp.co.daldaro.horse.R;

import util.IabHelper;

public class HorseUtil extends UnityPlayerActivity implements UnbAds.Delegate {

    /**
     * This is shared across instances and assigned outside this class; while it is null,
     * onActivityResult passes every result straight to the base class.
     */
    public static IabHelper mHelper = null;
    TextView t = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TRACE("onCrrate()");
        // UnbAds has to be started with the application context before obj() is used here or by
        // the static helpers below.
        UnbAds.start(getApplicationContext());
        UnbAds.obj().startDownload(getString(R.string.unb_ads_url));

        // プッシュ 通知チャンネルを登録
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Notification channels exist only from API 26. Creating a channel again with the same
            // ID does not add a second one, so repeating this on each onCreate leaves a single
            // channel.
            String channelId = getString(R.string.default_notification_channel_id);
            String channelName = getString(R.string.default_notification_channel_name);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT));
        }
    }

    @Override
    public void onBackPressed() {
        // バックキーでは終了しない
        moveTaskToBack(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    // 終了
    static void finish (final Activity ac) {
        // This is posted to the UI thread so callers on Unity's thread can use it. When ac is a
        // HorseUtil, the back-press override only sends the task to the background, so the game is
        // hidden rather than destroyed.
        ac.runOnUiThread(new Runnable(){
            @Override
            public void run() {
                ac.onBackPressed();
            }
        });
    }

    // 設定する
    public static void startSetting(final Activity ac, final int settingID) {
        ac.runOnUiThread(new Runnable(){
            @Override
            public void run() {
                // The cast requires ac to be a HorseUtil, or it throws ClassCastException on the
                // UI thread. That same instance receives the onStart and onStop delegate calls.
                UnbAds.obj().startSetting(settingID, (HorseUtil)ac, ac);
            }
        });
    }
    // 設定ID
    public static int getSettingID() {
        // Reads the ID last stored by UnbAds; onStop forwards this same field to Unity as the
        // NextScene argument.
        return UnbAds.obj().m_settingID;
    }

    public void TRACE(String msg) {
        if (m_debug) {
            Log.i("predictor", msg);
        }
    }

    public void ShowToastText(final String text) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast  toast = Toast.makeText(  HorseUtil.this, text, Toast.LENGTH_LONG );
                if( toast != null ) {
                    toast.show();
                }
            }
        });
    }

    boolean m_debug = true;
    ProgressDialog m_ProgressDialog = null;

    public void StartProgressBar() {
        TRACE("StartProgressBar");

        // Unity's current activity, not this instance, owns the dialog and supplies the UI thread.
        // The dialog is still stored in this instance's field so that StopProgressBar can find it.
        Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TRACE("StartProgressBar run()");

                m_ProgressDialog = new ProgressDialog(activity);
                m_ProgressDialog.setMessage("connecting...");//ダイアログメッセージ
                m_ProgressDialog.setCancelable(false);//キャンセルできるか
                m_ProgressDialog.show();
            }
        });
    }

    public void StopProgressBar() {
        TRACE("StopProgressBar");

        Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TRACE("StopProgressBar run()");

                // The field is null before any StartProgressBar has run, and it stays set after
                // dismissal, so a repeated stop finds a hidden dialog and does nothing.
                if(m_ProgressDialog != null){
                    if(m_ProgressDialog.isShowing()){
                        m_ProgressDialog.dismiss();
                    }
                }
            }
        });
    }

    @Override
    public void onStart(Activity activity, UnbAds.DelegateType type) {
        switch (type) {
            case Ads:
                // Ads asks Unity to show an interstitial with an empty argument, and All opens the
                // app URL resource in whatever app handles ACTION_VIEW.
                UnityPlayer.UnitySendMessage("GameObject", "InterShow", "");
                break;
            case All: {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.unb_app_url)));
                activity.startActivity(intent);
                break;
            }
            default:
                break;
        }
    }

    public void onStop(Activity activity, UnbAds.DelegateWhich which){
        switch (which) {
            case Next:
                // 次へ
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The ID is turned into a string for UnitySendMessage; for example, an
                        // m_settingID of 3 sends "3".
                        UnityPlayer.UnitySendMessage("GameObject", "NextScene", "" + UnbAds.obj().m_settingID);
                    }
                });
                break;
            default:
                break;
        }
    }

    private Activity getActivity() {
        return this;
    }

    @Override
    protected void onActivityResult(int requestCode, int responseCode, Intent intent) {
        TRACE("onActivityResult(" + requestCode + "," + responseCode + "," + intent + "," + mHelper);


        // Pass on the activity result to the helper for handling
        if (mHelper == null) {
            super.onActivityResult(requestCode, responseCode, intent);
        }
        else {
            // handleActivityResult returns false for results it does not own, and those fall
            // through to the base class as in the null-helper case.
            if (!mHelper.handleActivityResult(requestCode, responseCode, intent)) {
                // not handled, so handle it ourselves (here's where you'd
                // perform any handling of activity results not related to in-app
                // billing...
                super.onActivityResult(requestCode, responseCode, intent);
            } else {
                TRACE("onActivityResult handled by IABUtil.");
            }
        }
    }

}

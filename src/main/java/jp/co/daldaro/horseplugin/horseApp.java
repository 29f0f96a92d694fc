/*
 * Reports a completed in-app purchase to the purchase server. sendPurchasesInfo copies the
 * purchase fields into JSON and posts them with a WebAPITesouTask, whose callback receives the
 * reply. The task is kept in m_task so cancel can abort the request in flight, and the app version
 * is read once at construction.
 */
package jp.co.daldaro.horseplugin;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import org.json.JSONObject;

import util.Purchase;

public class horseApp {

    public Activity m_ac = null;
    public String m_app_version;

    public int m_status_code;
    public String m_response_data;

    public WebAPITesouTask m_task = null;

    // サーバ
    static final String host = "api.purchase-server.example";
    // The system property horse.api_server points it elsewhere, such as the local server replacement.
    static final String api_server = System.getProperty("horse.api_server", "https://" + host + "/purchases/android/horse/");

    // 送信
    static final String send_purchases = api_server + "purchases/";

    public horseApp(Activity ac) {
        m_ac = ac;
        m_status_code = -1;
        m_response_data = null;
        m_task = null;

        m_app_version = getVersionName(m_ac);
    }

    // 中断
    public void cancel() {
        if (m_task != null) {
            // Only the most recently started task is kept, so earlier ones cannot be cancelled
            // here; the cancelled task's callback receives null with RESULT_CANCEL.
            m_task.cancel(true);
        }
    }

    //アプリバージョン取得
    private String getVersionName(Context context){
        PackageManager packageManager = context.getPackageManager();
        // versionの取得
        String version = "";
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            // The version falls back to an empty string when the package lookup fails.
            version = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    //購入時送信
    public void sendPurchasesInfo(Purchase purchase, WebAPITesouTask.Callback cb) {
        // Call this on the UI thread, since it starts an AsyncTask. No Activity is passed, so no
        // dialog appears, and each call builds a new task because an AsyncTask runs only once.
        JSONObject params = new JSONObject();
        // If a put throws, the object stops filling, but the request is still sent with the fields
        // added so far.
        try {
            params.put("orderId", purchase.getOrderId());
            params.put("purchaseToken", purchase.getToken());
            params.put("sku", purchase.getSku());
            params.put("itemType", purchase.getItemType());
            params.put("packageName", purchase.getPackageName());
            params.put("developerPayload", purchase.getDeveloperPayload());
            params.put("purchaseTime", purchase.getPurchaseTime());
            params.put("purchaseState", purchase.getPurchaseState());
            params.put("autoRenewing", purchase.isAutoRenewing());
            params.put("signature", purchase.getSignature());
            params.put("originalJson", purchase.getOriginalJson());
        }
        catch (Exception ex)  {

        }
        // タスク 作成
        m_task = new WebAPITesouTask(WebAPITesouTask.SEND_TYPE_POST, send_purchases, cb);
        // 非同期処理開始
        m_task.execute(params.toString());
    }
}

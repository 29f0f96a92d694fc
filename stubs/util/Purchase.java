// Part of the Play billing stand-in (see IabHelper): a purchase, read from its JSON as billing
// gives it. The stand-in itself never makes one.
package util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses the purchase JSON once, then reads each field on demand; a missing key gives an empty
 * string, zero or false.
 */
public class Purchase {
    String mItemType;
    String mOriginalJson;
    String mSignature;
    JSONObject mJson;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        mItemType = itemType;
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
        mJson = new JSONObject(jsonPurchaseInfo);
    }

    public String getItemType() { return mItemType; }
    public String getOrderId() { return mJson.optString("orderId"); }
    public String getPackageName() { return mJson.optString("packageName"); }
    public String getSku() { return mJson.optString("productId"); }
    public long getPurchaseTime() { return mJson.optLong("purchaseTime"); }
    public int getPurchaseState() { return mJson.optInt("purchaseState"); }
    public String getDeveloperPayload() { return mJson.optString("developerPayload"); }
    public String getToken() { return mJson.optString("purchaseToken"); }
    public boolean isAutoRenewing() { return mJson.optBoolean("autoRenewing"); }
    public String getSignature() { return mSignature; }
    public String getOriginalJson() { return mOriginalJson; }
}

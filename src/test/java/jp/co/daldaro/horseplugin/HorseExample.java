package jp.co.daldaro.horseplugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import com.google.android.gms.common.ConnectionResult;

import java.io.File;
import java.time.Duration;

import jp.co.daldaro.android.unbads.UnbAdsMultiActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/**
 * The app's start, run on purpose (see the README) with the local server replacement running:
 * Android's part is played by Robolectric on a device with Play services, the game's part by the
 * calls that its C# scripts make. What Unity receives is printed as "I/Unity: ...".
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGoogleApiAvailability.class)
public class HorseExample {
    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        ShadowGoogleApiAvailability.code = ConnectionResult.SUCCESS;
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Horse splash = Robolectric.buildActivity(Horse.class, launcher).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        HorseUtil host = Robolectric.buildActivity(HorseUtil.class, shadowOf(splash).getNextStartedActivity()).setup().get();
        TestSupport.until(() -> new File(host.getFilesDir(), "unb-ads/cache/master.json").exists());
        System.out.println("house ads downloaded");

        HorseUtil.startSetting(host, 1);
        shadowOf(Looper.getMainLooper()).idle();
        Activity ads = Robolectric.buildActivity(UnbAdsMultiActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        ViewGroup layout = (ViewGroup) ((ViewGroup) ads.findViewById(android.R.id.content)).getChildAt(0);
        layout.getChildAt(layout.getChildCount() - 1).performClick();

        HorsePurchase purchase = new HorsePurchase("GameObject");
        purchase.requestPurchaseCheck();
        purchase.requestBuy();
        shadowOf(Looper.getMainLooper()).idle();
    }
}

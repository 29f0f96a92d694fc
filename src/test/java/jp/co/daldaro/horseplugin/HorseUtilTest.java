/*
 * Robolectric tests of HorseUtil, the Unity host activity: creating it makes it
 * UnityPlayer.currentActivity, starts the UnbAds singleton and creates the notification channel
 * "default". Its finish moves the task to the back without finishing the activity, and toasts and
 * the plugin's progress dialog appear once posted work runs.
 */
package jp.co.daldaro.horseplugin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.os.Looper;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

import jp.co.daldaro.android.unbads.UnbAds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HorseUtilTest {
    static HorseUtil start() {
        return Robolectric.buildActivity(HorseUtil.class).setup().get();
    }

    @Test
    public void onCreateStartsTheHouseAdsAndTheNotificationChannel() {
        HorseUtil host = start();
        assertSame(host, UnityPlayer.currentActivity);
        assertNotNull(UnbAds.obj());
        NotificationManager manager = host.getSystemService(NotificationManager.class);
        assertEquals("Notifications", manager.getNotificationChannel("default").getName());
    }

    @Test
    public void backAndFinishMoveTheTaskToBack() {
        HorseUtil host = start();
        // finish works through posted work, so the looper is idled before the checks, and the
        // activity must stay alive.
        HorseUtil.finish(host);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(host).isTaskMovedToBack());
        assertFalse(host.isFinishing());
    }

    @Test
    public void toastAndProgressBar() {
        HorseUtil host = start();
        host.ShowToastText("hello");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());

        HorsePurchase plugin = new HorsePurchase("GameObject");
        // Start and Stop take effect only once the main looper runs, hence each idle before the
        // checks.
        plugin.StartProgressBar();
        shadowOf(Looper.getMainLooper()).idle();
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("connecting...", shadowOf(dialog).getMessage());
        plugin.StopProgressBar();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }
}

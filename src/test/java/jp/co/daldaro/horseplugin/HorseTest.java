/*
 * Robolectric tests of the Horse splash activity, with ShadowGoogleApiAvailability answering the
 * Play services check with the code each test picks. On SUCCESS the splash opens HorseUtil after a
 * delay and finishes; on a missing or outdated Play services a dialog shows; another code finishes
 * it at once. Time moves only when idleFor advances the paused main looper.
 */
package jp.co.daldaro.horseplugin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGoogleApiAvailability.class)
public class HorseTest {
    static Horse start(int code) {
        // The static code must be set before setup, since the check runs while the activity is
        // created.
        ShadowGoogleApiAvailability.code = code;
        return Robolectric.buildActivity(Horse.class).setup().get();
    }

    static void assertOpensHorseUtil(Horse horse) {
        // Nothing has started at 500 ms and HorseUtil has by 3.5 s, which bounds the delay between
        // those two times.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNull(shadowOf(horse).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        Intent next = shadowOf(horse).getNextStartedActivity();
        assertEquals(HorseUtil.class.getName(), next.getComponent().getClassName());
        assertTrue(horse.isFinishing());
    }

    @Test
    public void withPlayServicesTheLogoFadesThenHorseUtilOpens() {
        assertOpensHorseUtil(start(ConnectionResult.SUCCESS));
    }

    @Test
    public void missingPlayServicesShowTheDialog() {
        Horse horse = start(ConnectionResult.SERVICE_MISSING);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(horse.isFinishing());
        // Cancelling the dialog finishes the splash.
        dialog.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(horse.isFinishing());

        horse = start(ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED);
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(horse).receiveResult(shadowOf(horse).getNextStartedActivity(), Activity.RESULT_OK, null);
        assertOpensHorseUtil(horse);
    }

    @Test
    public void otherAnswersFinish() {
        // SERVICE_INVALID already finishes during setup.
        assertTrue(start(ConnectionResult.SERVICE_INVALID).isFinishing());
    }

    @Test
    public void showToastTextShowsALongToast() {
        // ShowToastText still works on a splash that has finished.
        start(ConnectionResult.SERVICE_INVALID).ShowToastText("hello");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
    }
}

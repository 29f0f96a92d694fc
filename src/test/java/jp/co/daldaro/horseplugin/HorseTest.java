package jp.co.daldaro.horseplugin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGoogleApiAvailability.class)
public class HorseTest {
    @Test
    public void splashFadesThenOpensHorseUtil() {
        ShadowGoogleApiAvailability.code = ConnectionResult.SUCCESS;
        Horse horse = Robolectric.buildActivity(Horse.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        Intent next = shadowOf(horse).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(HorseUtil.class.getName(), next.getComponent().getClassName());
        assertTrue(horse.isFinishing());
    }
}

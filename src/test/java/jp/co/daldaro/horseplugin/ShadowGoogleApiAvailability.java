package jp.co.daldaro.horseplugin;

import android.content.Context;

import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Answers the Play services check with the code that a test sets. */
@Implements(GoogleApiAvailability.class)
public class ShadowGoogleApiAvailability {
    public static int code;

    @Implementation
    public int isGooglePlayServicesAvailable(Context context) {
        return code;
    }
}

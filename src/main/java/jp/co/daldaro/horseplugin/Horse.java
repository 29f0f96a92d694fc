/*
 * Shows a splash screen that checks Google Play services on each resume, fades the logo in, holds
 * it, fades it out and then opens HorseUtil. If services are missing, outdated or disabled, the
 * library's error dialog is shown with request code 1000: a RESULT_OK for that code restarts the
 * fade-in, and cancelling the dialog finishes the activity. The shared handler and startRunnable
 * join the end of the fade-in to the fade-out, and onDestroy removes any pending run.
 */
package jp.co.daldaro.horseplugin;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import jp.co.daldaro.horse.R;

public class Horse extends Activity implements DialogInterface.OnCancelListener {
private final Handler handler = new Handler();
private Runnable startRunnable = new Runnable() {
	public void run() {
		startFadeOut();
	}
};
private ImageView logoImage;
@Override
public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.main);
	logoImage = findViewById(R.id.main_logo);
}
@Override
public void onResume() {
	super.onResume();
	int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
	switch (code) {
	case ConnectionResult.SUCCESS:
		// 成功した場合はフェードインから次のActivityへ
		startFadeIn();
		break;
	case ConnectionResult.SERVICE_MISSING:
	case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
	case ConnectionResult.SERVICE_DISABLED:
		// Request code 1000 must match the case in onActivityResult, and passing this activity as
		// the cancel listener sends a dismissed dialog to onCancel.
		GoogleApiAvailability.getInstance().showErrorDialogFragment(
			this, code, 1000, Horse.this);
		break;
	default:
		// その他エラーの場合は終了
		finish();
	}
}
@Override
public void onDestroy() {
	handler.removeCallbacks(startRunnable);
	super.onDestroy();
}
void startFadeIn() {
	AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
	animation.setDuration(1000);
	animation.setAnimationListener(new Animation.AnimationListener() {
		public void onAnimationStart(Animation animation) {
		}
		public void onAnimationRepeat(Animation animation) {
		}
		public void onAnimationEnd(Animation animation) {
			// Keeps the logo fully visible for 1000 ms before the fade-out, posted through handler
			// so onDestroy can cancel it.
			handler.postDelayed(startRunnable, 1000);
		}
	});

	logoImage.startAnimation(animation);
}

void startFadeOut() {
	AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
	animation.setDuration(1000);
	animation.setAnimationListener(new Animation.AnimationListener() {
		public void onAnimationStart(Animation animation) {
		}
		public void onAnimationRepeat(Animation animation) {
		}
		public void onAnimationEnd(Animation animation) {
			// Without fillAfter the view returns to full opacity when the animation ends, so
			// hiding it avoids a flash before the switch.
			logoImage.setVisibility(View.INVISIBLE);
			startNextActivity();
		}
	});

	logoImage.startAnimation(animation);
}
void startNextActivity() {
	Intent intent = new Intent(this, HorseUtil.class);
	startActivity(intent);
	// Finishing removes the splash from the back stack, so Back does not return to it.
	this.finish();
}
@Override
public void onStart() {
	super.onStart();
}
@Override
protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	switch (requestCode) {
		case 1000:	// GoogleAPI availability
			if (resultCode == Activity.RESULT_OK) {
				startFadeIn();
			}
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
	}
}

/**
 * Shows the given text as a long toast on the UI thread.
 * @param text text to show
 */
public void ShowToastText(final String text) {
	// Toast must be created on the UI thread, so this can be called from any thread.
	this.runOnUiThread(new Runnable(){
		public void run(){
			Toast toast = Toast.makeText(Horse.this,text,Toast.LENGTH_LONG);
			if ( toast != null ) {
				toast.show();
			}
		}
	});
}
@Override
public void onCancel(DialogInterface dialog) {
	finish();
}
}

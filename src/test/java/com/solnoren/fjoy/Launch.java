/*
 * Boots the app the way a launcher would and, instead of asserting, leaves a picture and a text
 * dump to inspect. start registers MyService for binding, asks the package manager for the launch
 * intent, and builds and sets up that activity. It then lets queued work run, draws the decor view
 * into a bitmap and prints every shown text, including a dialog's if one is up.
 */
package com.solnoren.fjoy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

/**
 * Starts the app (mvn test -Dtest=Launch): the manifest's launcher activity with MyService
 * running, writes the main screen's picture to target/main.png and prints the screen's texts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "land")
public class Launch {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The service must be registered before setup, which runs onCreate and onStart, so that a
		// screen's bindService finds it.
		Client.runService();
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The activity class comes from the manifest's launcher entry, so a new start screen needs
		// no change here.
		Class<? extends Activity> main = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(main, launcher).setup().get();
		Client.idle();
		View decor = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's size after setup, in landscape because of the Config
		// qualifier.
		Bitmap picture = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(picture));
		try (FileOutputStream out = new FileOutputStream("target/main.png")) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen " + main.getSimpleName() + ", picture in target/main.png");
		printTexts(decor);
		if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing())
			printTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
	}

	private static void printTexts(View view) {
		// The walk is depth-first and prints only shown views with nonempty text.
		if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0)
			System.out.println("  " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i));
	}
}

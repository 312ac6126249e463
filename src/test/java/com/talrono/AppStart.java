package com.talrono;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app as a device would: the manifest's launcher activity, then every activity it
 * starts, printing each screen's texts and saving a picture of it under target/screens/; then a
 * push message arrives and its notification is printed.
 * Run by the README's start command; not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	private int mShot = 0;

	@Test
	public void start() throws Exception {
		// Fresh singletons, the app's sounds and a three-contact address book must be in place
		// before the launcher starts.
		Host.newProcess();
		Host.sounds();
		Host.addressBook("Anna", "+7 916 123-45-67", "Boris", "8 (916) 765-43-21", "Vera", "+44 20 7946 0018");
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0);
		// The manifest's first launcher activity is taken as the entry point.
		Intent intent = launcher.setClassName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name);
		// One wall-clock budget, 15 s by default, shared by every activity in the chain, not given
		// per screen.
		long seconds = Long.parseLong(System.getProperty("start.seconds", "15"));
		long end = System.currentTimeMillis() + seconds * 1000;
		Dialog shownDialog = null;
		while (intent != null) {
			// Each screen is built from the intent the previous one started, until one starts
			// nothing within the budget.
			Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
			intent = null;
			screen(activity.getWindow().getDecorView(), cls.getSimpleName());
			while (intent == null && System.currentTimeMillis() < end) {
				shadowOf(activity.getMainLooper()).idle();
				Dialog dialog = ShadowDialog.getLatestDialog();
				// A dialog is printed once, when it is first seen showing.
				if (dialog != null && dialog != shownDialog && dialog.isShowing()) {
					shownDialog = dialog;
					screen(dialog.getWindow().getDecorView(), cls.getSimpleName() + " dialog");
				}
				Intent next = shadowOf(activity).getNextStartedActivity();
				// Only explicit intents are followed; intents without a component, such as
				// external ones, are ignored.
				if (next != null && next.getComponent() != null) {
					intent = next;
				}
				Thread.sleep(100);
			}
			// Printed again at the end, to show the screen as it stood when it was left.
			screen(activity.getWindow().getDecorView(), cls.getSimpleName());
		}
		Host.push("type", "chat", "body", "Hello", "originator", "tln0000000000000000000000000000000000000002@talk.c2c.iqubecloud.com");
		Notification shown = shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
		System.out.println("=== notification: [" + shown.extras.getCharSequence(Notification.EXTRA_TITLE) + "] ["
				+ shown.extras.getCharSequence(Notification.EXTRA_TEXT) + "]");
	}

	private void screen(View root, String name) throws Exception {
		StringBuilder texts = new StringBuilder();
		collect(root, texts);
		System.out.println("=== " + name + ":" + texts);
		// A view not yet laid out has no size; only its texts are printed.
		if (root.getWidth() > 0 && root.getHeight() > 0) {
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			File dir = new File("target/screens");
			dir.mkdirs();
			// Numbered files keep the order of the screens, e.g. "01-TalroNo.png"; spaces become
			// dashes.
			File file = new File(dir, String.format("%02d-%s.png", ++mShot, name.replace(' ', '-')));
			try (FileOutputStream out = new FileOutputStream(file)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("    picture: " + file);
		}
	}

	private static void collect(View view, StringBuilder texts) {
		// A hidden view is skipped along with all its children.
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.append(" [").append(((TextView) view).getText()).append(']');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}

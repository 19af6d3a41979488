package com.brabevia.kmprinter;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start command: launches MainActivity as Android's launcher does, grants storage at the prompt,
 * answers the first-start language dialog (-Dlanguage=english|chinese) and saves each screen as a PNG.
 * Run: mvn -q test -Dtest=Start -Dlanguage=english
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		Intent launcher = launcherIntent();
		Activity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
		grantStorage(main);
		ShadowLooper.idleMainLooper();
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			save(dialog.getWindow().getDecorView(), "start-language-dialog.png");
			boolean chinese = "chinese".equals(System.getProperty("language", "english"));
			dialog.findViewById(chinese ? R.id.language_chinese : R.id.language_english).performClick();
			dialog.findViewById(R.id.ok).performClick();
			Intent restart = shadowOf(main).getNextStartedActivity();
			main = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
			grantStorage(main);
			ShadowLooper.idleMainLooper();
		}
		save(main.getWindow().getDecorView(), "start-main.png");
	}

	static Intent launcherIntent() {
		return RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
	}

	/** Grants the storage permission the way a user does at the prompt MainActivity shows. */
	static void grantStorage(Activity activity) {
		String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		if (shadowOf(activity).getLastRequestedPermission() != null) {
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
			activity.onRequestPermissionsResult(1, new String[] { permission },
					new int[] { PackageManager.PERMISSION_GRANTED });
		}
	}

	static void save(View view, String name) throws Exception {
		Bitmap bmp = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bmp));
		File file = new File("target/screenshots", name);
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screenshot: " + file.getAbsolutePath());
	}
}

/*
 * Stand-in for the device: starts the app under Robolectric against the stand-in
 * APK server (ApkServer over stubs/apk), shows its rows, taps one and prints what
 * the user would see. Run: mvn -q test -Dtest=Launch -Dgame=N (N is the row, from 1).
 */
package com.norteno.mus;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Launch {

	@Test
	public void run() throws Exception {
		ApkServer server = new ApkServer(new File("stubs/apk"));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ActivityController<AppListActivity> controller = Robolectric.buildActivity(AppListActivity.class).setup();
		AppListActivity activity = controller.get();
		ListView list = activity.getListView();
		System.out.println(activity.getTitle());
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			System.out.println((i + 1) + ". " + text(row, R.id.item_name) + " | " + text(row, R.id.item_size)
					+ " | " + text(row, R.id.item_dec));
		}
		int game = Integer.parseInt(System.getProperty("game", "1"));
		System.out.println("tap " + game);
		list.performItemClick(null, game - 1, game - 1);
		// the download ends with an error toast, or with "Download complete" and the installer started
		for (int i = 0; i < 1000 && (ShadowToast.getTextOfLatestToast() == null
				|| "Download complete".equals(ShadowToast.getTextOfLatestToast())
				&& shadowOf(activity).peekNextStartedActivity() == null); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		System.out.println("title: " + activity.getTitle());
		Intent intent = shadowOf(activity).getNextStartedActivity();
		System.out.println("started: " + intent);
		if (intent != null) {
			controller.pause().resume();
			System.out.println("after resume, " + intent.getData().getPath() + " exists: " + new File(intent.getData().getPath()).exists());
		}
		server.stop();
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}

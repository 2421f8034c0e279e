/*
 * Tests the game list of AppListActivity under Robolectric, with downloads answered by a local
 * ApkServer that serves a 3000-byte puzzle.apk from a temporary folder. Each test gets a fresh
 * folder, server, mounted storage and activity, and tearDown stops the server. The tap helper
 * clicks a row and pumps the main looper until a toast appears and, when an install is expected,
 * until an activity has been started.
 */
package com.norteno.mus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppListActivityTest {

	/**
	 * ApkServer maps a host's first label to a subfolder of this root, so the mus-puzzle folder
	 * answers for hosts beginning with mus-puzzle.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private ApkServer server;
	/**
	 * Each byte is filled with its index cast to byte, so the values wrap (index 300 gives 44),
	 * and the download can be compared byte for byte.
	 */
	private byte[] apk = new byte[3000];
	private ActivityController<AppListActivity> controller;

	@Before
	public void setUp() throws Exception {
		for (int i = 0; i < apk.length; i++) {
			apk[i] = (byte) i;
		}
		// the first game, Puzzle, is on the server; the others are not
		Files.write(folder.newFolder("mus-puzzle").toPath().resolve("puzzle.apk"), apk);
		// The server is built before the activity, so the HTTPS proxy properties and default
		// socket factory it installs are already in place when a row is tapped.
		server = new ApkServer(folder.getRoot());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		controller = Robolectric.buildActivity(AppListActivity.class).setup();
	}

	@After
	public void tearDown() throws Exception {
		// This clears the proxy properties and restores the previous socket factory, so the next
		// test's server starts from a clean JVM state.
		server.stop();
	}

	@Test
	public void listShowsTheTenGames() {
		Resources res = controller.get().getResources();
		String[] names = res.getStringArray(R.array.app_item_name);
		String[] sizes = res.getStringArray(R.array.app_item_size);
		String[] decs = res.getStringArray(R.array.app_item_dec);
		ListView list = controller.get().getListView();
		ListAdapter adapter = list.getAdapter();
		assertEquals(10, adapter.getCount());
		for (int i = 0; i < 10; i++) {
			// Passing a null convertView makes the adapter build a fresh row for each position.
			View row = adapter.getView(i, null, list);
			assertEquals(names[i], text(row, R.id.item_name));
			assertEquals(sizes[i], text(row, R.id.item_size));
			assertEquals(decs[i], text(row, R.id.item_dec));
			assertNotNull(((ImageView) row.findViewById(R.id.item_icon)).getDrawable());
			// Odd rows, such as index 1, expect item_cany_btn_a, and even rows, such as index 0,
			// expect item_green_btn_b.
			int background = i % 2 == 1 ? R.drawable.item_cany_btn_a : R.drawable.item_green_btn_b;
			assertEquals(background, shadowOf(row.findViewById(R.id.item_layout).getBackground()).getCreatedFromResId());
		}
	}

	@Test
	public void tapDownloadsAndInstallsTheApkAndResumeDeletesIt() throws Exception {
		tap(0, true);
		File file = new File(Environment.getExternalStorageDirectory(), "holdgoodapk/hold.apk");
		assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
		assertEquals("Download complete", ShadowToast.getTextOfLatestToast());
		assertEquals("HOT GAMES", controller.get().getTitle().toString());
		Intent intent = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.fromFile(file), intent.getData());
		assertEquals("application/vnd.android.package-archive", intent.getType());
		// Only the NEW_TASK bit is checked, so other flags on the intent do not fail the test.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);

		// The downloaded file is expected to be deleted once the activity passes through pause and
		// resume.
		controller.pause().resume();
		assertFalse(file.exists());
	}

	@Test
	public void missingApkAndMissingStorageAreReported() throws Exception {
		// Row 1 has no folder on the server, so the server answers 404.
		tap(1, false);
		assertEquals("sorry,APK not exist!", ShadowToast.getTextOfLatestToast());

		// The toast is reset because tap stops waiting as soon as any toast exists, so a leftover
		// toast would end the wait at once.
		ShadowToast.reset();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		tap(0, false);
		assertEquals("no SDcard support", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void fullStorageIsReportedAndTheNextTapDownloads() throws Exception {
		File file = new File(Environment.getExternalStorageDirectory(), "holdgoodapk/hold.apk");
		file.getParentFile().mkdirs();
		// Writes to /dev/full fail with a no-space error, so the download's write fails; this
		// needs a system that has /dev/full and allows symbolic links.
		Files.createSymbolicLink(file.toPath(), new File("/dev/full").toPath());
		tap(0, false);
		assertEquals("download failed", ShadowToast.getTextOfLatestToast());
		View bar = controller.get().getWindow().getDecorView().findViewById(
				Resources.getSystem().getIdentifier("progress_horizontal", "id", "android"));
		assertEquals(View.GONE, bar.getVisibility());

		// Deleting the file removes only the link, so the retry writes a real file.
		file.delete();
		ShadowToast.reset();
		tap(0, true);
		assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	// The download runs on its own thread and reports through the main looper
	private void tap(int position, boolean installs) throws InterruptedException {
		// The clicked view is null, and the position is also passed as the row id.
		controller.get().getListView().performItemClick(null, position, position);
		// The && binds before the ||, so the loop waits for a toast, and also for a started
		// activity when installs is true. It gives up after 1000 rounds of 10 ms, about ten
		// seconds.
		for (int i = 0; i < 1000 && (ShadowToast.getTextOfLatestToast() == null
				|| installs && shadowOf(controller.get()).peekNextStartedActivity() == null); i++) {
			// Runs the messages the download thread has posted to the main thread.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}
}

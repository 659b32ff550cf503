/*
 * Robolectric tests that browse the tree served by a local BackupServer and download from it,
 * starting from a saved server for alice. The tests step from clients to backups to folders,
 * handle a password that was not saved, a forgotten session and a failed login, and download
 * top.txt. Some tests hold the FileList screen's lifecycle controller so they can close the screen
 * while a download is still running, and then check whether the file is opened directly or through
 * a notification.
 */
package org.welvanex.fileaccess;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.welvanex.fileaccess.AppDriver.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPendingIntent;
import org.welvanex.api.WelvaNexApi;
import org.welvanex.api.WelvaNexApi.LoginResult;
import org.welvanex.fileaccess.FileList.FileListFragment;
import org.welvanex.standin.BackupServer;

/** Browsing backups and downloading files from the stand-in backup server. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private BackupServer standIn;

	/**
	 * The server is saved with its password; to drop the password, the row is read back and
	 * written again under the same id with has_password false.
	 */
	private void startStandIn(boolean withBob, boolean savePassword) throws Exception {
		standIn = new BackupServer(tree(folder.getRoot(), withBob));
		standIn.users.put("alice", "secret");
		saveServer(standIn.start(0));
		if (!savePassword) {
			ServerInfo serverInfo = servers().get(0);
			serverInfo.has_password = false;
			new ServerDb(RuntimeEnvironment.getApplication()).addServer(serverInfo, serverInfo.id);
		}
	}

	@After
	public void stopStandIn() {
		standIn.stop();
	}

	@Test
	public void browsesClientsBackupsAndFolders() throws Exception {
		startStandIn(true, true);
		// Browsing must still work with the server's postOnly switch turned on.
		standIn.postOnly = true;
		FileListFragment clients = openServer();
		// Two clients on the server, so the first screen lists clients rather than backups.
		assertEquals(Arrays.asList("alice", "bob"), names(clients));

		tap(clients, "alice");
		FileListFragment backups = listing(next());
		// ".." comes first, followed by alice's two backups b1 and b2, making three entries.
		assertEquals("..", names(backups).get(0));
		assertEquals(3, names(backups).size());

		// Index 1 is the first backup after the ".." entry.
		tap(backups, backups.getCurrentFiles().get(1).name);
		FileListFragment files = listing(next());
		assertEquals(Arrays.asList("..", "docs", "top.txt"), names(files));
		ListView list = (ListView) files.getView().findViewById(R.id.file_list_view);
		shadowOf(list).populateItems();
		String info = ((TextView) list.getChildAt(2).findViewById(R.id.file_info)).getText().toString();
		// The file at index 2 is top.txt, whose eight bytes show as "8.0 bytes".
		assertTrue(info, info.startsWith("8.0 bytes  Modified: "));

		tap(files, "docs");
		FileListFragment docs = listing(next());
		assertEquals(Arrays.asList("..", "readme.txt"), names(docs));
		// Tapping ".." finishes the current screen instead of starting a new one.
		tap(docs, "..");
		assertTrue(docs.getActivity().isFinishing());
	}

	@Test
	public void singleClientListsItsBackupsAndThenTheirFiles() throws Exception {
		// With alice as the only client, opening the server goes straight to her backups.
		startStandIn(false, true);
		FileListFragment backups = openServer();
		assertEquals(3, names(backups).size());
		tap(backups, backups.getCurrentFiles().get(1).name);
		assertEquals(Arrays.asList("..", "docs", "top.txt"), names(listing(next())));
	}

	@Test
	public void asksForPasswordThatWasNotSaved() throws Exception {
		startStandIn(false, false);
		Activity fileList = tapServer();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// With has_password false the password dialog is already showing when the tap returns.
		assertEquals("Please enter password for username \"alice\"", dialogMessage());
		((EditText) shadowOf(dialog).getView()).setText("secret");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(3, names(listing(fileList)).size());
	}

	@Test
	public void forgottenSessionLogsInAgain() throws Exception {
		startStandIn(true, true);
		FileListFragment clients = openServer();
		// The server forgets sessions, so the next request fails; the screen started by the tap
		// finishes, and a later screen lists the backups after logging in again.
		standIn.forgetSessions();
		tap(clients, "alice");
		Activity expired = next();
		waitUntil(expired::isFinishing);
		assertEquals(3, names(listing(next())).size());
	}

	@Test
	public void failedLoginAlertsAndClosesList() throws Exception {
		startStandIn(false, true);
		// The saved password no longer matches, so the login fails.
		standIn.users.put("alice", "changed");
		Activity fileList = tapServer();
		waitUntil(() -> "Error during login. Could not login to server.".equals(dialogMessage()));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Running the main looper lets the OK click take effect, and that click closes the list.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(fileList.isFinishing());
	}

	/** Opens backup b1 of the only client; the test drives the screen's lifecycle. */
	private ActivityController<FileList> backupB1() throws Exception {
		FileListFragment backups = openServer();
		tap(backups, backups.getCurrentFiles().get(1).name);
		// The FileList is built from the queued intent, so the test keeps the controller and can
		// drive pause, stop and destroy itself.
		return Robolectric.buildActivity(FileList.class,
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
	}

	@Test
	public void downloadsAndOpensFile() throws Exception {
		startStandIn(false, true);
		tap(listing(backupB1().get()), "top.txt");
		// peek leaves the intent queued, so the following call can still take it.
		waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// The app saves the download as welvanex/top.txt under external storage, and the view
		// intent points at that file.
		File downloaded = new File(Environment.getExternalStorageDirectory(), "welvanex/top.txt");
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.fromFile(downloaded), view.getData());
		assertArrayEquals(Files.readAllBytes(new File(folder.getRoot(), "alice/b1/top.txt").toPath()),
				Files.readAllBytes(downloaded.toPath()));
	}

	/**
	 * Taps top.txt in backup b1 and closes that screen while the download waits to write the
	 * file, which is a pipe here; then waits the given time and reads the file from the pipe.
	 */
	private void downloadAfterLeaving(long waitMillis) throws Exception {
		ActivityController<FileList> screen = backupB1();
		File pipe = new File(Environment.getExternalStorageDirectory(), "welvanex/top.txt");
		pipe.getParentFile().mkdirs();
		// Needs the mkfifo command; the download's write to the pipe blocks until a reader opens
		// it, so the download cannot finish before the read below.
		assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
		tap(listing(screen.get()), "top.txt");
		// The screen is destroyed while the download is still blocked on the pipe.
		screen.pause().stop().destroy();
		Thread.sleep(waitMillis);
		// Opening the pipe for reading releases the writer, and the read returns once the app
		// closes the file.
		assertEquals("top file", new String(Files.readAllBytes(pipe.toPath())));
	}

	@Test
	public void quickDownloadOpensFileAfterScreenClosed() throws Exception {
		startStandIn(false, true);
		// With no pause the app still opens the file by starting a view activity, although its
		// screen is gone.
		downloadAfterLeaving(0);
		waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		assertEquals(Intent.ACTION_VIEW, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
	}

	@Test
	public void slowDownloadPutsOpenIntentOnNotificationAfterScreenClosed() throws Exception {
		startStandIn(false, true);
		// With a pause of just over ten seconds, the finished download is offered through a
		// notification instead.
		downloadAfterLeaving(10100);
		waitUntil(() -> notification("Downloading top.txt finished.") != null
				&& notification("Downloading top.txt finished.").contentIntent != null);
		ShadowPendingIntent open = shadowOf(notification("Downloading top.txt finished.").contentIntent);
		assertEquals(Intent.ACTION_VIEW, open.getSavedIntent().getAction());
		// The saved context is what lets the pending intent be started on a device.
		assertNotNull("a device needs a context to make the intent", open.getSavedContext());
	}

	@Test
	public void expiredSessionAfterScreenClosedLogsInAgain() throws Exception {
		startStandIn(false, true);
		ActivityController<FileList> screen = backupB1();
		FileListFragment files = listing(screen.get());
		// The session is dropped while the screen is open, so the download tapped next hits an
		// expired session after the screen has been destroyed.
		standIn.forgetSessions();
		tap(files, "top.txt");
		screen.pause().stop().destroy();
		waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		// Logging in again leads to a new listing screen for b1.
		assertEquals(Arrays.asList("..", "docs", "top.txt"), names(listing(next())));
	}

	@Test
	public void probeAfterPostLoginSendsSession() throws Exception {
		startStandIn(false, true);
		standIn.postOnly = true;
		// Calls the API directly, without any activity, to check that the probe after a login
		// carries the session.
		WelvaNexApi api = new WelvaNexApi(servers().get(0).url);
		assertEquals(LoginResult.OK, api.login("alice", "secret"));
		assertTrue(api.testAvailable());
	}

	private Notification notification(String text) {
		NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification notification : shadowOf(notifications).getAllNotifications()) {
			// String.valueOf turns a missing text into "null", which never matches the text
			// searched for.
			if (text.equals(String.valueOf(notification.extras.get(Notification.EXTRA_TEXT)))) {
				return notification;
			}
		}
		return null;
	}

	@Test
	public void failedDownloadSaysSoInNotification() throws Exception {
		startStandIn(false, true);
		FileListFragment files = listing(backupB1().get());
		// The file is deleted on the server after the listing was loaded, so the entry is still
		// shown but the download fails.
		new File(folder.getRoot(), "alice/b1/top.txt").delete();
		tap(files, "top.txt");
		waitUntil(() -> notification("Downloading top.txt failed.") != null);
	}
}

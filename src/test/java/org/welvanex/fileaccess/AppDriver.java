/*
 * Test helpers that start activities through Robolectric, follow the intents the app starts, and
 * poll the main looper while the app's background threads work. Others build the backup folder
 * tree for BackupServer, fill and submit the add-server form, read field errors and the latest
 * dialog, and read or write ServerDb directly. The file-list helpers wait until the list fragment
 * is attached before they look at its entries.
 */
package org.welvanex.fileaccess;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.welvanex.api.WelvaNexApi.FileEntry;
import org.welvanex.fileaccess.FileList.FileListFragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Drives the app's activities the way Android would start them. */
class AppDriver {

	static Activity start(Intent intent) {
		try {
			// The activity class comes from the intent's component, so only explicit intents work
			// here; a null component would throw.
			Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
					.asSubclass(Activity.class);
			// setup() runs create, start, resume and the layout, so views can be found and clicked
			// at once.
			return Robolectric.buildActivity(type, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Starts the activity that the app started last. */
	static Activity next() {
		// getNextStartedActivity also removes the intent from the queue, so each started activity
		// is taken only once.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull("no activity was started", intent);
		return start(intent);
	}

	/** Follows an activity that finished at once to the one it started instead. */
	static Activity follow(Activity activity) {
		// For example, the launcher with an empty ServerDb finishes at once, and the loop moves on
		// to the AddServer it started.
		while (activity.isFinishing()) {
			activity = next();
		}
		return activity;
	}

	/** Runs the main looper until the condition holds, while the app's threads work. */
	static void waitUntil(BooleanSupplier condition) {
		// Thirty seconds after the first check, the test fails.
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			try {
				// The pause lets background threads make progress before the looper runs again.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			// Running the queued main-thread work delivers results that background threads posted,
			// which the condition may be waiting for.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Clients alice (backups b1, holding top.txt and docs/readme.txt, and b2) and, if asked, bob. */
	static File tree(File root, boolean withBob) throws IOException {
		// The layout is root/client/backup/file, so each folder level becomes one level of
		// browsing.
		new File(root, "alice/b1/docs").mkdirs();
		new File(root, "alice/b2").mkdirs();
		// "top file" is eight bytes, which BrowseTest expects to see as 8.0 bytes.
		Files.writeString(new File(root, "alice/b1/top.txt").toPath(), "top file");
		Files.writeString(new File(root, "alice/b1/docs/readme.txt").toPath(), "hello");
		if (withBob) {
			new File(root, "bob/b1").mkdirs();
		}
		return root;
	}

	static AddServer addServerForm() {
		return (AddServer) start(new Intent(RuntimeEnvironment.getApplication(), AddServer.class));
	}

	/** Fills the add-server form and presses OK. */
	static void submit(AddServer form, String url, String username, String password) {
		((TextView) form.findViewById(R.id.edit_server_url)).setText(url);
		((TextView) form.findViewById(R.id.edit_server_username)).setText(username);
		((TextView) form.findViewById(R.id.edit_server_password)).setText(password);
		// Clicking OK on the form starts the app's own check of the values that were typed.
		form.findViewById(R.id.button_add_server_ok).performClick();
	}

	static String error(Activity activity, int id) {
		CharSequence error = ((TextView) activity.findViewById(id)).getError();
		// Returns null when the field shows no error, which is what the waiting loops test
		// against.
		return error == null ? null : error.toString();
	}

	static String dialogMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Only the latest dialog is read, so an older dialog's text is never returned once a newer
		// one exists.
		return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
	}

	static List<ServerInfo> servers() {
		// A ServerDb is opened on each call and read at once, so results reflect writes made by
		// the app.
		return new ServerDb(RuntimeEnvironment.getApplication()).getServers();
	}

	static void saveServer(String url) {
		ServerInfo serverInfo = new ServerInfo();
		serverInfo.url = url;
		serverInfo.username = "alice";
		serverInfo.password = "secret";
		serverInfo.has_password = true;
		serverInfo.basic_username = "";
		serverInfo.basic_password = "";
		// Id -1 adds a new row, while BrowseTest passes an existing id to overwrite one.
		new ServerDb(RuntimeEnvironment.getApplication()).addServer(serverInfo, -1);
	}

	static ListView serverList() {
		ListView list = (ListView) start(new Intent(RuntimeEnvironment.getApplication(), SelectServer.class))
				.findViewById(R.id.server_list_view);
		// Rows are laid out so callers can reach child views by position.
		shadowOf(list).populateItems();
		return list;
	}

	/** Taps the first server's URL in the server list and returns the activity it starts. */
	static Activity tapServer() {
		serverList().getChildAt(0).findViewById(R.id.server_url).performClick();
		// Tapping the URL starts the file list, which is then started here from its intent.
		return next();
	}

	static FileListFragment openServer() {
		return listing(tapServer());
	}

	static FileListFragment listing(final Activity fileList) {
		// The fragment is attached only after the app has logged in and loaded the listing, so the
		// helper waits for it.
		waitUntil(() -> fileList.getFragmentManager().findFragmentById(R.id.container) != null);
		return (FileListFragment) fileList.getFragmentManager().findFragmentById(R.id.container);
	}

	static List<String> names(FileListFragment listing) {
		List<String> names = new ArrayList<String>();
		for (FileEntry entry : listing.getCurrentFiles()) {
			names.add(entry.name);
		}
		return names;
	}

	/** Taps the entry with this name. */
	static void tap(FileListFragment listing, String name) {
		ListView list = (ListView) listing.getView().findViewById(R.id.file_list_view);
		// The position is the entry's index in the fragment's current files, which must match the
		// list's item order; a missing name gives -1.
		int position = names(listing).indexOf(name);
		list.performItemClick(null, position, position);
	}
}

/*
 * Robolectric tests that drive the add-server form against a local BackupServer serving a
 * temporary folder. Before each test the server gets user alice with password secret and starts on
 * a free port, and after each test it is stopped. The tests cover the first-run path from the
 * launcher, a URL typed without a scheme, the ways a server is refused, and editing an existing
 * row.
 */
package org.welvanex.fileaccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.welvanex.fileaccess.AppDriver.*;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.welvanex.standin.BackupServer;

/** Adding and editing a server against the stand-in backup server. */
@RunWith(RobolectricTestRunner.class)
public class AddServerTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private BackupServer standIn;
	private String url;

	@Before
	public void startStandIn() throws Exception {
		// The tree has two clients, alice and bob.
		standIn = new BackupServer(tree(folder.getRoot(), true));
		standIn.users.put("alice", "secret");
		// Port 0 lets the server pick a free port; the returned URL is what the app is expected to
		// save.
		url = standIn.start(0);
	}

	@After
	public void stopStandIn() {
		standIn.stop();
	}

	@Test
	public void addedServerShowsInServerList() {
		// follow is needed because, with no saved server, the launcher finishes at once and starts
		// AddServer.
		final AddServer form = (AddServer) follow(start(new Intent(RuntimeEnvironment.getApplication(), SelectServer.class)));
		submit(form, url, "alice", "secret");
		// The form finishes only after the server has been checked and saved, which happens on the
		// app's own threads.
		waitUntil(form::isFinishing);
		// Because it was started from the launcher, AddServer starts the server list when it
		// finishes, and that list is the next activity.
		ListView list = (ListView) next().findViewById(R.id.server_list_view);
		// populateItems lays out the rows so that getChildAt(0) is not null.
		shadowOf(list).populateItems();
		assertEquals(url, ((TextView) list.getChildAt(0).findViewById(R.id.server_url)).getText().toString());
		assertEquals("alice", servers().get(0).username);
	}

	@Test
	public void urlWithoutSchemeFallsBackToHttpAndLoginUsesPbkdf2() {
		// Sets the PBKDF2 round count on BackupServer; login must still succeed with it set.
		standIn.pbkdf2Rounds = 1000;
		AddServer form = addServerForm();
		submit(form, url.replace("http://", ""), "alice", "secret");
		waitUntil(form::isFinishing);
		assertEquals(url, servers().get(0).url);
	}

	@Test
	public void refusedServersAreNotSaved() throws Exception {
		final AddServer unknownUser = addServerForm();
		submit(unknownUser, url, "mallory", "secret");
		waitUntil(() -> error(unknownUser, R.id.edit_server_username) != null);
		// The message is shown as an error on the username field, not in a dialog.
		assertEquals("User does not exist", error(unknownUser, R.id.edit_server_username));

		final AddServer wrongPassword = addServerForm();
		submit(wrongPassword, url, "alice", "wrong");
		waitUntil(() -> error(wrongPassword, R.id.edit_server_password) != null);
		assertEquals("Password wrong", error(wrongPassword, R.id.edit_server_password));

		int closedPort;
		// Binds to a free port and closes the socket at once, so nothing listens there when the
		// form connects.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		final AddServer closed = addServerForm();
		submit(closed, "http://127.0.0.1:" + closedPort, "alice", "secret");
		waitUntil(() -> error(closed, R.id.edit_server_url) != null);
		assertEquals("Could not connect to server", error(closed, R.id.edit_server_url));

		// The version check is reported as a dialog rather than a field error, so the test waits
		// for that dialog's message.
		standIn.apiVersion = 3;
		submit(addServerForm(), url, "alice", "secret");
		String versionAlert = "This application does not work with this server version (needs at least WelvaNex server 1.4)";
		waitUntil(() -> versionAlert.equals(dialogMessage()));

		// None of the four refused attempts left a row behind.
		assertTrue(servers().isEmpty());
	}

	@Test
	public void editUpdatesTheSameRow() {
		// The trailing slash makes the edited URL differ from the saved one, so the update can be
		// seen.
		saveServer(url + "/");
		long id = servers().get(0).id;
		ListView list = serverList();
		list.getChildAt(0).findViewById(R.id.edit_button).performClick();
		// The edit button opens AddServer titled Edit server, with the saved URL already filled
		// in.
		AddServer form = (AddServer) next();
		assertEquals("Edit server", ((TextView) form.findViewById(R.id.textView1)).getText().toString());
		assertEquals(url + "/", ((TextView) form.findViewById(R.id.edit_server_url)).getText().toString());
		submit(form, url, "alice", "secret");
		waitUntil(form::isFinishing);
		assertEquals(1, servers().size());
		// Same id and one row means the edit updated the row instead of inserting a second one.
		assertEquals(id, servers().get(0).id);
		assertEquals(url, servers().get(0).url);
	}
}

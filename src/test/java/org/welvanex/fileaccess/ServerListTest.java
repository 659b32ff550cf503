/*
 * Robolectric tests for the server list and the add-server form's local checks, without any
 * BackupServer running. They cover the launcher forwarding to the form when ServerDb is empty, an
 * empty URL being refused, a saved server being listed and then removed after confirmation, and
 * the menu opening AddServer.
 */
package org.welvanex.fileaccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.welvanex.fileaccess.AppDriver.saveServer;
import static org.welvanex.fileaccess.AppDriver.serverList;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The server list, the add-server form's own check, and removing a server. */
@RunWith(RobolectricTestRunner.class)
public class ServerListTest {

	@Test
	public void launcherWithoutServerOpensAddServerForm() {
		// follow skips the launcher, which finishes at once because ServerDb is empty.
		AddServer form = (AddServer) AppDriver.follow(AppDriver.start(
				new Intent(RuntimeEnvironment.getApplication(), SelectServer.class)));
		// The form remembers it was started in place of the launcher.
		assertTrue(form.getStartServerListActivity());
	}

	@Test
	public void emptyUrlIsRefusedAndNothingSaved() {
		AddServer form = (AddServer) AppDriver.start(new Intent(RuntimeEnvironment.getApplication(), AddServer.class));
		// Pressing OK with every field empty gets the form's own error before any connection is
		// tried.
		form.findViewById(R.id.button_add_server_ok).performClick();
		assertEquals("Please enter server url", ((TextView) form.findViewById(R.id.edit_server_url)).getError().toString());
		assertTrue(new ServerDb(form).getServers().isEmpty());
	}

	@Test
	public void savedServerIsListedAndRemoved() {
		// The URL is only stored and shown; nothing connects to it.
		saveServer("http://backup.example");
		ListView list = serverList();
		assertEquals("http://backup.example", ((TextView) list.getChildAt(0).findViewById(R.id.server_url)).getText().toString());

		// The delete button asks for confirmation before removing anything.
		list.getChildAt(0).findViewById(R.id.del_button).performClick();
		AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Do you really want to remove the server http://backup.example?",
				shadowOf(question).getMessage().toString());
		question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Running the main looper applies the removal, so the adapter and ServerDb can be checked
		// afterwards.
		shadowOf(Looper.getMainLooper()).idle();
		// The list that is already shown updates in place, and ServerDb is empty as well.
		assertEquals(0, list.getAdapter().getCount());
		assertTrue(new ServerDb(RuntimeEnvironment.getApplication()).getServers().isEmpty());
	}

	@Test
	public void menuOpensAddServer() {
		saveServer("http://backup.example");
		SelectServer select = (SelectServer) AppDriver.start(new Intent(RuntimeEnvironment.getApplication(), SelectServer.class));
		// A server exists, so the launcher shows the list and its menu rather than forwarding to
		// AddServer.
		shadowOf(select).clickMenuItem(R.id.action_add_server);
		assertTrue(AppDriver.next() instanceof AddServer);
	}
}

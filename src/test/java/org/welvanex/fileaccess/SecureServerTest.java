/*
 * Robolectric tests for servers that need trust decisions or basic authentication, run against a
 * local BackupServer that is switched to HTTPS or to basic authentication. One test accepts the
 * unknown certificate and checks that it is saved, used for browsing and kept through an unchanged
 * edit. Another refuses the certificate and expects nothing saved and no progress dialog left
 * showing. The third first fails on basic authentication and then logs in with the basic
 * credentials without saving that password.
 */
package org.welvanex.fileaccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.welvanex.fileaccess.AppDriver.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.welvanex.standin.BackupServer;

/** Adding a server with an untrusted certificate or basic authentication, and editing and browsing such servers. */
@RunWith(RobolectricTestRunner.class)
public class SecureServerTest {
	/**
	 * The question the app asks when the server's certificate chain is not trusted; both
	 * certificate tests wait for it.
	 */
	private static final String TRUST_QUESTION = "Could not authenticate server certificate. Do you want to continue connecting?";
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private BackupServer standIn;

	private String startStandIn(boolean https, String basicUsername) throws Exception {
		standIn = new BackupServer(tree(folder.getRoot(), false));
		standIn.users.put("alice", "secret");
		// Basic authentication is enabled only when basicUsername is not null, and its password is
		// always "pass".
		standIn.https = https;
		standIn.basicUsername = basicUsername;
		standIn.basicPassword = "pass";
		return standIn.start(0);
	}

	@After
	public void stopStandIn() {
		standIn.stop();
	}

	@Test
	public void trustedCertificateIsSavedUsedAndKeptOnEdit() throws Exception {
		String url = startStandIn(true, null);
		AddServer form = addServerForm();
		// Typed without a scheme, the URL still ends up saved as the HTTPS one, as asserted below.
		submit(form, url.replace("https://", ""), "alice", "secret");
		waitUntil(() -> TRUST_QUESTION.equals(dialogMessage()));
		// The positive button accepts the certificate and lets the save go on.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil(form::isFinishing);
		ServerInfo saved = servers().get(0);
		assertEquals(url, saved.url);
		assertFalse(saved.certificate.isEmpty());

		// The saved certificate lets browsing reach alice's three entries.
		assertEquals(3, names(openServer()).size());

		serverList().getChildAt(0).findViewById(R.id.edit_button).performClick();
		AddServer edit = (AddServer) next();
		// Pressing OK without changing anything must keep the certificate text exactly as it was.
		edit.findViewById(R.id.button_add_server_ok).performClick();
		waitUntil(edit::isFinishing);
		assertEquals(saved.certificate, servers().get(0).certificate);
	}

	@Test
	public void refusedCertificateSavesNothing() throws Exception {
		String url = startStandIn(true, null);
		submit(addServerForm(), url, "alice", "secret");
		waitUntil(() -> TRUST_QUESTION.equals(dialogMessage()));
		// The negative button refuses the certificate.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Refusing must also close any progress dialog, not only skip saving.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			assertFalse(dialog instanceof ProgressDialog && dialog.isShowing());
		}
		assertTrue(servers().isEmpty());
	}

	@Test
	public void basicAuthenticationIsAskedForThenUsed() throws Exception {
		String url = startStandIn(false, "web");
		AddServer form = addServerForm();
		submit(form, url.replace("http://", ""), "alice", "secret");
		waitUntil(() -> error(form, R.id.edit_server_basic_password) != null);
		// The error is set on both basic fields; the test waits for the password field and checks
		// the username field.
		assertEquals("Basic authentication failed", error(form, R.id.edit_server_basic_username));
		// The basic-authentication fields are made visible once the server has asked for them.
		assertEquals(View.VISIBLE, form.findViewById(R.id.textView6).getVisibility());

		((TextView) form.findViewById(R.id.edit_server_basic_username)).setText("web");
		((TextView) form.findViewById(R.id.edit_server_basic_password)).setText("pass");
		((CheckBox) form.findViewById(R.id.check_server_basic_save_password)).setChecked(false);
		form.findViewById(R.id.button_add_server_ok).performClick();
		waitUntil(form::isFinishing);
		assertEquals(url, servers().get(0).url);
		assertEquals("web", servers().get(0).basic_username);

		Activity fileList = tapServer();
		// The prompt names the basic user "web", so the missing password is the basic one, not
		// alice's.
		assertEquals("Please enter password for username \"web\"", dialogMessage());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("pass");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(3, names(listing(fileList)).size());
	}
}

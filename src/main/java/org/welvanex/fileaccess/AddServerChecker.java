/*
 * Background job that verifies a server entered in AddServer, logs in and saves it. run first
 * calls check, which builds and configures an API client, adds a scheme to a bare URL by trying
 * https and then http, and returns null after flagging the URL field if nothing answers. tryLogin
 * then logs in if needed and, on success, stores the ServerInfo through ServerDb. Every view
 * change is posted with runOnUiThread. If the certificate is not trusted, the first certificate of
 * the chain is kept in the shared ServerInfo, and if the user accepts, a new checker runs with the
 * same ServerInfo and progress dialog.
 */
package org.welvanex.fileaccess;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import java.security.cert.CertificateEncodingException;

import org.apache.commons.codec.android.binary.Base64;
import org.welvanex.api.AuthorizationRequiredException;
import org.welvanex.api.SSLCertificateException;
import org.welvanex.api.WelvaNexApi;
import org.welvanex.api.WelvaNexApi.LoginResult;

public class AddServerChecker implements Runnable {
	private AddServer addServerActivity;
	private ServerInfo serverInfo;
	/**
	 * Owned by the UI flow in AddServer. It is handed on unchanged to any retry checker, which
	 * dismisses it.
	 */
	private ProgressDialog progressDialog;
	/**
	 * The value -1 marks a new entry. It is passed to ServerDb.addServer together with the server
	 * info.
	 */
	private long updateId;
	
	public AddServerChecker(AddServer addServerActivity, ServerInfo serverInfo, ProgressDialog progressDialog, long updateId) {
		this.addServerActivity=addServerActivity;
		this.serverInfo=serverInfo;
		this.progressDialog=progressDialog;
		this.updateId=updateId;
	}

	@SuppressLint("DefaultLocale")
	private WelvaNexApi check() throws SSLCertificateException, AuthorizationRequiredException {
		WelvaNexApi api =null;
		
		if (!serverInfo.url.toLowerCase().startsWith("http://")
				&& !serverInfo.url.toLowerCase().startsWith("https://"))
		{
			final WelvaNexApi server = new WelvaNexApi("https://"+serverInfo.url);
			
			// A non-empty value is a Base64 certificate the user accepted earlier, and it is
			// trusted for this connection.
			if(serverInfo.certificate.length()>0)
			{
				server.setTrustedCertificate(ServerConnectionManager.getCertificate(serverInfo.certificate));
			}
			
			if(serverInfo.basic_username.length()>0)
			{
				server.setBasicUsername(serverInfo.basic_username);
				server.setBasicPassword(serverInfo.basic_password);
			}
			
			
			if (server.testAvailable())
			{
				serverInfo.url="https://"+serverInfo.url;
				api =server;
			}
			else
			{
				// The http fallback gets the basic-auth values without checking for emptiness and
				// gets no trusted certificate.
				final WelvaNexApi server2 = new WelvaNexApi("http://"+serverInfo.url);
				server2.setBasicUsername(serverInfo.basic_username);
				server2.setBasicPassword(serverInfo.basic_password);
				if(server2.testAvailable())
				{
					api =server2;
					serverInfo.url="http://"+serverInfo.url;
				}
				else
				{
					// Both schemes failed. The URL field shows an error and check returns null, so
					// run skips the login.
					addServerActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							TextView url_v = (TextView) addServerActivity.findViewById(R.id.edit_server_url);
							url_v.setError("Could not connect to server");
						}
					});
				}
			}
		}
		else
		{
			final WelvaNexApi server = new WelvaNexApi(serverInfo.url);
			
			if(serverInfo.certificate.length()>0)
			{
				server.setTrustedCertificate(ServerConnectionManager.getCertificate(serverInfo.certificate));
			}
			
			if(serverInfo.basic_username.length()>0)
			{
				server.setBasicUsername(serverInfo.basic_username);
				server.setBasicPassword(serverInfo.basic_password);
			}
			
			
			if (server.testAvailable())
			{
				api =server;
			}
			else
			{
				addServerActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						TextView url_v = (TextView) addServerActivity.findViewById(R.id.edit_server_url);
						url_v.setError("Could not connect to server");
					}
				});
			}
		}
		
		return api;
	}

	/**
	 * A server that needs no login counts as OK and stores an empty username. On OK, the entry is
	 * saved and true is returned. Otherwise the result is turned into a field error or an alert,
	 * and false is returned.
	 */
	private Boolean tryLogin(WelvaNexApi server) throws SSLCertificateException, AuthorizationRequiredException {
		final LoginResult loginRes;
		if(!server.getNeedsLogin())
		{
			loginRes=LoginResult.OK;
			serverInfo.username="";
		}
		else
		{
			loginRes = server.login(serverInfo.username, serverInfo.password);
		}
		if (loginRes == LoginResult.OK)
		{
			ServerDb serverDb = new ServerDb(addServerActivity);
			serverDb.addServer(serverInfo, updateId);
			
			return true;
		}
		else
		{
			addServerActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (loginRes == LoginResult.USERNAME_ERR) {
						TextView username_v = (TextView) addServerActivity.findViewById(R.id.edit_server_username);
						username_v.setError("User does not exist");
					}
					else if(loginRes == LoginResult.PASSWORD_ERR)
					{
						TextView password_v = (TextView) addServerActivity.findViewById(R.id.edit_server_password);
						password_v.setError("Password wrong");
					}
					else if(loginRes==LoginResult.VERSION_ERR)
					{
						OwnDialog.createAlert(
								addServerActivity,
								"This application does not work with this server version (needs at least WelvaNex server 1.4)"
								);
					}
					else
					{
						OwnDialog.createAlert(
								addServerActivity,
								"Error while communicating with server");
					}					
				}
			});
			
			return false;
		}
	}
	
	/**
	 * Opens the server list only when AddServer was started with that extra set. The caller then
	 * finishes AddServer.
	 */
	private void startServerListActivity() {
		if(addServerActivity.getStartServerListActivity())
		{
			Intent intent = new Intent(addServerActivity, SelectServer.class);
			addServerActivity.startActivity(intent);
		}
	}

	@Override
	public void run() {
		// Set to false only on the certificate-prompt path. The progress dialog must stay open
		// there until the user chooses, and then either the new checker or the "no" handler
		// dismisses it.
		boolean stopProgressDialog=true;
		try {
			WelvaNexApi server = check();
			
			if (server!=null && tryLogin(server)) {
				addServerActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						startServerListActivity();
						addServerActivity.finish();
					}
				});
			}
		} catch (SSLCertificateException e) {
			// The prompt appears only when there is a chain and no certificate is stored yet. If a
			// stored certificate is still rejected, the dialog is simply dismissed with no
			// message.
			if(e.getChain().length>0 && serverInfo.certificate.length()==0)
			{
				stopProgressDialog=false;
				try {
					// Keeps the first certificate of the chain as Base64 in the shared ServerInfo.
					// The retry trusts it and, on success, saves it with the entry.
					serverInfo.certificate = Base64.encodeBase64String(e.getChain()[0].getEncoded());
				} catch (CertificateEncodingException e1) {
					e1.printStackTrace();
				}
				
				addServerActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						OwnDialog.createChoice(
								addServerActivity,
								"Could not authenticate server certificate. Do you want to continue connecting?",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										new Thread(new AddServerChecker(addServerActivity, serverInfo, progressDialog, updateId)).start();
									}
								},
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										addServerActivity.runOnUiThread(new Runnable() {
											@Override
											public void run() {
												progressDialog.dismiss();
											}
										});
									}
								});
					}
				});
			}
		} catch (AuthorizationRequiredException e) {
			// The server wants basic authentication. The fields are shown and both are flagged,
			// because the error does not say which value was wrong.
			addServerActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					addServerActivity.showBasicAuthentication();
					
					String errmsg = "Basic authentication failed";
					
					TextView basicPassword = (TextView) addServerActivity.findViewById(R.id.edit_server_basic_password);
					basicPassword.setError(errmsg);		
					
					TextView basicUsername = (TextView) addServerActivity.findViewById(R.id.edit_server_basic_username);
					basicUsername.setError(errmsg);
				}
			});			
		}finally {
			// Runs after success and after every failure path, so the dialog closes unless the
			// certificate prompt has taken it over.
			if(stopProgressDialog)
			{
				addServerActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						progressDialog.dismiss();
					}
				});
			}
		}
	}

}

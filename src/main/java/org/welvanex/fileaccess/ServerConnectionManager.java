/*
 * Keeps one logged-in API connection per server and builds new ones on demand. getConnection loads
 * the server's stored settings and returns a cached connection if one exists. Otherwise connect
 * asks for any password that is not stored, applies basic-auth and certificate settings, and logs
 * in on a worker thread. A successful connection is cached and handed to the callback on the UI
 * thread. removeConnection drops a cached entry so that the next getConnection logs in again.
 */
package org.welvanex.fileaccess;

import android.app.Activity;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.android.binary.Base64;
import org.apache.commons.lang3.SerializationUtils;
import org.welvanex.api.AuthorizationRequiredException;
import org.welvanex.api.SSLCertificateException;
import org.welvanex.api.WelvaNexApi;
import org.welvanex.api.WelvaNexApi.LoginResult;
import org.welvanex.fileaccess.OwnDialog.PasswordDialogCallback;

public class ServerConnectionManager {
	private static ServerConnectionManager serverManagerInstance = null;
	/**
	 * Keyed by ServerInfo, so a lookup matches only through ServerInfo's equals and hashCode.
	 */
	Map<ServerInfo, WelvaNexApi> serverConnections = new HashMap<ServerInfo, WelvaNexApi>();
	
	public interface ConnectionCallback {
		void hasConnection(WelvaNexApi api);
	}
	
	/**
	 * This is a lazy singleton; being synchronized means concurrent first calls cannot create two
	 * instances.
	 */
	public synchronized static ServerConnectionManager getInstance() {
		if(serverManagerInstance==null) {
			serverManagerInstance = new ServerConnectionManager();			
		}
		return serverManagerInstance;		
	}
	
	/**
	 * The string is decoded from Base64 into DER bytes and parsed as X.509; a parse failure is
	 * printed and gives null.
	 */
	public static X509Certificate getCertificate(String certificateStr) {
		try {
			CertificateFactory certFactory = CertificateFactory
			        .getInstance("X.509");
			byte[] certBytes = Base64.decodeBase64(certificateStr);
			InputStream in = new ByteArrayInputStream(certBytes);
			return (X509Certificate) certFactory
			        .generateCertificate(in);
		} catch (CertificateException e) {
			e.printStackTrace();
			return null;
		}
		
	}
	
	private void connect(final Activity context, final ServerInfo serverInfo, final WelvaNexApi newConnection, final ConnectionCallback callback, final Boolean dismissOnError) {
		// A missing password opens a dialog and calls connect again with it. The login password is
		// asked for first, then the basic-auth password, so a server needing both shows two
		// dialogs in turn.
		if(!serverInfo.has_password) {
			OwnDialog.createPasswordDialog(context, "Please enter password for username \"" + serverInfo.username + "\"", new PasswordDialogCallback() {
				@Override
				public void onFinished(String password) {
					// A clone is updated so that the ServerInfo passed in keeps its original
					// fields.
					ServerInfo newServerInfo = SerializationUtils.clone(serverInfo);
					newServerInfo.password = password;
					newServerInfo.has_password = true;					
					connect(context, newServerInfo, newConnection, callback, dismissOnError);
				}
			});			
		}
		else if(serverInfo.basic_username.length()>0 && !serverInfo.has_basic_password) {
			OwnDialog.createPasswordDialog(context, "Please enter password for username \"" + serverInfo.basic_username + "\"", new PasswordDialogCallback() {
				
				@Override
				public void onFinished(final String password) {
					ServerInfo newServerInfo = SerializationUtils.clone(serverInfo);
					newServerInfo.basic_password = password;
					newServerInfo.has_basic_password = true;					
					connect(context, newServerInfo, newConnection, callback, dismissOnError);
				}
			});				
		}
		else {
			new Thread(new Runnable() {
				
				@Override
				public void run() {					
					LoginResult res;
					try {
						// Basic auth and the trusted certificate are set before login or the
						// availability test, so those requests already use them.
						if(serverInfo.basic_username.length()>0) {
							newConnection.setBasicUsername(serverInfo.basic_username);
							newConnection.setBasicPassword(serverInfo.basic_password);
						}
						if(serverInfo.certificate.length()>0) {
							newConnection.setTrustedCertificate( getCertificate(serverInfo.certificate));
						}
						if(serverInfo.username.length()>0) {
							res = newConnection.login(serverInfo.username, serverInfo.password);
						}
						else if(newConnection.testAvailable() && newConnection.getNeedsLogin()==false) {
							res = LoginResult.OK;
						}
						else {
							res = LoginResult.COMM_ERR;
						}
						
					} catch (SSLCertificateException e) {
						res = LoginResult.COMM_ERR;
					} catch (AuthorizationRequiredException e) {
						res = LoginResult.COMM_ERR;
					}
					
					// The map is written on this worker thread while the synchronized methods read
					// it, so the write locks the same monitor.
					if(res==LoginResult.OK) {
						synchronized (ServerConnectionManager.this) {
							serverConnections.put(serverInfo, newConnection);
						}
						context.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								callback.hasConnection(newConnection);
							}
						});
						
					}
					else {
						context.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								String msg = "Error during login. Could not login to server.";
								// With dismissOnError the callback is never called; without it,
								// the callback receives null after the alert.
								if(dismissOnError) {
									OwnDialog.createAlertAndFinish(context, msg);
								}
								else {
									OwnDialog.createAlert(context, msg);
									callback.hasConnection(null);
								}
							}
						});
					}
				}
			}).start();
		}
	}
	
	public synchronized void getConnection(long serverId, final Activity context, final ConnectionCallback callback, final Boolean dismissOnError) {
		final ServerDb serverDb = new ServerDb(context);
		ServerInfo serverInfo = serverDb.getServerInfo(serverId);
		serverDb.close();
		
		// On a cache hit the callback runs at once on the caller's thread, still inside this
		// synchronized method, while a new connection reports back later on the UI thread.
		if(serverConnections.containsKey(serverInfo)) {
			callback.hasConnection(serverConnections.get(serverInfo));
		}
		else {
			final WelvaNexApi newConnection = new WelvaNexApi(serverInfo.url);
			
			connect(context, serverInfo, newConnection, callback, dismissOnError);			
		}
	}
	
	public synchronized void removeConnection(long serverId, Activity context) {
		ServerDb serverDb = new ServerDb(context);
		ServerInfo serverInfo = serverDb.getServerInfo(serverId);
		serverDb.close();
		
		// The server info is loaded again from the database, so the entry is removed only if that
		// object equals the stored key.
		serverConnections.remove(serverInfo);
	}
}

/*
 * Shows one directory of a server's files and handles taps on its entries. The activity takes a
 * server id and a path from its intent, asks ServerConnectionManager for a logged-in connection,
 * and fetches the listing on a worker thread. It then installs a FileListFragment holding that
 * listing on the UI thread. Tapping a directory starts another FileList for the subpath, and ".."
 * finishes the current one, so the back stack mirrors the directory depth. Tapping a file starts a
 * download with a progress notification. If the server answers that a login is required, the
 * cached connection is dropped and the same screen is relaunched, which forces a fresh login.
 */
package org.welvanex.fileaccess;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import java.io.File;
import java.util.List;
import java.util.Random;

import org.welvanex.api.AuthorizationRequiredException;
import org.welvanex.api.LoginRequiredException;
import org.welvanex.api.SSLCertificateException;
import org.welvanex.api.WelvaNexApi;
import org.welvanex.api.WelvaNexApi.DownloadFileProgressCallback;
import org.welvanex.api.WelvaNexApi.FileEntry;
import org.welvanex.fileaccess.ServerConnectionManager.ConnectionCallback;

public class FileList extends Activity {

	/**
	 * Stays null until the listing has been fetched; it is assigned on the UI thread just before
	 * the fragment transaction.
	 */
	private FileListFragment fileListFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_file_list);

		// A missing serverId defaults to 0 and a missing path stays null; both are passed on
		// unchanged to the connection lookup and to getFiles.
		final long serverId = getIntent().getLongExtra("serverId", 0);
		final String path = getIntent().getStringExtra("path");

		

		if (fileListFragment == null) {
			
			// An indeterminate dialog; every branch below either dismisses it or relaunches the
			// activity, so it does not outlive the request.
			final ProgressDialog progressDialog = ProgressDialog.show(this, Defs.appName, "Fetching data...", true);
			
			final Activity list = this;
			// dismissOnError is true here, so a failed login is reported by the manager through
			// createAlertAndFinish; this callback then only handles a null connection and the
			// listing request.
			ServerConnectionManager.getInstance().getConnection(serverId, this, new ConnectionCallback() {

				@Override
				public void hasConnection(final WelvaNexApi connection) {
					if (connection == null) {							
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								progressDialog.dismiss();
								OwnDialog.createAlertAndFinish(list, "Error while connecting to server");
							}
						});

					} else {
						// getFiles does network I/O, so it runs on its own thread, and every UI
						// change is posted back with runOnUiThread.
						new Thread(new Runnable() {

							@Override
							public void run() {
								List<FileEntry> files;
								try {
									files = connection.getFiles(path);
								} catch (LoginRequiredException e) {
									
										runOnUiThread(new Runnable() {

											@Override
											public void run() {
												// Dropping the cached connection makes the
												// relaunched activity's getConnection miss the cache
												// and log in again; finishing this instance keeps it
												// off the back stack.
												ServerConnectionManager.getInstance().removeConnection(serverId, list);
												Intent intent = new Intent(list, FileList.class);
												intent.putExtra("serverId", serverId);
												intent.putExtra("path", path);
												startActivity(intent);
												list.finish();
											}
										});										
										
									return;
								} catch (SSLCertificateException e) {
									// A certificate failure and an authorization failure both end
									// in the same generic alert.
									runOnUiThread(new Runnable() {

										@Override
										public void run() {
											progressDialog.dismiss();
											OwnDialog.createAlertAndFinish(list,
													"Error while receiving file list from server");
										}
									});
									return;
								} catch (AuthorizationRequiredException e) {
									runOnUiThread(new Runnable() {

										@Override
										public void run() {
											progressDialog.dismiss();
											OwnDialog.createAlertAndFinish(list,
													"Error while receiving file list from server");
										}
									});
									return;
								}
								// files is assigned inside the try, so it is not effectively
								// final; this copy lets the Runnable below capture it.
								final List<FileEntry> filesRef = files;
								if (files != null) {
									runOnUiThread(new Runnable() {

										@Override
										public void run() {
											progressDialog.dismiss();
											
											// The setters must run before commit, because
											// onCreateView reads currentFiles, serverId and path
											// once the fragment is attached.
											fileListFragment = new FileListFragment();
											fileListFragment.setCurrentFiles(filesRef);
											fileListFragment.setServerId(serverId);
											fileListFragment.setPath(path);
											getFragmentManager().beginTransaction().replace(R.id.container, fileListFragment)
													.commit();
										}
									});
								} else {
									runOnUiThread(new Runnable() {

										@Override
										public void run() {
											progressDialog.dismiss();
											OwnDialog.createAlertAndFinish(list,
													"Error while receiving file list from server");
										}
									});
								}
							}
						}).start();

					}
				}
			}, true);
		}
	}

	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The settings item is consumed but triggers no action.
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Holds the listing plus the server id and path needed to build child paths; it has no
	 * arguments bundle, so its state exists only in these fields.
	 */
	public static class FileListFragment extends Fragment {
		private List<FileEntry> currentFiles;

		private long serverId;
		private String path;

		private FileListAdapter adapter;

		public FileListFragment() {
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_file_list, container, false);
			// Without a listing the inflated layout is returned with no adapter and no click
			// handling.
			if (currentFiles != null) {
				ListView fileList = (ListView) rootView.findViewById(R.id.file_list_view);
				adapter = new FileListAdapter(currentFiles, rootView.getContext(), inflater);

				fileList.setAdapter(adapter);
				fileList.setOnItemClickListener(new OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						FileEntry file = currentFiles.get(position);
						if (file.isdir) {
							// ".." finishes this activity, which returns to the FileList for the
							// parent path below it on the back stack.
							if (file.name.equals("..")) {
								getActivity().finish();
							} else {
								Intent intent = new Intent(getActivity(), FileList.class);
								intent.putExtra("serverId", serverId);
								// The child path is built from the entry's id, not its display
								// name; for example, path "/a" and id "b" give "/a/b".
								intent.putExtra("path", path + "/" + file.id);
								startActivity(intent);
							}
						} else {
							// The entry's id is also used as the download's file name.
							startDownload(file.id, file.filesize);
						}
					}
				});
			}

			return rootView;
		}

		public List<FileEntry> getCurrentFiles() {
			return currentFiles;
		}

		public void setCurrentFiles(List<FileEntry> currentFiles) {
			this.currentFiles = currentFiles;
		}

		public long getServerId() {
			return serverId;
		}

		public void setServerId(long serverId) {
			this.serverId = serverId;
		}

		public String getPath() {
			return path;
		}

		public void setPath(String path) {
			this.path = path;
		}

		/**
		 * Downloads path/filename into the "welvanex" directory on external storage, showing
		 * progress in a notification. A random id keeps parallel downloads in separate
		 * notifications.
		 */
		private void startDownload(final String filename, final long size) {

			final NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(
					Context.NOTIFICATION_SERVICE);
			final NotificationCompat.Builder notification = new NotificationCompat.Builder(getActivity());
			notification.setContentTitle("Downloading file");
			notification.setContentText("Downloading " + filename + " ...");
			notification.setSmallIcon(R.drawable.ic_launcher);

			// Only the server-side path includes the directory; the local copy is written into
			// outputDir and opened by filename alone.
			final String filepath = path + "/" + filename;

			File extStore = Environment.getExternalStorageDirectory();
			final File outputDir = new File(extStore, "welvanex");
			// Every notify and cancel call for this download uses this id, so each update replaces
			// the same notification.
			final int progressId = new Random().nextInt();
			// Compared after a successful download to choose between opening the file at once and
			// leaving a tappable notification.
			final long starttime = System.currentTimeMillis();
			// The activity is captured once on the UI thread; the worker thread then starts
			// intents and posts dialogs through this reference.
			final Activity currentActivity = getActivity();
			
			// dismissOnError is false, so a failed login leaves the current listing open and this
			// callback receives null, which skips the download.
			ServerConnectionManager.getInstance().getConnection(serverId, getActivity(), new ConnectionCallback() {

				@Override
				public void hasConnection(final WelvaNexApi connection) {
					if (connection != null) {
						new Thread(new Runnable() {

							@SuppressLint("DefaultLocale")
							@Override
							public void run() {
								// The size in bytes becomes the progress maximum, so progress is
								// counted in bytes too.
								notification.setProgress((int) size, 0, false);
								notificationManager.notify(progressId, notification.build());

								DownloadFileProgressCallback callback = new DownloadFileProgressCallback() {
									private int currpos = 0;
									private int lastpc = 0;
									public void newBytes(int num) {
										currpos += num;
										// The notification is rebuilt only when the whole
										// percentage changes. For size 1000, 5 bytes give pc 0 and
										// no update, while 10 bytes give pc 1 and an update.
										int pc = currpos * 100 / (int) size;
										if (pc != lastpc) {
											notification.setProgress((int) size, currpos, false);
											notificationManager.notify(progressId, notification.build());
											lastpc = pc;
										}
									}
								};

								// This call blocks the worker thread until the transfer ends, and
								// the callback above receives each chunk's byte count.
								Boolean downloaded = connection.downloadFile(filepath, outputDir.toString(), callback);
								if (downloaded) {
									notification.setAutoCancel(true);
									notification.setContentText("Downloading " + filename + " finished.").setProgress(0, 0, false);

									Uri intentUri = Uri.fromFile(new File(outputDir, filename));
									Intent intent = new Intent(Intent.ACTION_VIEW);

									String extension = MimeTypeMap.getFileExtensionFromUrl(intentUri.toString()).toLowerCase();
									intent.setDataAndType(intentUri, MimeTypeMap.getSingleton()
											.getMimeTypeFromExtension(extension));

									// A download finishing within 10 seconds opens straight away,
									// with its notification removed. For example, one done in 4 s
									// opens its viewer, and one taking 15 s waits for a tap on the
									// notification.
									if (System.currentTimeMillis() - starttime < 10 * 1000) {
										try {
											notificationManager.cancel(progressId);
											currentActivity.startActivity(intent);
										} catch (ActivityNotFoundException e) {
											// This runs on the worker thread, so the alert is
											// posted to the UI thread; it gives the saved path
											// instead of opening the file.
											currentActivity.runOnUiThread(new Runnable() {
												
												@Override
												public void run() {													
													OwnDialog.createAlert(currentActivity, "Could not open file. File has been downloaded to\n" + new File(outputDir, filename).getAbsolutePath());
												}
											});
											
										}
									} else {
										// The stored intent becomes the notification's tap action,
										// and FLAG_UPDATE_CURRENT updates the extras of any
										// matching pending intent that already exists.
										PendingIntent pendingIntent = PendingIntent.getActivity(currentActivity, 0, intent,
												PendingIntent.FLAG_UPDATE_CURRENT);
										notification.setContentIntent(pendingIntent);										
										notificationManager.notify(progressId, notification.build());
									}

								} else {
									notification.setAutoCancel(true);
									notification.setContentText("Downloading " + filename + " failed.").setProgress(0, 0, false);
									notificationManager.notify(progressId, notification.build());

									// A failed download can mean the session expired, so the
									// listing is requested again only to see whether it throws
									// LoginRequiredException, which triggers the same relaunch as
									// in onCreate.
									try {
										connection.getFiles(path);
									} catch (LoginRequiredException e) {
										currentActivity.runOnUiThread(new Runnable() {
											
											@Override
											public void run() {
												ServerConnectionManager.getInstance().removeConnection(serverId, currentActivity);
												Intent intent = new Intent(currentActivity, FileList.class);
												intent.putExtra("serverId", serverId);
												intent.putExtra("path", path);
												currentActivity.startActivity(intent);
												currentActivity.finish();
											}
										});
											
									} catch (SSLCertificateException e) {
										// Other errors end the work here, and the failure
										// notification is already showing.
										return;
									} catch (AuthorizationRequiredException e) {
										return;
									}
								}
							}
						}).start();
					}
				}
			}, false);
		}
	}
}

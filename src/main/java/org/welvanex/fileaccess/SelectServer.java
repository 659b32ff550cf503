/*
 * Launcher activity that either forwards to AddServer, when ServerDb holds no server, or shows the
 * server list in a fragment. The menu opens AddServer to add another server. The fragment reloads
 * the servers from ServerDb on every resume and builds a ServerListAdapter from the server URLs
 * and the matching ServerInfo objects.
 */
package org.welvanex.fileaccess;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher: lists the saved servers, or opens AddServer straight away when there is none.
 */
public class SelectServer extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The database is opened only for the emptiness check and closed before any activity is
		// started.
		ServerDb serverDb = new ServerDb(this);
		boolean noServer = serverDb.getServers().isEmpty();
		serverDb.close();
		if (noServer) {
			Intent intent = new Intent(this, AddServer.class);
			// The flag marks this AddServer as started in place of the launcher; ServerListTest
			// expects getStartServerListActivity() to be true in this case.
			intent.putExtra("startServerListActivity", true);
			startActivity(intent);
			// Finishing and returning skips the layout, so this activity is gone and AddServer
			// takes its place.
			finish();
			return;
		}

		setContentView(R.layout.activity_select_server);
		// After a recreation the fragment manager restores the fragment itself, so adding it again
		// would put a second list on top.
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction().add(R.id.container, new SelectServerFragment())
					.commit();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.select_server, menu);
		// Returning true makes the inflated menu visible.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_add_server) {
			startActivity(new Intent(this, AddServer.class));
			return true;
		}
		// Items other than add server are left to the default handling.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Reads the servers from ServerDb each time it is shown, so added or edited ones appear on
	 * return.
	 */
	public static class SelectServerFragment extends Fragment {
		/**
		 * Set in onCreateView, which runs before onResume, so onResume can fill it.
		 */
		private ListView serverList;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_select_server, container, false);
			serverList = (ListView) rootView.findViewById(R.id.server_list_view);
			return rootView;
		}

		@Override
		public void onResume() {
			super.onResume();
			// A fresh ServerDb is opened and closed on each resume, so rows added or removed by
			// other screens show up.
			ServerDb serverDb = new ServerDb(getActivity());
			List<ServerInfo> serverInfos = serverDb.getServers();
			serverDb.close();
			// The URL list is built in the same order as serverInfos, so position i in both lists
			// refers to the same server.
			List<String> urls = new ArrayList<String>();
			for (ServerInfo serverInfo : serverInfos) {
				urls.add(serverInfo.url);
			}
			serverList.setAdapter(new ServerListAdapter(urls, serverInfos, getActivity(),
					getActivity().getLayoutInflater()));
		}
	}
}

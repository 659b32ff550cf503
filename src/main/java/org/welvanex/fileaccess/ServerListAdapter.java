/*
 * Feeds a list view of servers, where each row shows a display string and offers delete, edit and
 * open actions. It holds two lists, display strings and ServerInfo entries, which must stay
 * aligned by index: the row text comes from one list and the actions read ids from the other.
 * Delete asks for confirmation, removes the entry from the database and from both lists, then
 * refreshes the view. Edit and open start other activities and pass the entry's database id.
 */
package org.welvanex.fileaccess;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.List;

public class ServerListAdapter extends BaseAdapter {

	/**
	 * Display strings, indexed the same way as serverInfos.
	 */
	private List<String> serverList;
	private List<ServerInfo> serverInfos;
	private LayoutInflater inflater;
	private Context context;

	public ServerListAdapter(List<String> srvList, List<ServerInfo> serverInfos,
			Context context, LayoutInflater inflater) {
		this.serverList = srvList;
		this.serverInfos = serverInfos;
		this.context = context;
		this.inflater = inflater;
	}

	@Override
	public int getCount() {
		return serverList.size();
	}

	@Override
	public Object getItem(int position) {
		return serverList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row position is used as the item id, so the id of a row changes when rows above it
		// are removed.
		return position;
	}
	
	public void remove(Object obj) {
		// Only the display list changes here, so the caller must remove the matching ServerInfo
		// itself, as the delete handler does.
		serverList.remove(obj);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Rows are reused when convertView is supplied, so every listener below is set again
			// to bind it to the current position.
			convertView = inflater.inflate(R.layout.server_item, null);
		}

		ImageButton delete = (ImageButton) convertView.findViewById(R.id.del_button);

		final ServerListAdapter adapter = this;
		delete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The entry is taken when the button is pressed, before the dialog opens, so the
				// confirmation acts on that entry.
				final ServerInfo serverInfo = serverInfos.get(position);
				OwnDialog.createChoice(
						context,
						"Do you really want to remove the server "
								+ adapter.getItem(position) + "?",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// A separate helper is opened just for this delete and closed
								// right after it.
								ServerDb serverDb = new ServerDb(context);
								serverDb.removeServerInfo(serverInfo.id);
								serverDb.close();
								serverInfos.remove(serverInfo);
								// List.remove with an object removes the first equal string, and
								// serverInfos has already lost its entry by this point.
								adapter.remove(getItem(position));
								adapter.notifyDataSetChanged();
							}
						}, null);
			}
		});

		ImageButton edit = (ImageButton) convertView.findViewById(R.id.edit_button);

		edit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, AddServer.class);
				// The extra carries the database id, not the list position.
				intent.putExtra("edit", serverInfos.get(position).id);
				context.startActivity(intent);
			}
		});

		TextView serverUrl = (TextView) convertView.findViewById(R.id.server_url);
		serverUrl.setText(serverList.get(position));
		serverUrl.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, FileList.class);
				// Tapping the text opens the file list for this entry, identified by its database
				// id.
				intent.putExtra("serverId", serverInfos.get(position).id);
				intent.putExtra("path", "");
				context.startActivity(intent);
			}
		});
		return convertView;
	}
}

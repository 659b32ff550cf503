/*
 * Binds a list of FileEntry objects to the rows of a ListView. Each row gets an icon, the entry
 * name and a line with the size and modification time. Directories use a fixed folder icon. For a
 * file, the adapter asks the PackageManager which activities can view that file type and uses the
 * icon of the last match, or a generic file icon if none can.
 */
package org.welvanex.fileaccess;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import org.welvanex.api.WelvaNexApi.FileEntry;

public class FileListAdapter extends BaseAdapter {

	private List<FileEntry> files;
	private LayoutInflater inflater;
	private Context context;
	private Drawable folderIcon = null;
	private Drawable fileIcon = null;

	FileListAdapter(List<FileEntry> files, Context context, LayoutInflater inflater) {
		this.files = files;
		this.inflater = inflater;
		this.context = context;
		// Both default icons are loaded once here and shared by every row.
		this.folderIcon = context.getResources().getDrawable(R.drawable.ic_folder);
		this.fileIcon = context.getResources().getDrawable(R.drawable.ic_file);
	}

	@Override
	public int getCount() {
		return files.size();
	}

	@Override
	public Object getItem(int idx) {
		return files.get(idx);
	}

	@Override
	public long getItemId(int idx) {
		return idx;
	}	

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;

		// A recycled row view is reused as is; every field is overwritten below, so no text or
		// icon from an earlier entry remains.
		if (v == null) {
			v = inflater.inflate(R.layout.file_item, null);
		}

		ImageView icon = (ImageView) v.findViewById(R.id.file_icon);
		TextView filename = (TextView) v.findViewById(R.id.file_name);
		TextView fileinfo = (TextView) v.findViewById(R.id.file_info);

		FileEntry entry = files.get(position);
		if (entry.isdir) {
			icon.setImageDrawable(folderIcon);
		} else {
			// This runs a PackageManager query each time a file row is bound, including when a
			// recycled row is rebound.
			Drawable intentIcon = getIconFromIntent(entry.name);

			if (intentIcon == null) {
				icon.setImageDrawable(fileIcon);
			} else {
				icon.setImageDrawable(intentIcon);
			}
		}

		filename.setText(entry.name);

		String fileInfoText = "";

		// A size of 0 or less adds no size text. The date is joined after two spaces, and with
		// neither value the info line is empty.
		if (entry.filesize > 0) {
			fileInfoText = formatSize(entry.filesize).toString();
		}
		if (entry.mod != null) {
			if (fileInfoText.length() > 0) {
				fileInfoText += "  ";
			}
			fileInfoText += "Modified: " + entry.mod;
		}
		fileinfo.setText(fileInfoText);

		return v;
	}

	@SuppressLint("DefaultLocale")
	private Drawable getIconFromIntent(String filename) {

		Uri.Builder builder = new Uri.Builder();
		builder.scheme("file").appendPath("sdcard").appendPath(filename);
		Uri uri = builder.build();
		Intent intent = new Intent(Intent.ACTION_VIEW);

		String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString()).toLowerCase();
		intent.setDataAndType(uri, MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));

		List<ResolveInfo> resolveInfos = context.getPackageManager().queryIntentActivities(intent,
				PackageManager.MATCH_DEFAULT_ONLY);
		if (resolveInfos != null && resolveInfos.size() > 0) {
			// With several matching activities, the icon of the last one in the returned list is
			// used.
			return resolveInfos.get(resolveInfos.size() - 1).loadIcon(context.getPackageManager());
		} else {
			return null;
		}
	}

	private CharSequence formatSize(long size) {
		String suffix = "bytes";
		double s = size;
		// Each step divides only when the value is strictly above 1024, so 1024 stays "1024.0
		// bytes" while 1536 becomes 1.5 and gives "1.5 KB" after rounding to two decimals.
		if (s > 1024) {
			s /= 1024;
			suffix = "KB";
		}

		if (s > 1024) {
			s /= 1024;
			suffix = "MB";
		}

		if (s > 1024) {
			s /= 1024;
			suffix = "GB";
		}
		if (s > 1024) {
			s /= 1024;
			suffix = "TB";
		}
		s = Math.round(s * 100.0) / 100.0;
		return s + " " + suffix;
	}

}

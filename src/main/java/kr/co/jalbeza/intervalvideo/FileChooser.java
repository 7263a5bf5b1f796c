package kr.co.jalbeza.intervalvideo;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * A dialog that lists one folder in name order, with a ".." row to go up. Tapping a folder opens
 * it; tapping a file hands it to the listener and closes the dialog.
 */
public class FileChooser {
	private static final String PARENT_DIR = "..";

	public interface FileSelectedListener {
		void fileSelected(File file);
	}

	private final Activity mActivity;
	private final Dialog mDialog;
	private final ListView mList;
	private final ArrayList<File> mEntries = new ArrayList<File>();
	private FileSelectedListener mFileListener;

	public FileChooser(Activity activity) {
		mActivity = activity;
		mDialog = new Dialog(activity);
		mList = new ListView(activity);
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				File chosenFile = mEntries.get(position);
				if (chosenFile.isDirectory()) {
					refresh(chosenFile);
				} else {
					if (mFileListener != null)
						mFileListener.fileSelected(chosenFile);
					mDialog.dismiss();
				}
			}
		});
		mDialog.setContentView(mList);
	}

	public FileChooser setFileListener(FileSelectedListener fileListener) {
		mFileListener = fileListener;
		return this;
	}

	public void showDialog() {
		mDialog.show();
	}

	// A folder that does not exist (yet) lists nothing but "..".
	public void refresh(File path) {
		File[] files = path.listFiles();
		if (files == null)
			files = new File[0];
		Arrays.sort(files);
		ArrayList<String> names = new ArrayList<String>();
		mEntries.clear();
		if (path.getParentFile() != null) {
			mEntries.add(path.getParentFile());
			names.add(PARENT_DIR);
		}
		for (File file : files) {
			mEntries.add(file);
			names.add(file.isDirectory() ? file.getName() + "/" : file.getName());
		}
		mDialog.setTitle(path.getPath());
		mList.setAdapter(new ArrayAdapter<String>(mActivity, android.R.layout.simple_list_item_1, names));
	}
}

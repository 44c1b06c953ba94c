/*
 * Shows a modal folder picker that starts at a given path, lets the user browse the directories
 * under the storage roots that QCL_StorageHelper reports, and passes the chosen absolute path to a
 * listener. show checks its inputs, builds an AlertDialog around a ListView and wires a
 * FolderAdapter. The adapter's folderChanged rebuilds the listing and stores the current absolute
 * path as the tag of the header TextView, and both the item click handler and the OK button read
 * that tag. A path outside every storage root makes the adapter list the roots themselves and
 * disables OK. Static fields hold the first root that isWritablePath rejects and an app-data
 * folder derived from it; show, the click handler and checkIsDefaultPath all share them.
 */
package com.zendavel.qmusic.setting;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zendavel.qmusic.R;
import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.common.NaturalOrderComparator;
import com.lanmetro.common.library.sdcard.QCL_File;
import com.lanmetro.common.library.sdcard.QCL_SAFFunc;
import com.lanmetro.common.library.sdcard.QCL_StorageHelper;
import com.lanmetro.common.library.util.QCL_AndroidDevice;
import com.lanmetro.common.library.util.QCL_AndroidVersion;
import com.lanmetro.debugtools.DebugLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

public class ChooseSDCardSubFolderDialog
{
	/**
	 * Set by show to "<read-only root>/Android/data/<package>/" when a rejected root is found.
	 * show never clears it, so a value from an earlier call stays when no root is rejected.
	 * checkIsDefaultPath treats an empty value as "no default folder".
	 */
	public static String mDefaultExternalStoragePath = "";
	/**
	 * Static, so it keeps the last rejected root across calls to show; empty until one is found.
	 */
	public static String mReadOnlySdcardPath = "";
	public static String mDefaultExternalStorageLocalFolderPath = "";
	/**
	 * Refreshed on each call to show, which returns false when it is null.
	 */
	protected static String mInternalStorgePath;

	private static final String UP_ONE_LEVEL = "..";

	public interface OnChooseFolderDialogListener
	{
		void onChooseFolder(String path);
	}

	/**
	 * Returns false and shows nothing when context or listener is null, when storage paths or the
	 * internal root are unavailable, or when a required layout view is missing. Otherwise it
	 * returns true once the dialog is showing. selectPath must be non-empty, and defaultFolder
	 * must be non-empty when given, because charAt(length - 1) is read from each without a check.
	 */
	public static boolean show(final Context context, final String selectPath, String defaultFolder, final OnChooseFolderDialogListener listener)
	{
		if (context == null || listener == null)
		{
			return false;
		}
		QCL_StorageHelper.determineStorageOptions(context);

		if (QCL_StorageHelper.getPaths() == null)
			return false;

		mInternalStorgePath = QCL_SAFFunc.getInternalStorageRoot();
		if (mInternalStorgePath == null)
			return false;

		// The list is built once per call and shared by the adapter and the click handler, so root
		// indexes agree between them.
		final List<String> sdCardsPathList = new ArrayList<>();
		for (int i = 0; i < QCL_StorageHelper.getPaths().length; i++)
		{
			sdCardsPathList.add(QCL_StorageHelper.getPaths()[i]);
		}

		String currentPath = selectPath;
		// Removes one trailing slash so that prefix checks and the "path + "/" + name" joins never
		// produce "//". For example, "/storage/emulated/0/Music/" becomes
		// "/storage/emulated/0/Music". Only a single slash is removed.
		if (currentPath.charAt(currentPath.length() - 1) == '/')
			currentPath = currentPath.substring(0, currentPath.length() - 1);

		if (defaultFolder != null)
		{
			if (defaultFolder.charAt(defaultFolder.length() - 1) == '/')
				defaultFolder = defaultFolder.substring(0, defaultFolder.length() - 1);
		}
		final LayoutInflater layoutInflater = LayoutInflater.from(context);
		View contentView = layoutInflater.inflate(R.layout.content_choose_folder, null);
		if (contentView == null)
		{
			return false;
		}
		final TextView currentFolderText = (TextView) contentView.findViewById(R.id.IDTV_CURRENT_FOLDER);
		if (currentFolderText == null)
		{
			return false;
		}

		ListView folderView = (ListView) contentView.findViewById(R.id.IDLV_FOLDERS);
		if (folderView == null)
		{
			return false;
		}

		// A theme id of 0 makes the builder use the default alert dialog theme.
		final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context, QCL_AndroidDevice.isSupportUiRounded() ? R.style.qbu_round_corners_dialog : 0);

		View customTitle = layoutInflater.inflate(R.layout.widget_alert_dialog_title, null);
		if (customTitle != null)
		{
			TextView title = (TextView) customTitle.findViewById(R.id.titleTextView);
			if (title != null)
				title.setText(context.getResources().getString(R.string.selectFolder));
			dialogBuilder.setCustomTitle(customTitle);
		}
		dialogBuilder.setView(contentView);
		dialogBuilder.setCancelable(true);

		dialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				// The tag holds the absolute path last passed to folderChanged, not the header
				// text. Below Lollipop, a path that is neither writable nor under the default app
				// folder only triggers a toast; the listener receives the path in every case.
				String tmpPath = (String) currentFolderText.getTag();
				if (!isWritablePath(context, tmpPath) && !checkIsDefaultPath(tmpPath) && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
				{
					CommonResource.toastMessage(context, context.getString(R.string.other_path_note), Toast.LENGTH_LONG);
				}

				dialog.dismiss();
				listener.onChooseFolder(tmpPath);
			}
		});

		dialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				dialog.dismiss();
			}
		});

		// The neutral button is added only when a default folder was given, and it returns that
		// folder with its trailing slash removed.
		if (defaultFolder != null)
		{
			final String folderDefault = defaultFolder;
			dialogBuilder.setNeutralButton(R.string.default_str, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton)
				{
					dialog.dismiss();
					listener.onChooseFolder(folderDefault);
				}
			});
		}

		final AlertDialog selectDialog = dialogBuilder.create();

		// Finds the first root that isWritablePath rejects and derives the app folder from it. For
		// example, root "/storage/ABCD-1234" with package "a.b" gives
		// "/storage/ABCD-1234/Android/data/a.b/localfolder/".
		for (int i = 0; i < sdCardsPathList.size(); i++)
		{
			if (!isWritablePath(context, sdCardsPathList.get(i)))
			{
				mReadOnlySdcardPath = sdCardsPathList.get(i);

				if (!mReadOnlySdcardPath.isEmpty())
				{
					mDefaultExternalStoragePath = mReadOnlySdcardPath + "/Android/data/" + context.getPackageName() + "/";
					mDefaultExternalStorageLocalFolderPath = mDefaultExternalStoragePath + "localfolder/";
				}

				break;
			}
		}

		final FolderAdapter folderAdapter = new FolderAdapter(context, mInternalStorgePath, sdCardsPathList, layoutInflater, currentFolderText);
		folderView.setAdapter(folderAdapter);
		folderView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Chooses the level for the next listing. It is 0 at the roots list; otherwise an
				// up entry gives the item's level minus one and a folder gives its level plus one.
				// A folder item at level 2 therefore leads to level 3.
				FolderItem thisTag = (FolderItem) folderAdapter.getItem(position);
				String txt = thisTag.name;
				int level = 0;
				if (txt.equals(UP_ONE_LEVEL))
				{
					if (folderAdapter.isInRoot() || folderAdapter.isIsSpecialProcess())
						level = 0;
					else
						level = ((FolderItem) folderAdapter.getItem(position)).level - 1;
				} else if (folderAdapter.isInRoot() || folderAdapter.isIsSpecialProcess())
				{
					level = 0;
				} else
				{
					level = ((FolderItem) folderAdapter.getItem(position)).level + 1;
				}
				if (txt == null)
					return;

				String path = (String) currentFolderText.getTag();
				// Handle OnClick in root directory.
				if (folderAdapter.isInRoot() && !txt.equals(UP_ONE_LEVEL))
				{
					// At the roots list, position is used directly as the index into
					// sdCardsPathList, matching the order in which folderChanged lists the roots;
					// that view is left unsorted.
					String sdcardRoot = sdCardsPathList.get(position);
						folderAdapter.folderChanged(selectDialog, sdcardRoot, level);
				} else if (folderAdapter.isIsSpecialProcess())
				{
					if (!mReadOnlySdcardPath.isEmpty() && txt.endsWith(String.format(context.getString(R.string.sdcard_default_path), getSdcardNumber(mReadOnlySdcardPath))))
					{
						if (!mDefaultExternalStorageLocalFolderPath.isEmpty())
						{
							QCL_File ddstorageFile = new QCL_File(context, mDefaultExternalStorageLocalFolderPath);
							ddstorageFile.mkdir();
						}
						selectDialog.dismiss();
						listener.onChooseFolder(mDefaultExternalStorageLocalFolderPath);
					} else if (!mReadOnlySdcardPath.isEmpty() && txt.endsWith(context.getString(R.string.other_path)))
					{
						folderAdapter.folderChanged(selectDialog, mReadOnlySdcardPath, level);
					} else
					{
						processUpOneLevel(selectDialog, folderAdapter, path, level);
					}
				} else if (path.equals("/"))
				{
					FolderItem clickItem = (FolderItem) folderAdapter.getItem(position);
					clickItem.path = path + txt;
					folderAdapter.folderChanged(selectDialog, clickItem.path, level);
				} else
				{
					// The up entry trims the last path segment through processUpOneLevel, which
					// keeps the level computed above.
					if (txt.equals(UP_ONE_LEVEL))
					{
						FolderItem clickItem = (FolderItem) folderAdapter.getItem(position);
						clickItem.path = path;
						processUpOneLevel(selectDialog, folderAdapter, path, level);
					} else
					{
						FolderItem clickItem = (FolderItem) folderAdapter.getItem(position);
						// Builds the child path from the tag, the stored current directory, plus
						// the clicked name.
						clickItem.path = path + "/" + txt;
						folderAdapter.folderChanged(selectDialog, clickItem.path, level);
					}
				}
			}
		});
		// getButton only returns the dialog's buttons after show, so the colour changes come after
		// it. The first folderChanged also runs after show, so that its getButton call can enable
		// or disable OK.
		selectDialog.show();
		selectDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(context.getResources().getColor(R.color.alert_dialog_button_color));
		selectDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(context.getResources().getColor(R.color.alert_dialog_button_color));
		selectDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(context.getResources().getColor(R.color.alert_dialog_button_color));
		folderAdapter.folderChanged(selectDialog, currentPath, 0);
		return true;
	}

	/**
	 * Cuts the path at its last slash, so "/storage/emulated/0" becomes "/storage/emulated". A
	 * slash at index 1 maps to "/". A slash at index 0, as in "/storage", gives "", which
	 * folderChanged turns into "/". A path with no slash leaves the listing unchanged.
	 */
	protected static void processUpOneLevel(AlertDialog selectDialog, FolderAdapter folderAd, String path, int level)
	{
		String retPath = null;
		int tmpIndex = path.lastIndexOf("/");
		if (tmpIndex < 0)
			return;
		if (tmpIndex == 1)
			retPath = "/";
		else
		{
			retPath = path.substring(0, tmpIndex);
		}
		folderAd.folderChanged(selectDialog, retPath, level);
	}


	/**
	 * The added slash lets the default folder itself match its own prefix, since
	 * "/x/Android/data/p" + "/" starts with "/x/Android/data/p/". It also stops a sibling such as
	 * "/x/Android/data/pq" from matching.
	 */
	public static boolean checkIsDefaultPath(String path)
	{
		path = path + "/";
		return !mDefaultExternalStoragePath.isEmpty() && path.startsWith(mDefaultExternalStoragePath);
	}

	/**
	 * Returns false for null. Below KitKat, any non-null path counts as writable. From KitKat on,
	 * it returns false if canWrite refuses the path. It also returns false if the absolute path
	 * contains "sdcard" and all of its digits joined together are not only zeros. So
	 * "/mnt/sdcard1/Music" yields "1" and returns false, while "/sdcard/0/Music" yields "0" and
	 * passes.
	 */
	public static boolean isWritablePath(Context context, String skyDrivePathOnLocal)
	{
		if (skyDrivePathOnLocal != null)
		{
			QCL_File cloudSkyDrivePathOnLocal = new QCL_File(context, skyDrivePathOnLocal);
			DebugLog.log("clickedFile.getAbsolutePath(): " + cloudSkyDrivePathOnLocal.getAbsolutePath());
			DebugLog.log("clickedFile.getPath(): " + cloudSkyDrivePathOnLocal.getPath());
			if (QCL_AndroidVersion.isKitKatOrLater())
			{
				if (!QCL_StorageHelper.canWrite(context, cloudSkyDrivePathOnLocal.getAbsolutePath()))
					return false;
				if (cloudSkyDrivePathOnLocal.getAbsolutePath().contains("sdcard"))
				{
					String sdCardNumber = Pattern.compile("[^0-9]").matcher(cloudSkyDrivePathOnLocal.getAbsolutePath()).replaceAll("").trim();
					if (sdCardNumber != null && !sdCardNumber.equals(""))
					{
						if (!sdCardNumber.matches("0*"))
							return false;
					}
				}
			}

			return true;
		}
		return false;
	}


	/**
	 * Returns the digits of the first slash-separated segment that has any, so "/mnt/sdcard2/x"
	 * gives "2". Null or empty input returns "1", and input with no digits at all returns "".
	 */
	private static String getSdcardNumber(String mSdcardFile)
	{
		String sdCardNumber = "1";
		if (mSdcardFile == null || mSdcardFile.equals(""))
			return sdCardNumber;
		String[] filePath = mSdcardFile.split("/");
		if (filePath != null && filePath.length > 0)
		{
			for (int i = 0; i < filePath.length; i++)
			{
				sdCardNumber = Pattern.compile("[^0-9]").matcher(filePath[i]).replaceAll("").trim();
				if (sdCardNumber != null && !sdCardNumber.equals(""))
				{
					break;
				}
			}
		}
		return sdCardNumber;
	}


	/**
	 * Holds the visible listing in mFoldersList. folderChanged is the only method that replaces
	 * it. It updates views and calls notifyDataSetChanged, so it runs on the UI thread, as every
	 * caller here does.
	 */
	protected static final class FolderAdapter extends BaseAdapter
	{

		private Context mContext = null;
		private List<String> mSDCardsPathList = null;
		private LayoutInflater mLayoutInflater = null;
		private TextView mFolderTextView = null;
		private List<FolderItem> mFoldersList = null;
		/**
		 * True while the roots list is shown instead of a directory inside a root.
		 */
		private boolean mIsInRoot = false;
		private boolean mIsSpecialProcess = false;
		private String mReadOnlySdcarPath = "";
		private String mInternalStorageRoot = null;
		public FolderAdapter(Context context, String internalStorageRoot, List<String> mSDCardsPathList, LayoutInflater mLayoutInflater, TextView mFolderTextView)
		{
			mContext = context;
			this.mLayoutInflater = mLayoutInflater;
			mInternalStorageRoot = internalStorageRoot;
			this.mSDCardsPathList = mSDCardsPathList;
			this.mFolderTextView = mFolderTextView;
			mFoldersList = new ArrayList<>();
			for (int i = 0; i < this.mSDCardsPathList.size(); i++)
			{
				if (!isWritablePath(context, this.mSDCardsPathList.get(i)))
				{
					mReadOnlySdcarPath = this.mSDCardsPathList.get(i);
					break;
				}
			}
		}

		protected boolean isInRoot()
		{
			return mIsInRoot;
		}

		protected boolean isIsSpecialProcess()
		{
			return mIsSpecialProcess;
		}

		/**
		 * Normalises a null or empty path to "/". It then picks the first root in list order that
		 * prefixes the path. If no root matches, it lists the roots, sets mIsInRoot and shows the
		 * local storage label. Otherwise it lists the path's children, preceded by an up entry.
		 */
		protected void folderChanged(AlertDialog selectDialog, String path, int level)
		{
			File[] files = null;
			String folderPathToShow = "";
			boolean isInSDCard = false;

			if (path == null || path.length() <= 0)
			{
				path = "/";
			}
			mFoldersList.clear();
			mIsSpecialProcess = false;
			int rootIndex = 0;
			for (rootIndex = 0; rootIndex < mSDCardsPathList.size(); rootIndex++)
			{
				if (path.startsWith(mSDCardsPathList.get(rootIndex)))
				{
					isInSDCard = true;
					break;
				}
			}
			if (!isInSDCard)
			{
				mIsInRoot = true;
				files = new QCL_File[mSDCardsPathList.size()];
				for (int i = 0; i < mSDCardsPathList.size(); i++)
				{
					files[i] = new QCL_File(mContext, mSDCardsPathList.get(i));
				}

				folderPathToShow = mContext.getString(R.string.str_local_storage);
			} else
			{
				mIsInRoot = false;
				// "/storage/emulated/0" splits into "", "storage", "emulated" and "0". Any
				// absolute path with at least one segment splits into two or more parts, so it
				// gets an up entry.
				String[] slicedString = path.split("/");
				if (slicedString.length > 1)
					mFoldersList.add(new FolderItem(UP_ONE_LEVEL, level));
				String sdcardRoot = mSDCardsPathList.get(rootIndex);
				// Builds the header text. The internal root is replaced by "<local>/<internal>"
				// labels. For another root, its parent directory is replaced by the local label,
				// so root "/storage/ABCD-1234" shows "/storage/ABCD-1234/Music" as
				// "<local>/ABCD-1234/Music". replace substitutes every occurrence.
				if (sdcardRoot.startsWith(mInternalStorageRoot))
				{
					folderPathToShow = path.replace(mInternalStorageRoot, mContext.getString(R.string.str_local_storage) + "/" + mContext.getString(R.string.str_internal_storage));
				} else
				{
					folderPathToShow = path.replace(sdcardRoot.subSequence(0, sdcardRoot.lastIndexOf("/")), mContext.getString(R.string.str_local_storage));
				}
				QCL_File files_tmp = new QCL_File(mContext, path);
				files = files_tmp.listFiles();
			}
			if (selectDialog != null)
			{
				Button otherButton = selectDialog.getButton(AlertDialog.BUTTON_POSITIVE);
				if (otherButton != null)
				{
					// OK is enabled only inside a root, because at the roots list the tag holds a
					// path outside every root.
					otherButton.setEnabled(isInSDCard);
				}
			}

			if (files != null && files.length > 0)
			{
				String folder = "";
				for (int i = 0; i < files.length; i++)
				{
					folder = files[i].getPath().replace(path + "/", "");
					// Keeps only directories that are not hidden. The internal root appears under
					// its label rather than its folder name, and every entry gets the incoming
					// level.
					if (files[i].isDirectory() && !files[i].isHidden())
					{
						if (files[i].getPath().equals(mInternalStorageRoot))
						{
							mFoldersList.add(new FolderItem(mContext.getString(R.string.str_internal_storage), level));
						} else
							mFoldersList.add(new FolderItem(files[i].getName(), level));

					}
				}
			}
			// Sorting happens only inside a root, which keeps the roots view in sdCardsPathList
			// order for the click handler. A comparison with the up entry on the right always
			// reports the left item as greater, which moves the up entry toward the front. All
			// other pairs use NaturalOrderComparator.
			if (isInSDCard)
				Collections.sort(mFoldersList, new Comparator<FolderItem>()
				{
					@Override
					public int compare(FolderItem lhs, FolderItem rhs)
					{
						if (UP_ONE_LEVEL.equals(rhs.name))
							return 1;
						return new NaturalOrderComparator().compare(lhs.name, rhs.name);
					}
				});
			mFolderTextView.setText(folderPathToShow);
			// The tag must be the absolute path, because the click handler and the OK button build
			// and return paths from it.
			mFolderTextView.setTag(path);
			notifyDataSetChanged();
		}

		@Override
		public int getCount()
		{
			return mFoldersList == null ? 0 : mFoldersList.size();
		}

		@Override
		public Object getItem(int position)
		{
			if (position >= 0 && position < getCount())
				return mFoldersList.get(position);
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		/**
		 * Reuses convertView when given. The up entry gets the back icon and a transparent
		 * background, and only items built with isSelected true get the focused background.
		 * Outside special mode the main layout is shown and the centred layout is hidden.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View retView = convertView;
			if (retView == null)
			{
				retView = mLayoutInflater.inflate(R.layout.element_folder_listview_item, null);
			}

			if (retView == null)
			{
				return null;
			}

			FolderItem thisTag = (FolderItem) getItem(position);
			String itemTitle = thisTag.name;
			// Folder icon
			ImageView listImage = (ImageView) retView.findViewById(R.id.listImage);
			if (listImage != null)
			{
				if (UP_ONE_LEVEL.equals(itemTitle))
					listImage.setImageResource(R.drawable.ic_icon_goback);
				else
					listImage.setImageResource(R.drawable.ic_icon_button_nav_folder_focus);
				listImage.setVisibility(View.VISIBLE);
			}
			LinearLayout itemsOutForm = (LinearLayout) retView.findViewById(R.id.ItemOutForm);
			if (UP_ONE_LEVEL.equals(itemTitle) || !thisTag.isSelected)
			{
				itemsOutForm.setBackgroundResource(R.drawable.tranparent);
			} else
			{
				itemsOutForm.setBackgroundResource(R.drawable.abc_list_focused_holo);
			}

			LinearLayout mainInfolayout = (LinearLayout) retView.findViewById(R.id.linearLayout_MainInfo);
			LinearLayout mainInfoCenterlayout = (LinearLayout) retView.findViewById(R.id.linearLayout_MainInfoCenter);

			TextView itemTextView = (TextView) retView.findViewById(R.id.ItemTitle);
			if (itemTextView != null)
			{
				itemTextView.setText(itemTitle);
				if (mIsSpecialProcess)
				{
					if (itemTitle.equals(UP_ONE_LEVEL))
					{
						mainInfolayout.setVisibility(View.GONE);
						mainInfoCenterlayout.setVisibility(View.GONE);
					} else
					{
						itemTextView.setVisibility(View.VISIBLE);
						if (listImage != null)
						{
							listImage.setVisibility(View.GONE);
						}
						TextView itemTextCenterView = (TextView) retView.findViewById(R.id.ItemTitleCenter);
						if (itemTextCenterView != null)
						{
							itemTextCenterView.setText(itemTitle);
						}
						mainInfolayout.setVisibility(View.GONE);
						mainInfoCenterlayout.setVisibility(View.VISIBLE);
					}

				} else
				{
					itemTextView.setVisibility(View.VISIBLE);
					mainInfolayout.setVisibility(View.VISIBLE);
					mainInfoCenterlayout.setVisibility(View.GONE);
				}
			}

			return retView;
		}
	}

	public static final class FolderItem
	{
        /**
         * Display label: a folder name, the internal-storage label, or "..".
         */
        String name = null;
        /**
         * Filled only by the click handler, with the path the click navigates to.
         */
        String path = null;
		boolean isSelected = false;
		/**
		 * Depth counter that the click handler raises or lowers by one for each step.
		 */
		int level = 0;

		public FolderItem(String name, int level)
		{
			this.name = name;
			this.level = level;
		}

		public FolderItem(String name, boolean isSelected)
		{
			this.name = name;
			this.isSelected = isSelected;
		}

		public String getName()
		{
			return name;
		}

		public String getPath()
		{
			return path;
		}

		public int getLevel()
		{
			return level;
		}
	}
}

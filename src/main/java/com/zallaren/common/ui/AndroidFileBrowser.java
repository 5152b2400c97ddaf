/*
 * Presents a list-based browser over the device's file tree and returns a picked file to the
 * caller through the activity result, optionally asking a static listener first. onCreate finds
 * the list, requests storage permission and calls navigateToStart, which sets rootPath and passes
 * a start directory to navigateTo; navigateTo records currentDir and calls populateList, which
 * builds FileEntry rows, sorts them and installs a FileListAdapter whose FileRowView rows draw
 * them. The static currentDir, selectionListener and instance fields are shared with the row
 * views' click handlers, which reach the activity through instance rather than their context.
 * finish clears the listener and selection, and sets RESULT_OK with the file's Uri when a file was
 * picked.
 */
package com.zallaren.common.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.permission.PermissionRequester;
import app.util.AndroidUtils;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import res.ArrayIds;
import res.DrawableIds;
import res.LayoutIds;
import res.StringIds;
import res.ViewIds;

/**
 * Android file browser, can pretend to be a file picker.
 */
public class AndroidFileBrowser extends Activity {

    /**
     * These static flags are read when the activity is created (showTitleBar,
     * transparentBackground) and when parent rows are built (largeIcons), so they must be set
     * before the browser starts to take effect.
     */
    public static boolean showTitleBar = false;
    public static boolean transparentBackground = false;
    public static boolean largeIcons = false;


    /**
     * Callback interface for file events.
     */
    public interface FileSelectionListener {
        /**
         * Fired when a file is selected/chosen.
         *
         * @param file The file
         * @return should we close the browser
         */
        boolean onFileChosen(File file);

        /**
         * Fired when a directory is chosen.
         *
         * @param file The dir
         * @return should we close the browser instead of opening the directory
         */
        boolean onDirectoryChosen(File file, boolean forceClose);
    }

    /**
     * Assigned in onCreate before navigateToStart runs, because populateList sets its adapter.
     */
    ListView listView;
    /**
     * The adapter holds this same list object, and item clicks index into it by position, so it
     * must stay in the sorted order the adapter shows.
     */
    private final List<FileEntry> entries = new ArrayList<FileEntry>();
    /**
     * The parent of the external storage directory, or "/" after a fallback; populateList compares
     * currentDir's parent against it to decide when to fall back to "/mnt".
     */
    private String rootPath = null;
    /**
     * Static so the FileRowView confirm handler can read it; it names the directory whose listing
     * is shown.
     */
    private static File currentDir;




    /** Shows the given directory, or finishes if it is not a browsable directory. */
    private void navigateTo(File dir) {
        // Any exception, including one from a null dir, is printed and swallowed instead of
        // crashing the activity.
        try {
        // The root "/" is never listed: reaching it, or any non-directory, closes the browser, so
        // going up from "/mnt" to "/" finishes the activity.
        if (dir.isDirectory() && !dir.getPath().toString().equals("/")) {
            String tempCurrentFilePath = dir.getAbsolutePath();
            setTitle(tempCurrentFilePath);
            currentDir = dir;
            // Clears the directory that onItemClick just stored, so opening a folder does not
            // become the returned result.
            selectedFile = null;
            // listFiles returns null when the directory cannot be read; populateList then shows
            // only the parent row.
            populateList(dir.listFiles(fileFilter));
        } else {
            finish();
        }
        }catch(Exception e){e.printStackTrace();}
    }


    /**
     * With storage at "/storage/emulated/0", rootPath becomes "/storage/emulated" and browsing
     * starts in "/storage/emulated/0"; when rootPath is blank, browsing starts at "/mnt" with
     * rootPath "/".
     */
    private void navigateToStart() {
        File storageDir = AndroidUtils.getExternalStorageDir();
        if (storageDir != null) {
            rootPath = storageDir.getParent();
        }

        File fileDir = null;
        if (!AndroidUtils.isBlank(rootPath)) {
            fileDir = AndroidUtils.getExternalStorageDir();

        } else {
            rootPath = "/";
            fileDir = new File("/mnt");

        }


        navigateTo(fileDir);

    }


    /**
     * Set by item clicks and the confirm icon and read by finish; null means finish leaves the
     * activity result untouched.
     */
    private File selectedFile = null;


    /**
     * Fills the list with the given files, plus an entry for the parent directory.
     */
    private void populateList(File[] files) {
        // Clears the shared list in place, so the adapter already attached to listView sees the
        // same object until a new adapter replaces it.
        entries.clear();
        
        // A top-level directory gets no parent row; the parent row carries no File, which is how
        // onItemClick recognises it.
        if (currentDir.getParent() != null) {
            // The cast requires the resource to be a bitmap drawable; it is scaled to 40x40 pixels
            // to match the type icons.
            Bitmap upIcon = (((BitmapDrawable) this.getResources().getDrawable(DrawableIds.upFolderIcon)).getBitmap());
            BitmapDrawable upIconScaled = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(upIcon,
                 40, 40, true));
            entries.add(new FileEntry(getString(StringIds.parentFolderLabel), true, (upIconScaled), this));
        }


        // A null listing skips both the rows and the empty-folder fallback, leaving just the
        // parent row.
        if (files != null) {
            for (File file : files) {
                // Entries that are neither a directory nor a regular file are not listed.
                if (file.isDirectory() || file.isFile()) {
                    entries.add(new FileEntry(file, this));
                }
            }

            // Fewer than 2 entries means at most the parent row, so the folder is empty after
            // filtering. If that folder sits directly under rootPath and is not "/mnt" itself, the
            // browser falls back to "/mnt". With root "/storage/emulated", an empty
            // "/storage/emulated/0" leads to "/mnt".
            if (entries.size() < 2 && currentDir.getParent() != null && currentDir.getParent().equals(rootPath)
                    && !currentDir.getPath().equals("/mnt")) {
                rootPath = "/";
                navigateTo(new File("/mnt"));
                return;
            }
        }
        // Sorting runs after the fallback check; the parent row counts as a directory, so it sorts
        // among folders by its label rather than always appearing first.
        Collections.sort(entries);
       // A fresh adapter is built on every navigation, backed by the shared entries list.
       FileListAdapter adapter = new FileListAdapter(AndroidFileBrowser.this);
       adapter.setItems(entries);

        listView.setAdapter(adapter);

    }

    /**
     * Hides children of "/mnt" that are directories with no entries or an unreadable listing;
     * everything else passes. Example: an empty "/mnt/usb" is hidden, while "/mnt/usb/a.txt"
     * passes because its parent is not "/mnt".
     */
    private final FileFilter fileFilter = new FileFilter() {
        @Override
        public boolean accept(File pathname) {
            boolean accept =
                    pathname.getParent() == null
                            || !pathname.getParent().equals("/mnt")
                            || !pathname.isDirectory()
                            || (pathname.list() != null && pathname.list().length != 0);
            return accept;
        }
    };


    /**
     * Reports whether the developer option that destroys activities on leave is on; both SDK
     * branches read the same key with a default of 0, so a missing value counts as off.
     */
    private boolean isAlwaysFinishEnabled() {
        boolean enabledSettings = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if ((Settings.System.getInt(getApplicationContext().getContentResolver(),
                    Settings.System.ALWAYS_FINISH_ACTIVITIES, 0) == 1)) {
                enabledSettings = true;
            }
        } else {
            if ((Settings.System.getInt(getApplicationContext().getContentResolver(),
                    Settings.System.ALWAYS_FINISH_ACTIVITIES, 0) == 1)) {
                enabledSettings = true;
            }

        }
        return enabledSettings;
    }

    /**
     * Static, so it must be set before the browser starts; finish clears it, so each listener
     * lasts one browsing session.
     */
    private static FileSelectionListener selectionListener;

    public static void setSelectionListener(FileSelectionListener listener) {
        AndroidFileBrowser.selectionListener = listener;
    }



    /**
     * Going up from a directory directly under "/" reaches "/", which navigateTo treats as a
     * reason to finish.
     */
    private void navigateUp() {
        if (currentDir.getParent() != null) {
            navigateTo(currentDir.getParentFile());
        }
    }

    /**
     * Reached from item clicks, both row icons, and navigateTo on an invalid directory.
     */
    @Override
    public void finish() {
        AndroidUtils.unregisterActivity(this);

        // A picked file yields RESULT_OK with its Uri, a picked directory yields RESULT_OK with no
        // data, and no selection keeps the default cancelled result.
        if (selectedFile != null) {
            if (selectedFile.isFile()) {
                setResult(RESULT_OK, new Intent().setData(Uri.fromFile(selectedFile)));
            } else {
                setResult(RESULT_OK, null);
            }
        }
        // Cleared so a later browser session does not reuse this listener.
        selectionListener = null;
        selectedFile = null;
        super.finish();
    }

    /**
     * Row model for either a real file or directory, or the parent row whose file is null. The
     * file constructor sets a type icon and empty action icons; the parent constructor sets the
     * up, arrow and confirm icons and no type icon.
     */
    private static class FileEntry implements Comparable<FileEntry> {
        private final File file;
        private final Drawable arrowIcon;
        private final Drawable confirmIcon;
        private final String name;

        private final boolean directory;
        /** Type Icon */
        private Drawable typeIcon;
        /** Up Icon */
        private Drawable upIcon;

        /**
         * Matching is a case-sensitive endsWith, and the first matching suffix wins.
         */
        private static boolean matchesAnySuffix(String fileName, String[] suffixes) {
            for (String suffix : suffixes) {
                if (fileName.endsWith(suffix)) {
                    return true;
                }
            }
            return false;
        }

        public FileEntry(File file, Context context) {
            this.file = file;
            // File rows get empty placeholder drawables in the confirm and close slots.
            arrowIcon = (context.getResources().getDrawable(DrawableIds.emptyIcon));
            confirmIcon = (context.getResources().getDrawable(DrawableIds.emptyIcon));
            name = file.getName();
            directory = file.isDirectory();
            // Directories are checked first, so a folder whose name ends in a listed suffix still
            // gets the folder icon.
            if (file.isDirectory()) {
                this.typeIcon = context.getResources().getDrawable(DrawableIds.folderIcon);
            } else {

                String fileName = file.getName();
                // The lists are tried in order, so a name matching both the first and third lists
                // gets the first type's icon.
                if (matchesAnySuffix(fileName, context.getResources().getStringArray(ArrayIds.firstTypeSuffixes))) {
                    this.typeIcon = context.getResources().getDrawable(DrawableIds.firstTypeIcon);
                } else if (matchesAnySuffix(fileName, context.getResources().getStringArray(ArrayIds.secondTypeSuffixes))) {
                    this.typeIcon = context.getResources().getDrawable(DrawableIds.secondTypeIcon);
                } else if (matchesAnySuffix(fileName, context.getResources().getStringArray(ArrayIds.thirdTypeSuffixes))) {
                    this.typeIcon = context.getResources().getDrawable(DrawableIds.thirdTypeIcon);
                } else if (matchesAnySuffix(fileName, context.getResources().getStringArray(ArrayIds.fourthTypeSuffixes))) {
                    this.typeIcon = context.getResources().getDrawable(DrawableIds.fourthTypeIcon);
                } else if (matchesAnySuffix(fileName, context.getResources().getStringArray(ArrayIds.fifthTypeSuffixes))) {
                    this.typeIcon = context.getResources().getDrawable(DrawableIds.fifthTypeIcon);
                } else if (matchesAnySuffix(fileName, context.getResources().getStringArray(ArrayIds.sixthTypeSuffixes))) {
                    this.typeIcon = context.getResources().getDrawable(DrawableIds.sixthTypeIcon);
                } else if (matchesAnySuffix(fileName, context.getResources().getStringArray(ArrayIds.seventhTypeSuffixes))) {
                    this.typeIcon = context.getResources().getDrawable(DrawableIds.seventhTypeIcon);
                } else if (matchesAnySuffix(fileName, context.getResources().getStringArray(ArrayIds.eighthTypeSuffixes))) {
                    this.typeIcon = context.getResources().getDrawable(DrawableIds.eighthTypeIcon);
                } else {
                    this.typeIcon = context.getResources().getDrawable(DrawableIds.fileIcon);
                }
            }
            // Requires every type icon to be a bitmap drawable; each is rescaled to 40x40 pixels.
            Bitmap typeIconBmp = (((BitmapDrawable) this.typeIcon).getBitmap());
            this.typeIcon = new BitmapDrawable(context.getResources(),
                    Bitmap.createScaledBitmap(typeIconBmp, 40, 40, true));
        }


        /**
         * Builds the parent row; typeIcon stays null, so that row shows no type image.
         */
        public FileEntry(String name, boolean directory, Drawable upIcon, Context context) {
            this.upIcon = upIcon;
            this.name = name;
            this.directory = directory;
            this.file = null;

            // With largeIcons the confirm icon is a 50x50 image; otherwise it is the empty
            // placeholder, though its click handler still runs.
            if (largeIcons) {
                Bitmap confirmIconBitmap = (((BitmapDrawable) context.getResources().getDrawable(DrawableIds.largeConfirmIcon)).getBitmap());
                this.confirmIcon = new BitmapDrawable(context.getResources(),
                     Bitmap.createScaledBitmap(confirmIconBitmap, 50, 50, true));
            } else {
                this.confirmIcon = (context.getResources().getDrawable(DrawableIds.emptyIcon));
            }

            Bitmap arrowIconBitmap = (((BitmapDrawable) context.getResources().getDrawable(DrawableIds.arrowIcon)).getBitmap());

            this.arrowIcon = new BitmapDrawable(context.getResources(),
                    Bitmap.createScaledBitmap(arrowIconBitmap, 40, 40, true));
        }

        /**
         * Directories order before files, then names compare case-insensitively: a folder "Music"
         * precedes "a.txt", and "alpha" precedes "Beta". A null name on either side throws
         * IllegalArgumentException.
         */
        @Override
        public int compareTo(FileEntry another) {

            if (name == null || another == null || another.getName() == null) {
                throw new IllegalArgumentException();
            }
            if (directory && !another.directory) {
                return -1;
            } else if (!directory && another.directory) {
                return 1;
            } else {
                return name.toLowerCase().compareTo(another.getName().toLowerCase());
            }
        }

        /**
         * Returns the confirm icon.
         *
         * @return The icon.
         */
        public Drawable getConfirmIcon() {
            return confirmIcon;
        }

        /**
         * Returns the encapsulated file.
         *
         * @return The file.
         */
        public File getFile() {
            return file;
        }

        /**
         * Returns the icon associated with the file type.
         */
        public Drawable getTypeIcon() {
            return typeIcon;
        }

        /**
         * This method returns the icon used to display the arrow pointing up to the parent directory.
         */
        public Drawable getUpIcon() {
            return upIcon;
        }

        /**
         * Returns the arrow icon.
         */
        public Drawable getArrowIcon() {
            return arrowIcon;
        }

        /**
         * Gets the name of the file/directory.
         *
         * @return The name
         */
        public String getName() {
            return name;
        }

    }

    /**
     * A vertical row: an upper strip with the up, confirm and close icons, and a lower line with
     * the type icon and name. Row icons come from its FileEntry; the click handlers act on the
     * static activity state, not on the entry.
     */
    private static final class FileRowView extends LinearLayout {
        private final ImageView leftIcon;
        private final ImageView actionIcon;
        private final ImageView closeIcon;
        private final ImageView typeIcon;
        private final TextView nameLabel;

        /**
         * Constructor
         *
         * @param context
         * @param entry The {@link FileEntry}.
         */
        public FileRowView(Context context, final FileEntry entry) {
            super(context);

            setOrientation(VERTICAL);
            setGravity(Gravity.CENTER_VERTICAL);
            setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

            LinearLayout iconLayout = new LinearLayout(context);
            iconLayout.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
            iconLayout.setGravity(Gravity.CENTER);
            iconLayout.setOrientation(HORIZONTAL);
            leftIcon = new ImageView(context);
            leftIcon.setImageDrawable(entry.getUpIcon());

            actionIcon = new ImageView(context);
            actionIcon.setImageDrawable(entry.getConfirmIcon());
            actionIcon.setPadding(20, 0, 0, 0);
            // With no listener, or one whose onDirectoryChosen returns true with forceClose set,
            // the shown directory becomes the selection and the browser closes, giving RESULT_OK
            // without data.
            actionIcon.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (selectionListener == null || selectionListener.onDirectoryChosen(currentDir, true)) {
                        ((AndroidFileBrowser) instance).selectedFile = currentDir;
                        instance.finish();
                    }
                }
            });

            closeIcon = new ImageView(context);
            closeIcon.setImageDrawable(entry.getArrowIcon());
            closeIcon.setPadding(20, 0, 0, 0);
            // Closes the browser with whatever selectedFile currently holds.
            closeIcon.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    instance.finish();
                }
            });


            iconLayout.addView(leftIcon);
            iconLayout.addView(actionIcon);
            iconLayout.addView(closeIcon);
            
            LinearLayout textLayout = new LinearLayout(context);
            textLayout.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
            textLayout.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            // Paddings here are raw pixel values, not density-scaled.
            textLayout.setPadding(55, 10, 0, 10);

            typeIcon = new ImageView(context);
            typeIcon.setImageDrawable(entry.getTypeIcon());

            nameLabel = new TextView(context);
            nameLabel.setSingleLine(true);
            nameLabel.setHorizontalFadingEdgeEnabled(true);
            // Long names are kept to one line with a faded edge.
            nameLabel.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            nameLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            nameLabel.setText(entry.getName());
            nameLabel.setTextColor(Color.WHITE);
            nameLabel.setPadding(20, 0, 0, 0);
            
            textLayout.addView(typeIcon);
            textLayout.addView(nameLabel);
            addView(iconLayout);
            addView(textLayout);
        }

        /**
         * These setters let the adapter refill a recycled row for a different entry.
         */
        public void setActionIcon(Drawable d) {
            actionIcon.setImageDrawable(d);
        }

        public void setTypeIcon(Drawable d) {
            typeIcon.setImageDrawable(d);
        }

        public void setLeftIcon(Drawable d) {
            leftIcon.setImageDrawable(d);
        }

        public void setCloseIcon(Drawable d) {
            closeIcon.setImageDrawable(d);
        }

        public void setName(String name) {
            nameLabel.setText(name);
        }
    }

    private static class FileListAdapter extends BaseAdapter {
        private final Context context;

        private List<FileEntry> items = new ArrayList<FileEntry>();

        public FileListAdapter(Context context) {
            this.context = context;
        }

        /**
         * Keeps the caller's list by reference rather than copying it.
         */
        public void setItems(List<FileEntry> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are plain positions and change when the list is rebuilt.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            FileRowView rowView;

            // Recycled rows get all five values rewritten, since parent rows and file rows set
            // different icons; the click handlers do not depend on the entry, so they stay valid.
            if (convertView == null) {
                rowView = new FileRowView(context, items.get(position));
            } else {
                rowView = (FileRowView) convertView;
                rowView.setName(items.get(position).getName());
                rowView.setLeftIcon(items.get(position).getUpIcon());
                rowView.setTypeIcon(items.get(position).getTypeIcon());
                rowView.setCloseIcon(items.get(position).getArrowIcon());
                rowView.setActionIcon(items.get(position).getConfirmIcon());
            }

            return rowView;
        }

    }

    /**
     * Set in onCreate and read by row click handlers to reach the activity.
     */
    public static Activity instance;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.fileBrowser);
        this.listView = (ListView) findViewById(ViewIds.fileList);

        // Must be set before rows are created and clicked, because their handlers call
        // instance.finish().
        instance = this;
        AndroidUtils.setupActivityWindow(this, showTitleBar, transparentBackground, true);
        PermissionRequester.requestStoragePermission(this, true);
        navigateToStart();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes entries in the same sorted order the adapter shows.
                selectedFile = entries.get(position).getFile();
               
                // A null file marks the parent row.
                if (selectedFile == null) {
                    navigateUp();
                } else {
                    // Without a listener a directory opens and a file closes the browser with it
                    // as result. With a listener a file closes only if onFileChosen returns true,
                    // and a directory closes the browser when onDirectoryChosen returns true,
                    // otherwise it opens.
                    if (selectionListener == null) {
                        // No listener: open directories, finish on anything else
                        if (selectedFile.isDirectory()) {
                            navigateTo(selectedFile);
                            return;
                        }
                    } else {
                        // Alternative action mode, notify listener and let the
                        // implementation decide what to do
                        if (!selectedFile.isDirectory()) {
                            if (!selectionListener.onFileChosen(selectedFile)) {
                                // The declined file stays in selectedFile, so a later close still
                                // returns it.
                                return;
                            }
                        } else {
                            if (!selectionListener.onDirectoryChosen(selectedFile, false)) {
                                navigateTo(selectedFile);
                                return;
                            }
                        }
                    }
                    finish();
                }

            }
        });
    }

    @Deprecated
    @Override
    protected Dialog onCreateDialog(int id) {
        // Id 1012 is the prompt shown by onResume, offering the developer settings screen; other
        // ids go to the superclass.
        switch (id) {
        case 1012:
            return new AlertDialog.Builder(this).setMessage(StringIds.alwaysFinishMessage).setTitle(StringIds.alwaysFinishTitle)
                    .setNegativeButton(StringIds.cancelLabel, null)
                    .setPositiveButton(StringIds.openSettingsLabel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Go to where you can enable Don't Keep Activities
                            startActivityForResult(new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS), 0);
                        }
                    }).create();
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onResume() {
        // Checked on each resume, so the prompt appears again after returning from settings while
        // the option stays on.
        if (isAlwaysFinishEnabled()) {
            showDialog(1012);
        }
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Only clears the reference if it still points here, so a newer browser's instance is not
        // wiped by an older one being destroyed.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }
   
}

/*
 * Receives the file browser's choice and writes the chosen absolute path into the text field held
 * by the BrowseClickListener.
 */
package app.util;

import com.zallaren.common.ui.AndroidFileBrowser;

import java.io.File;

class FileSelectListener implements AndroidFileBrowser.FileSelectionListener {
    final BrowseClickListener browse;

    FileSelectListener(BrowseClickListener browse) {
        this.browse = browse;
    }

    @Override
    public boolean onFileChosen(File file) {
        browse.text.setText(file.getAbsolutePath());
        return true;
    }

    @Override
    public boolean onDirectoryChosen(File dir, boolean empty) {
        // A directory is taken only with large icons and only when it is empty; the return value
        // is that flag.
        if (browse.largeIcons) {
            if (empty) {
                browse.text.setText(dir.getAbsolutePath());
            }
            return empty;
        } else {
            return false;
        }
    }
}

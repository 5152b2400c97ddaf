/*
 * Callbacks for clicks on a view and a file, and changes in whether any file is selected.
 */
package com.lordalia.efss.listeners;

import android.view.View;

import com.lordalia.efss.models.EFSSFileModel;

public interface ItemClickListener {
    void onItemClick(View view, int itemPosition);
    void onFileClick(View view, EFSSFileModel file);
    void onSelectionChanged(boolean hasSelectedFiles);
}

/*
 * Callback for download progress and state change events, each keyed by file.
 */
package com.lordalia.efss.listeners;

import com.lordalia.efss.models.EFSSFileModel;

public interface DownloadListener {
    void onProgress(String fileId, int progress);

    void onStatusChanged(String action, EFSSFileModel file);
}

/*
 * Checked exception thrown when the current network does not suit a download's required type.
 */
package com.lordalia;

public class DownloadNetworkException extends Exception
{
    DownloadNetworkException()
    {
        super("Download of file is not supported with current network");
    }
}

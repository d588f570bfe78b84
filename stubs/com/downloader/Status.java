// Stand-in for PRDownloader's Status (com.downloader). UNKNOWN: no such download (never started,
// finished, failed or cancelled).
package com.downloader;

public enum Status {
    RUNNING,
    PAUSED,
    UNKNOWN
}

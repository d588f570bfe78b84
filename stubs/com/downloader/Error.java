// Stand-in for PRDownloader's Error (com.downloader): what onError receives when a download fails.
package com.downloader;

public class Error {
}

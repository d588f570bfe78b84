// Stand-in for PRDownloader's DownloadRequest (com.downloader): one download of url into
// dirPath/fileName. Bytes go to fileName + ".temp" first, renamed when complete, so the file only
// shows up under its name once it is whole. Resume asks for the rest with a Range header and starts
// over if the server sends the whole file again.
package com.downloader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadRequest {

    private final String url;
    private final File file;
    private final File tempFile;
    private int downloadId;
    volatile Status status = Status.RUNNING;
    /** The thread allowed to write; null while paused, after cancel and at the end. */
    private volatile Thread worker;
    /** The last thread started; the next one waits for it to end. */
    private Thread thread;

    private OnStartOrResumeListener onStartOrResumeListener;
    private OnPauseListener onPauseListener;
    private OnCancelListener onCancelListener;
    private OnProgressListener onProgressListener;
    private OnDownloadListener onDownloadListener;

    DownloadRequest(String url, String dirPath, String fileName) {
        this.url = url;
        this.file = new File(dirPath, fileName);
        this.tempFile = new File(dirPath, fileName + ".temp");
    }

    public DownloadRequest setOnStartOrResumeListener(OnStartOrResumeListener listener) {
        onStartOrResumeListener = listener;
        return this;
    }

    public DownloadRequest setOnPauseListener(OnPauseListener listener) {
        onPauseListener = listener;
        return this;
    }

    public DownloadRequest setOnCancelListener(OnCancelListener listener) {
        onCancelListener = listener;
        return this;
    }

    public DownloadRequest setOnProgressListener(OnProgressListener listener) {
        onProgressListener = listener;
        return this;
    }

    public int start(OnDownloadListener listener) {
        onDownloadListener = listener;
        // The id comes from a counter, so starting the same url and file twice gives two ids,
        // whereas PRDownloader derives the id from url, dirPath and fileName.
        downloadId = PRDownloader.lastId.incrementAndGet();
        PRDownloader.requests.put(downloadId, this);
        // Each start or resume gets a new thread and reads RUNNING at once, while PRDownloader
        // queues requests on its executor and reports QUEUED until one runs.
        startWorker(true);
        return downloadId;
    }

    synchronized void pause() {
        status = Status.PAUSED;
        worker = null;
        PRDownloader.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (onPauseListener != null) {
                    onPauseListener.onPause();
                }
            }
        });
    }

    synchronized void resume() {
        startWorker(false);
    }

    synchronized void cancel() {
        PRDownloader.requests.remove(downloadId);
        worker = null;
        final Thread previous = thread;
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                join(previous);
                tempFile.delete();
                PRDownloader.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (onCancelListener != null) {
                            onCancelListener.onCancel();
                        }
                    }
                });
            }
        });
        thread.start();
    }

    private synchronized void startWorker(final boolean fresh) {
        status = Status.RUNNING;
        // posted before the worker starts, so the start reaches the main thread before any progress
        PRDownloader.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (onStartOrResumeListener != null) {
                    onStartOrResumeListener.onStartOrResume();
                }
            }
        });
        final Thread previous = thread;
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                join(previous);
                download(fresh);
            }
        });
        worker = thread;
        thread.start();
    }

    private static void join(Thread previous) {
        if (previous != null) {
            try {
                previous.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private void download(boolean fresh) {
        Thread me = Thread.currentThread();
        HttpURLConnection connection = null;
        try {
            file.getParentFile().mkdirs();
            if (fresh) {
                tempFile.delete();
            }
            long downloaded = tempFile.length();
            // No connect or read timeout is set here, unlike PRDownloader, which applies its
            // configured timeouts to the connection.
            connection = (HttpURLConnection) new URL(url).openConnection();
            if (downloaded > 0) {
                connection.setRequestProperty("Range", "bytes=" + downloaded + "-");
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                throw new IOException("HTTP " + code + " for " + url);
            }
            if (code == HttpURLConnection.HTTP_OK) {
                downloaded = 0;
            }
            long total = connection.getContentLengthLong();
            if (total >= 0) {
                total += downloaded;
            }
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(tempFile, downloaded > 0);
            try {
                byte[] buffer = new byte[8192];
                long lastPost = 0;
                int n;
                while (worker == me && (n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    downloaded += n;
                    long now = System.currentTimeMillis();
                    if (now - lastPost >= 100 || downloaded == total) {
                        lastPost = now;
                        postProgress(new Progress(downloaded, total));
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            final boolean renamed;
            synchronized (this) {
                if (worker != me) {
                    return;
                }
                worker = null;
                PRDownloader.requests.remove(downloadId);
                renamed = tempFile.renameTo(file);
            }
            PRDownloader.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (renamed) {
                        onDownloadListener.onDownloadComplete();
                    } else {
                        // This Error carries no detail, while PRDownloader's Error tells a server
                        // error from a connection error.
                        onDownloadListener.onError(new Error());
                    }
                }
            });
        } catch (IOException e) {
            synchronized (this) {
                if (worker != me) {
                    return;
                }
                worker = null;
                PRDownloader.requests.remove(downloadId);
            }
            PRDownloader.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    onDownloadListener.onError(new Error());
                }
            });
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void postProgress(final Progress progress) {
        PRDownloader.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (onProgressListener != null) {
                    onProgressListener.onProgress(progress);
                }
            }
        });
    }
}

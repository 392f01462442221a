/*
 * Downloads an APK from the URL in the start intent into the app's external cache directory, shows
 * its progress in a custom notification, and then opens the system installer on the file.
 * onStartCommand posts the notification and starts a thread, which deletes any old copy and starts
 * a second thread that runs downloadTask. That task reports progress as messages to handler, which
 * redraws the notification, installs on completion, or cancels and stops on failure. Every show,
 * update and cancel uses notification id 0.
 */
package com.syvono.app.huawei2.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.widget.RemoteViews;

import com.syvono.app.huawei2.R;
import com.syvono.app.huawei2.utils.AppUpdater;
import com.syvono.app.huawei2.utils.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class DownLoadService extends Service {
    private String apkUrl = "";
    /**
     * Static, so the manager can be reached beyond this instance; it is reassigned on each start
     * command before any notification is posted.
     */
    public static NotificationManager notificationManager = null;
    private Notification notification;
    private RemoteViews remoteViews;
    private int progress;
    /**
     * The download target and the installer's FileProvider lookup both build this name under
     * getExternalCacheDir(), so they always refer to the same file.
     */
    private String apkFileName = "syvono.apk";
    private Thread downloadThread;
    /**
     * Reset in restartDownload and set true only at end of stream; the finally block of
     * downloadTask uses it to choose between installing (what 1) and cancelling (what 2).
     */
    private boolean finished = false;
    /**
     * Created with the service, so messages run on that thread rather than on the download thread;
     * what 0 is sent at end of stream and does nothing.
     */
    private Handler handler = new Handler() {
        public void handleMessage(android.os.Message message) {
            super.handleMessage(message);
            switch (message.what) {
                case 0:
                    break;
                case 1:
                    int rate = message.arg1;
                    // The loop never sends 100, so a rate of 100 comes only from the finally block
                    // after a finished download, and only then does the else branch install.
                    if (rate < 100) {
                        RemoteViews contentView = notification.contentView;
                        contentView.setImageViewResource(R.id.image,R.mipmap.logo);
                        contentView.setTextViewText(R.id.title, "正在下载中..." + "    " + rate + "%");
                        contentView.setProgressBar(R.id.progressbar, 100, rate,
                                false);
                    } else {
                        remoteViews.setTextViewText(R.id.title, "下载完成");
                        installApk(DownLoadService.this);
                    }
                    // Reposting under id 0 replaces the shown notification with the changed views.
                    notificationManager.notify(0, notification);
                    break;
                // Sent when finished is still false, meaning an exception ended the loop before
                // end of stream.
                case 2:
                    notificationManager.cancel(0);
                    stopSelf();
                    break;
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Reset on every start so the new notification's bar begins empty.
        progress = 0;
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The intent can be null when the system restarts the service; a null or empty URL starts
        // no download.
        if (intent != null && intent.getStringExtra("apkUrlPath") != null && !("".equals(intent.getStringExtra("apkUrlPath").toString()))) {
            apkUrl = intent.getStringExtra("apkUrlPath").toString();
            showNotification();
            new Thread() {
                @Override
                public void run() {
                    restartDownload();
                }
            }.start();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Clears the flag first so a previous run's success is not taken for this one's.
     */
    private void restartDownload() {
        finished = false;
        startDownloadThread();
    }

    /**
     * Collapses the status bar, then after 500 ms cancels the notification, launches the installer
     * on the cached APK and stops the service.
     */
    private void installApk(final Context context) {
        AppUpdater.collapseStatusBar(context);
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                notificationManager.cancel(0);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                File installPackage = new File(context.getExternalCacheDir(), apkFileName);
                // A content URI from the FileProvider whose authority is the R.string.fileprov
                // resource; getUriForFile throws if that provider does not expose the cache path.
                Uri downloadedApk = FileProvider.getUriForFile(context, context.getResources().getString(R.string.fileprov), installPackage);
                // Without this grant the installer could not open the content URI.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setDataAndType(downloadedApk, "application/vnd.android.package-archive");
                context.startActivity(intent);
                DownLoadService.this.stopSelf();
            }

        }, 500L);
    }

    /**
     * Fields rather than locals so the finally block can close whichever stream was opened.
     */
    private InputStream inputStream = null;
    private FileOutputStream outputStream = null;
    /**
     * Last rate sent; with the check below it limits updates to one per whole percent.
     */
    private int lastProgress = 0;

    private Runnable downloadTask = new Runnable() {
        @Override
        public void run() {
            try {
                URL url = new URL(apkUrl);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.connect();
                // Expected size in bytes from the response; progress divides the running count by
                // it, e.g. 512000 of 2048000 bytes gives 25.
                int length = conn.getContentLength();
                inputStream = conn.getInputStream();
                File apkFile = new File(getExternalCacheDir(), apkFileName);
                outputStream = new FileOutputStream(apkFile);
                int count = 0;
                byte[] buffer = new byte[1024 * 1];
                while (true) {
                    int numread = inputStream.read(buffer);
                    count += numread;
                    progress = (int) (((float) count / length) * 100);
                    Message msg = handler.obtainMessage();
                    msg.what = 1;
                    msg.arg1 = progress;
                    // 100 is sent once the file is written and closed, below.
                    if (progress >= lastProgress + 1 && progress < 100) {
                        handler.sendMessage(msg);
                        lastProgress = progress;
                    }
                    // read returns -1 at end of stream; this is the only place finished becomes
                    // true.
                    if (numread <= 0) {
                        handler.sendEmptyMessage(0);
                        finished = true;
                        break;
                    }
                    outputStream.write(buffer, 0, numread);
                    if ((finished)) {
                        break;
                    }
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (outputStream != null) {
                        outputStream.close();
                    }
                    inputStream.close();
                    if (inputStream != null) {
                        inputStream.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // A finished download installs; a failed one drops its notification and stops.
                handler.sendMessage(handler.obtainMessage(finished ? 1 : 2, 100, 0));
            }
        }

    };

    // 下载APK文件
    private void startDownloadThread() {
        // Removes a leftover copy from an earlier run before the new download is written.
        String apkFile = getExternalCacheDir() + "/"
                + apkFileName;
        boolean isFileExist = FileUtil.fileExists(apkFile);
        if (isFileExist) {
            File file = new File(apkFile);
            file.delete();
        }
        // 启动新线程下载软件
        downloadThread = new Thread(downloadTask);
        downloadThread.start();
    }

    @SuppressWarnings("deprecation")
    public void showNotification() {
        long when = System.currentTimeMillis();
        notification = new Notification(R.mipmap.logo, "正在下载中...", when);
        // FLAG_NO_CLEAR keeps the user from dismissing the notification; it goes away only through
        // cancel(0).
        notification.flags = notification.flags | Notification.FLAG_NO_CLEAR;
        remoteViews = new RemoteViews(getPackageName(), R.layout.update_notify_item);
        remoteViews.setImageViewResource(R.id.image,R.mipmap.logo);
        remoteViews.setTextViewText(R.id.title, "正在下载中...");
        remoteViews.setProgressBar(R.id.progressbar, 100, progress, false);
        notification.contentView = remoteViews;
        notificationManager.notify(0, notification);
    }
}

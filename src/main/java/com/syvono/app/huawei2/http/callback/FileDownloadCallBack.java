/*
 * Saves a downloaded response body to a file in a given directory and relays download progress to
 * the subclass. Building an instance subscribes it to ProgressEvent posts on RxBus, and each event
 * is forwarded to onProgress. writeToFile then copies the body to disk and drops that subscription
 * when it ends, whether it succeeded or failed. An instance therefore gets progress only from the
 * time it is built, and writeToFile ends its subscription.
 */
package com.syvono.app.huawei2.http.callback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.ResponseBody;

import rx.Subscription;
import rx.exceptions.Exceptions;
import rx.functions.Action1;

import com.syvono.app.huawei2.http.RxBus;
import com.syvono.app.huawei2.http.response.ProgressEvent;

public abstract class FileDownloadCallBack<T> {
   private String directory;
    private String fileName;
    public abstract void onStart();
    public abstract void onProgress(long currentBytes, long totalBytes);
    public abstract void onSuccess(T t);
    public abstract void onFailure(Throwable e);

    public FileDownloadCallBack(String directory, String fileName) {
        this.fileName = fileName;
        this.directory = directory;
        // Subscribing in the constructor means progress events are caught from the moment the
        // object exists.
        subscribe();
    }

    public void writeToFile(ResponseBody response) {
        InputStream is = null;
        byte[] buf = new byte[2048];
        int len = 0;
        FileOutputStream fos = null;
        try {
            is = response.byteStream();
            File dir = new File(directory);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            File file = new File(dir, fileName);
            // With no append flag, an existing file of the same name is overwritten.
            fos = new FileOutputStream(file);
            while ((len = is.read(buf)) != -1) {
                fos.write(buf, 0, len);
            }
            fos.flush();
        } catch (IOException e) {
            // Fails the download, so the caller is told instead of going on with a partial file.
            throw Exceptions.propagate(e);
        } finally {
            // This runs on success and on failure, so a failed download does not leave the
            // progress subscription active.
            unsubscribe();
            try {
                if (is != null) is.close();
                if (fos != null) fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public abstract void onFinish();

    public void subscribe() {
        Subscription subscription = RxBus.getInstance().subscribe(ProgressEvent.class, new Action1<ProgressEvent>() {
            @Override
            public void call(ProgressEvent t) {
                onProgress(t.getBytesRead(),t.getTotalBytes());
            }
        },e->{});
        // Stored under this object, the same key that unsubscribe later passes to unregister.
        RxBus.getInstance().register(this,subscription);
    }

    public void unsubscribe() {
       RxBus.getInstance().unregister(this);
    }


}

package com.syvono.app.huawei2.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.syvono.app.huawei2.ShopTest;
import com.syvono.app.huawei2.http.callback.BinaryCallBack;
import com.syvono.app.huawei2.http.callback.FileDownloadCallBack;
import com.syvono.app.huawei2.http.callback.JsonResponseCallBack;
import com.syvono.app.huawei2.http.callback.UploadProgressCallBack;
import com.syvono.app.huawei2.http.request.ProgressRequestBody;
import com.syvono.app.huawei2.http.response.JsonResponse;
import com.syvono.app.huawei2.http.response.ProgressEvent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipInputStream;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
public class HttpClientTest extends ShopTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void signedPostIsAnsweredOnTheMainThread() {
        AtomicReference<JsonResponse> answer = new AtomicReference<>();
        AtomicReference<Thread> thread = new AtomicReference<>();
        // Empty parameters are still signed, so this checks signing even with no pairs.
        HttpClient.getInstance().post("model/findModelSize", new Hashtable<>(), new JsonResponseCallBack() {
            @Override
            public void onSuccess(JsonResponse response) {
                thread.set(Thread.currentThread());
                answer.set(response);
            }
        });
        // Callbacks are delivered through the main looper, so the test must idle it or the answer
        // never arrives.
        await(() -> answer.get() != null);
        // The server refuses any request whose sign does not match, with 104.
        assertEquals(100, answer.get().getCode());
        assertTrue(answer.get().getBody().contains("\"size\":15"));
        // Confirms the callback ran on the main looper's thread, not a network thread.
        assertEquals(android.os.Looper.getMainLooper().getThread(), thread.get());
    }

    @Test
    public void uploadSendsTheFilesWithProgress() throws Exception {
        File zip = folder.newFile("head.zip");
        // Its distinct size of 40000 lets the test pick this file's progress entries out by their
        // total.
        Files.write(zip.toPath(), new byte[40000]);
        File shot = folder.newFile("shot.jpg");
        Files.write(shot.toPath(), new byte[]{1, 2, 3});
        Map<String, Object> params = new Hashtable<>();
        params.put("userId", "7");
        Map<String, File> files = new Hashtable<>();
        files.put("modelResource", zip);
        files.put("headImg", shot);
        List<long[]> progress = new ArrayList<>();
        AtomicReference<JsonResponse> answer = new AtomicReference<>();
        // Sends the params and both files in one multipart request to the order endpoint.
        HttpClient.getInstance().upload("pay/aliUnifiedOrder", params, files, new UploadProgressCallBack() {
            @Override
            public void onProgress(int index, long currentBytes, long totalBytes, boolean hasFinish) {
                // Locks the list because progress may be reported from a thread other than the one
                // that later reads it.
                synchronized (progress) {
                    progress.add(new long[]{index, currentBytes, totalBytes});
                }
            }

            @Override
            public void onSuccess(JsonResponse response) {
                answer.set(response);
            }
        });
        await(() -> answer.get() != null);
        assertEquals(100, answer.get().getCode());
        // The body is a JSON object holding the new orderId, under which the server kept the
        // uploaded parts.
        int orderId = com.alibaba.fastjson.JSON.parseObject(answer.get().getBody()).getIntValue("orderId");
        assertEquals(40000, server.orderFile(orderId, "modelResource").length);
        assertArrayEquals(new byte[]{1, 2, 3}, server.orderFile(orderId, "headImg"));
        synchronized (progress) {
            long[] last = null;
            // Keeps the last entry whose total is 40000. If none exists, last stays null and the
            // assertion below throws.
            for (long[] p : progress) {
                if (p[2] == 40000) {
                    last = p;
                }
            }
            // The final report for the zip must reach its full size, showing that every byte was
            // counted.
            assertEquals(40000, last[1]);
        }
    }

    @Test
    public void binaryFetchHandsOverTheBytes() throws Exception {
        AtomicReference<byte[]> bytes = new AtomicReference<>();
        // Fetches the zip as one byte array instead of JSON.
        HttpClient.getInstance().request("download2?name=horse.zip", new BinaryCallBack() {
            @Override
            public void onData(byte[] data) {
                bytes.set(data);
            }
        });
        await(() -> bytes.get() != null);
        try (ZipInputStream zip = new ZipInputStream(new java.io.ByteArrayInputStream(bytes.get()))) {
            assertEquals("body12.obj", zip.getNextEntry().getName());
        }
    }

    /** A download callback as AppUpdater makes one: every call gives one of the same class. */
    private static FileDownloadCallBack<ResponseBody> download(File dir, List<Long> progress, AtomicReference<Throwable> failure,
                                                               AtomicBoolean finished, int[] successes) {
        // Every call writes to app.apk in the given directory; only the directory differs between
        // uses.
        return new FileDownloadCallBack<ResponseBody>(dir.getPath(), "app.apk") {
            @Override
            public void onStart() {
            }

            @Override
            public void onProgress(long currentBytes, long totalBytes) {
                progress.add(currentBytes);
            }

            @Override
            public void onSuccess(ResponseBody body) {
                // Counts successes so the test can check that the file was handled exactly once.
                successes[0]++;
                // Writes the body with the base class's helper; a write error is expected to reach
                // onFailure.
                writeToFile(body);
            }

            @Override
            public void onFailure(Throwable e) {
                failure.set(e);
            }

            @Override
            public void onFinish() {
                finished.set(true);
            }
        };
    }

    @Test
    public void downloadWritesTheWholeFileOnceWithProgress() throws Exception {
        File dir = folder.newFolder();
        List<Long> progress = new ArrayList<>();
        AtomicReference<Throwable> failure = new AtomicReference<>();
        AtomicBoolean finished = new AtomicBoolean();
        int[] successes = {0};
        // enqueue runs the download asynchronously; onFinish sets the flag the test waits on.
        HttpClient.getInstance().enqueue("download2?type=app&name=huawei2.apk", download(dir, progress, failure, finished, successes));
        await(finished::get);
        assertEquals(null, failure.get());
        assertEquals(1, successes[0]);
        assertArrayEquals(server.appPackage(), Files.readAllBytes(new File(dir, "app.apk").toPath()));
        // Progress is waited for on its own rather than assumed to have arrived by the time the
        // download finishes.
        await(() -> !progress.isEmpty());

        // A file that can't be written fails the download instead of finishing it.
        File notADirectory = folder.newFile();
        // A plain file is passed as the directory, so app.apk cannot be created under it. failure
        // was still null from the first download.
        HttpClient.getInstance().enqueue("download2?type=app&name=huawei2.apk", download(notADirectory, progress, failure, finished, successes));
        await(() -> failure.get() != null);

        // One download ending leaves another of the same callback class its progress.
        List<Long> first = new ArrayList<>(), second = new ArrayList<>();
        // Two callbacks of the same class. The second one is not kept and stays subscribed through
        // the progress list it holds.
        FileDownloadCallBack<ResponseBody> one = download(dir, first, failure, finished, successes);
        download(dir, second, failure, finished, successes);
        // Ending the first subscription must not remove the second one's subscription.
        one.unsubscribe();
        await(() -> {
            // Posted on every poll, so an event sent before the subscription is live is simply
            // repeated. The 5 reaches the second callback as currentBytes.
            RxBus.getInstance().post(new ProgressEvent(10, 5));
            return second.contains(5L);
        });
    }

    @Test
    public void aBinaryFetchLeavesAJsonPostSignedAndABodyIsWrittenAgainWhole() throws Exception {
        // Five rounds that interleave a signed post with a binary fetch, so any leftover state
        // between request kinds would show up as a rejected sign.
        for (int i = 0; i < 5; i++) {
            AtomicReference<JsonResponse> answer = new AtomicReference<>();
            HttpClient.getInstance().post("model/findModelSize", new Hashtable<>(), new JsonResponseCallBack() {
                @Override
                public void onSuccess(JsonResponse response) {
                    answer.set(response);
                }
            });
            AtomicBoolean fetched = new AtomicBoolean();
            HttpClient.getInstance().request("download2?name=horse.zip", new BinaryCallBack() {
                @Override
                public void onData(byte[] data) {
                    fetched.set(true);
                }
            });
            await(() -> answer.get() != null && fetched.get());
            // Each post must still be accepted, with code 100, after the binary fetches.
            assertEquals(100, answer.get().getCode());
        }

        // A retry or redirect writes the upload's body a second time, to a new sink.
        ProgressRequestBody body = new ProgressRequestBody(RequestBody.create(MediaType.parse("text/plain"), "head"), 1,
                (index, current, total, done) -> { });
        // The first write goes to a throwaway buffer, as on an attempt that is then retried.
        body.writeTo(new Buffer());
        Buffer again = new Buffer();
        body.writeTo(again);
        // The second write must carry the full content again, not an empty or partial body.
        assertEquals("head", again.readUtf8());
    }
}

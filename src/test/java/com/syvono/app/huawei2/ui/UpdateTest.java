package com.syvono.app.huawei2.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.syvono.app.huawei2.MainActivity;
import com.syvono.app.huawei2.R;
import com.syvono.app.huawei2.ShopTest;
import com.syvono.app.huawei2.service.DownLoadService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest extends ShopTest {

    @After
    public void publishTheInstalledVersion() throws Exception {
        server.publishVersion(1, "1.0", "1");
        // FileProvider keeps its roots in a static cache; each test has new app folders.
        java.lang.reflect.Field cache = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
    }

    /** Opens the settings tab and taps the update entry, with storage permission given. */
    private static MainActivity checkUpdate() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.rb_setting).performClick();
        shadowOf(main.getMainLooper()).idle();
        main.findViewById(R.id.tv_update).performClick();
        return main;
    }

    private static AlertDialog dialog() {
        // The dialog is shown, then filled, on the update's own thread.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().getWindow().findViewById(R.id.txt_info) != null
                && text(ShadowAlertDialog.getLatestAlertDialog(), R.id.txt_info).length() > 0);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Taps a view of the dialog on the thread that shows it. */
    private static void tap(AlertDialog dialog, int id) {
        View view = dialog.getWindow().findViewById(id);
        view.post(view::performClick);
    }

    private static String text(AlertDialog dialog, int id) {
        return ((TextView) dialog.getWindow().findViewById(id)).getText().toString();
    }

    private static Intent installIntent(AtomicReference<Intent> started, java.util.function.Supplier<Intent> next) {
        await(() -> {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent intent = next.get();
            if (intent != null && Intent.ACTION_VIEW.equals(intent.getAction())) {
                started.set(intent);
            }
            return started.get() != null;
        });
        return started.get();
    }

    @Test
    public void checkAsksForStorageThenFindsTheSameVersion() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.rb_setting).performClick();
        shadowOf(main.getMainLooper()).idle();
        main.findViewById(R.id.tv_update).performClick();
        assertEquals(1, shadowOf(main).getLastRequestedPermission().requestCode);

        checkUpdate();
        await(() -> "已经是最新版本啦".equals(toast()));
    }

    @Test
    public void optionalUpdateDownloadsInTheServiceAndInstalls() throws Exception {
        server.publishVersion(2, "2.0", "1");
        // Its package comes without a length, as from a server that compresses it on the way.
        server.streamAppPackageOnceWithoutLength();
        MainActivity main = checkUpdate();
        AlertDialog dialog = dialog();
        assertEquals("发现新版本2.0，请及时更新！", text(dialog, R.id.txt_info));
        assertEquals(View.VISIBLE, dialog.getWindow().findViewById(R.id.img_cancel).getVisibility());
        tap(dialog, R.id.img_confirm);
        AtomicReference<Intent> service = new AtomicReference<>();
        await(() -> {
            service.compareAndSet(null, shadowOf(main).getNextStartedService());
            return service.get() != null;
        });
        assertEquals(DownLoadService.class.getName(), service.get().getComponent().getClassName());

        DownLoadService downloads = Robolectric.buildService(DownLoadService.class, service.get()).create().startCommand(0, 1).get();
        Intent install = installIntent(new AtomicReference<>(), () -> shadowOf(downloads).getNextStartedActivity());
        assertEquals("content://com.syvono.app.huawei2.fileprovider/apk/syvono.apk", install.getData().toString());
        assertEquals("application/vnd.android.package-archive", install.getType());
        File apk = new File(downloads.getExternalCacheDir(), "syvono.apk");
        assertArrayEquals(server.appPackage(), Files.readAllBytes(apk.toPath()));

        // Restarted by the system with no intent, the service does nothing.
        downloads.onStartCommand(null, 0, 2);
        // A server that can't be reached ends the download: its notification goes and the service stops.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        Intent unreachable = new Intent().putExtra("apkUrlPath", "http://127.0.0.1:" + closed.getLocalPort() + "/api/download2");
        DownLoadService failing = Robolectric.buildService(DownLoadService.class, unreachable).create().startCommand(0, 3).get();
        NotificationManager notifications = (NotificationManager) failing.getSystemService(Context.NOTIFICATION_SERVICE);
        await(() -> shadowOf(failing).isStoppedBySelf() && shadowOf(notifications).size() == 0);
    }

    @Test
    public void forcedUpdateRetriesInTheDialogAfterAFailure() throws Exception {
        server.publishVersion(3, "3.0", "2");
        MainActivity main = checkUpdate();
        AlertDialog dialog = dialog();
        assertEquals(View.GONE, dialog.getWindow().findViewById(R.id.img_cancel).getVisibility());

        String url = System.getProperty("huawei2.server");
        ServerSocket closed = new ServerSocket(0);
        System.setProperty("huawei2.server", "http://127.0.0.1:" + closed.getLocalPort());
        closed.close();
        try {
            tap(dialog, R.id.img_confirm);
            await(() -> "下载失败".equals(toast()) && dialog.getWindow().findViewById(R.id.img_confirm).getVisibility() == View.VISIBLE);
        } finally {
            System.setProperty("huawei2.server", url);
        }
        assertEquals(View.VISIBLE, dialog.getWindow().findViewById(R.id.rel_down).getVisibility());
        assertEquals(View.VISIBLE, dialog.getWindow().findViewById(R.id.img_confirm).getVisibility());

        tap(dialog, R.id.img_confirm);
        Intent install = installIntent(new AtomicReference<>(), () -> shadowOf(main).getNextStartedActivity());
        assertEquals("点击安装", text(dialog, R.id.txt_setp));
        assertEquals("content://com.syvono.app.huawei2.fileprovider/apk/appupdate.apk", install.getData().toString());
        assertArrayEquals(server.appPackage(), Files.readAllBytes(new File(main.getExternalCacheDir(), "appupdate.apk").toPath()));
        // Each percentage the dialog took while downloading lies from 0 to 100.
        List<Integer> percentages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("xx")) {
            if (item.msg.endsWith("%")) {
                percentages.add(Integer.parseInt(item.msg.substring(0, item.msg.length() - 1)));
            }
        }
        assertFalse(percentages.isEmpty());
        for (int percentage : percentages) {
            assertTrue(percentages.toString(), percentage >= 0 && percentage <= 100);
        }
    }
}

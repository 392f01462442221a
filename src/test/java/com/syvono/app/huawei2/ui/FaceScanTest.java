/*
 * Drives the face-scan screens under Robolectric: a fake front camera is registered with the
 * shadow camera service, the scan activity is reached from the main screen and granted camera
 * permission, and process-state callbacks are fed in to check prompts, sounds and the hand-off to
 * the preview. Other tests check that leaving the scan ends its background frame loop, that the
 * camera screen picks the front camera and starts its frame processor, and that the preview-size
 * chooser follows its three fallbacks. giveCamera has to run before an activity opens a camera,
 * because the shadow manager only knows cameras added so far.
 */
package com.syvono.app.huawei2.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.SoundPool;
import android.util.Range;
import android.util.Size;
import android.view.TextureView;
import android.view.View;
import android.widget.TextView;

import com.syvono.app.huawei2.MainActivity;
import com.syvono.app.huawei2.R;
import com.syvono.app.huawei2.seenz.FaceReconstruct;
import com.syvono.app.huawei2.seenz.FaceReconstructCallBackData;
import com.syvono.app.huawei2.widget.SeenzIndicatorView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FaceScanTest {

    /** The device's part: a camera with the given id and facing. */
    private static void giveCamera(String id, int facing) {
        // The characteristics are filled through their shadow, so only the keys set here have
        // values: one 15–30 fps range, sensor orientation 270 and face-detect modes 0 and 2.
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(characteristics);
        // A 4000×3000 active array gives a 4:3 sensor aspect, which the offered 640×480 and
        // 1440×1080 sizes match and 1280×720 does not.
        shadow.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4000, 3000));
        shadow.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, new Range[]{new Range<>(15, 30)});
        shadow.set(CameraCharacteristics.LENS_FACING, facing);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 270);
        shadow.set(CameraCharacteristics.STATISTICS_INFO_AVAILABLE_FACE_DETECT_MODES, new int[]{0, 2});
        // The map offers one JPEG size at full sensor resolution and three preview-format sizes to
        // choose from.
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(0x21 /* BLOB: JPEG */, new Size(4000, 3000))
                .addOutputSize(0x22 /* IMPLEMENTATION_DEFINED */, new Size(640, 480))
                .addOutputSize(0x22 /* IMPLEMENTATION_DEFINED */, new Size(1440, 1080))
                .addOutputSize(0x22 /* IMPLEMENTATION_DEFINED */, new Size(1280, 720))
                .build());
        CameraManager manager = (CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
        // Registering under the given id is what lets the activity find this camera; a second call
        // with another id adds a second camera.
        shadowOf(manager).addCamera(id, characteristics);
    }

    /**
     * Walks the real route to the scan screen: the main screen's camera handler yields the intent,
     * its target is checked, the camera is registered before the activity is built, and permission
     * is granted before the result callback so checks inside it pass.
     */
    private static LayaFaceReconstructActivity scanScreen() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.camera(null);
        Intent scan = shadowOf(main).getNextStartedActivity();
        assertEquals(LayaFaceReconstructActivity.class.getName(), scan.getComponent().getClassName());
        giveCamera("1", CameraCharacteristics.LENS_FACING_FRONT);
        LayaFaceReconstructActivity activity = Robolectric.buildActivity(LayaFaceReconstructActivity.class, scan).setup().get();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Request code 1 with a granted camera permission stands for the user accepting the
        // dialog.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        // Idling runs the work the permission result posted to the main thread before the activity
        // is handed back.
        shadowOf(activity.getMainLooper()).idle();
        return activity;
    }

    private static String prompt(LayaFaceReconstructActivity activity) {
        return ((TextView) activity.findViewById(R.id.tv_indicator)).getText().toString();
    }

    /**
     * Sends one process-state callback the way the reconstruction engine would, with non-null
     * indicator and model buffers, then idles so the prompt update posted to the main thread is
     * applied.
     */
    private static void state(LayaFaceReconstructActivity activity, int state) {
        FaceReconstructCallBackData data = new FaceReconstructCallBackData();
        data.mProcessState = state;
        data.mIndicator = new int[17];
        data.mModelComplete = ByteBuffer.allocate(8);
        activity.updateData(FaceReconstruct.CMD_PROCESS_STATE, data);
        shadowOf(activity.getMainLooper()).idle();
    }

    @Test
    public void scanGoesFromPermissionToThePreviewWithTheScannedHead() throws Exception {
        LayaFaceReconstructActivity activity = scanScreen();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tips).getVisibility());
        activity.findViewById(R.id.tips).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.tips).getVisibility());
        // Dismissing the tips leaves the prompt asking the user to press start.
        assertEquals("请点击开始按钮开始扫描", prompt(activity));

        activity.start(null);
        shadowOf(activity.getMainLooper()).idle();
        assertEquals("正在建模,新稍侯", prompt(activity));
        // Modelling runs off the main thread, so the test polls for up to 20 s of real time,
        // idling the main looper each 20 ms so anything posted back is run.
        long end = System.currentTimeMillis() + 20000;
        Intent preview = null;
        while ((preview == null || preview.getComponent() == null) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(activity.getMainLooper()).idle();
            // A started activity with no component is not the preview, so the loop keeps waiting
            // for one that names a class.
            preview = shadowOf(activity).getNextStartedActivity();
        }
        assertEquals(PreViewActivity.class.getName(), preview.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // The scan leaves its result under the app's external "head" folder, in the subfolder "0".
        File head = new File(activity.getExternalFilesDir("head"), "0");
        assertTrue(new File(head, "head.obj").isFile());
        BitmapFactory.Options size = new BitmapFactory.Options();
        // Only the bounds are decoded, so the texture's size is read without loading its pixels.
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(new File(head, "mesh_texture_material_map_Kd.png").getPath(), size);
        assertEquals(2000, size.outWidth);
        assertEquals(1600, size.outHeight);
    }

    /** The scan screens' frame loops running now. */
    private static long frameLoops() {
        // Counts live threads whose class is nested in the scan activity (its name followed by
        // "$"); threads from earlier tests in the same JVM may still be counted, which is why
        // callers compare against a baseline.
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getClass().getName().startsWith(LayaFaceReconstructActivity.class.getName() + "$")).count();
    }

    @Test
    public void leavingTheScanEndsItsCameraAndFrameLoop() throws Exception {
        // The baseline is taken before this test starts any scan.
        long before = frameLoops();
        giveCamera("1", CameraCharacteristics.LENS_FACING_FRONT);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        org.robolectric.android.controller.ActivityController<LayaFaceReconstructActivity> scan =
                Robolectric.buildActivity(LayaFaceReconstructActivity.class).setup();
        // Left before the camera has opened: the camera opening afterwards is closed again.
        scan.get().onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        // Pause and stop come right after the permission result, before the main looper has run
        // the camera open it set off.
        scan.pause().stop();
        shadowOf(scan.get().getMainLooper()).idle();
        // Back at once: the old frame loop ends and one runs for the new camera.
        scan.start().resume();
        shadowOf(scan.get().getMainLooper()).idle();
        long end = System.currentTimeMillis() + 10000;
        // Up to 10 s is allowed for the count to settle at exactly one above the baseline: no new
        // loop means the return started none, two means the first one never ended.
        while (frameLoops() != before + 1 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(before + 1, frameLoops());
        // Destroying the activity ends the test's own camera and loop.
        scan.pause().stop().destroy();
    }

    @Test
    public void statesPromptAndStartWaitsForAReadyFace() throws Exception {
        LayaFaceReconstructActivity activity = scanScreen();
        // Each row pairs a process-state code with the prompt it must show; the rows run in order
        // on one activity, so each state has to replace the previous prompt.
        String[][] table = {{"1", "无法检测人脸"}, {"3", "无法检测人脸(深度)"}, {"4", "人脸角度不合适"}, {"5", "太远"},
                {"6", "太近"}, {"2", "人脸不在中间"}, {"7", "扫描错误"}, {"4097", "请向右转头"}, {"4096", "请向左转头"},
                {"4098", "请回正"}};
        for (String[] row : table) {
            state(activity, Integer.parseInt(row[0]));
            assertEquals(row[1], prompt(activity));
        }

        // A prompt sound repeats only after 10 s; another prompt plays at once.
        Field pool = LayaFaceReconstructActivity.class.getDeclaredField("soundPool");
        pool.setAccessible(true);
        SoundPool sounds = (SoundPool) pool.get(activity);
        // Sounds played by the table above are cleared so only the next calls are counted.
        shadowOf(sounds).clearPlayed();
        state(activity, FaceReconstruct.FACE_ONLINE_GUIDE_RIGHT);
        state(activity, FaceReconstruct.FACE_ONLINE_GUIDE_RIGHT);
        // Two identical right-turn states in a row give one playback, since both fall inside the
        // 10 s repeat window.
        assertEquals(1, shadowOf(sounds).getResourcePlaybacks(R.raw.turn_right).size());
        state(activity, FaceReconstruct.FACE_ONLINE_GUIDE_LEFT);
        // The left-turn sound still plays once although the right-turn sound has just played.
        assertEquals(1, shadowOf(sounds).getResourcePlaybacks(R.raw.turn_left).size());

        // After the guide finishes, start does nothing until a face is ready again.
        state(activity, FaceReconstruct.FACE_ONLINE_GUIDE_FINISH);
        activity.start(null);
        shadowOf(activity.getMainLooper()).idle();
        // The modelling prompt is what is shown, and no head.obj appears under head/0, so pressing
        // start saved no model.
        assertEquals("正在建模,新稍侯", prompt(activity));
        assertFalse(new File(activity.getExternalFilesDir("head"), "0/head.obj").exists());
    }

    @Test
    public void cameraScreenOpensTheFrontCameraAndStartsSeenz() throws Exception {
        // Two cameras are offered, back as "0" and front as "1", so picking "1" later proves the
        // front one was chosen by facing and not by order.
        giveCamera("0", CameraCharacteristics.LENS_FACING_BACK);
        giveCamera("1", CameraCharacteristics.LENS_FACING_FRONT);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class).setup().get();
        // The device closing after a failed first open finds no frame processor yet.
        Field state = CameraActivity.class.getDeclaredField("cameraStateCallback");
        state.setAccessible(true);
        ((android.hardware.camera2.CameraDevice.StateCallback) state.get(activity)).onClosed(null);
        TextureView texture = activity.findViewById(R.id.texture);
        // The texture is given a surface by hand and its availability callback invoked directly
        // with a 1080×1440 view size, after which a camera must be chosen and opened.
        SurfaceTexture surface = new SurfaceTexture(0);
        texture.setSurfaceTexture(surface);
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, 1080, 1440);
        Field cameraId = CameraActivity.class.getDeclaredField("cameraId");
        cameraId.setAccessible(true);
        assertEquals("1", cameraId.get(activity));
        Field processor = CameraActivity.class.getDeclaredField("frameProcessor");
        processor.setAccessible(true);
        long end = System.currentTimeMillis() + 10000;
        // The frame processor is set off the main thread, so it is polled for up to 10 s while the
        // main looper is idled.
        while (processor.get(activity) == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(activity.getMainLooper()).idle();
        }
        assertTrue(processor.get(activity) != null);

        // The indicator view keeps its position in a private int, read here by reflection after
        // each start call.
        Field indicator = SeenzIndicatorView.class.getDeclaredField("indicator");
        indicator.setAccessible(true);
        List<Integer> seen = new ArrayList<>();
        // 200 start calls must keep the indicator within −8..8 and reach one of the two ends at
        // least once.
        for (int i = 0; i < 200; i++) {
            activity.start(null);
            int value = indicator.getInt(activity.findViewById(R.id.indicator));
            assertTrue(value >= -8 && value <= 8);
            seen.add(value);
        }
        assertTrue(seen.contains(8) || seen.contains(-8));
        // The info handler opens the preview screen.
        activity.info(null);
        assertEquals(PreViewActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void previewSizeCoversTheViewInTheSensorsAspect() throws Exception {
        // chooseOptimalSize is static, hence invoked with a null target; its arguments are the
        // choices, the view width and height, the maximum width and height and the aspect size.
        Method choose = CameraActivity.class.getDeclaredMethod("chooseOptimalSize", Size[].class, int.class, int.class,
                int.class, int.class, Size.class);
        choose.setAccessible(true);
        Size[] choices = {new Size(640, 480), new Size(1440, 1080), new Size(1280, 720), new Size(1920, 1440)};
        Size aspect = new Size(4000, 3000);
        // The smallest big enough, of the sensor's aspect and within the maximum.
        assertEquals(new Size(1440, 1080), choose.invoke(null, choices, 1000, 700, 1920, 1080, aspect));
        // Else the largest that is smaller than the view.
        assertEquals(new Size(1440, 1080), choose.invoke(null, choices, 2000, 1500, 1920, 1080, aspect));
        // Else the first choice.
        assertEquals(new Size(640, 480), choose.invoke(null, choices, 100, 100, 1920, 1080, new Size(16, 10)));
    }
}

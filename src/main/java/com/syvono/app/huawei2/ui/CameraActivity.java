/*
 * Runs a camera2 preview on the first camera that is not back-facing, and feeds its face-detection
 * results, 640x480 YUV frames and 640x480 depth frames into a FrameProcessor that pairs them by
 * time and hands them to Seenz.previewDetect. onResume starts a handler thread and opens the
 * camera once the TextureView is ready; the device callback then builds the capture session and
 * the processor, and onPause closes everything and stops the thread. captureCallback and the image
 * listener run on that thread and share captureState, alignState and the processor's queues, while
 * cameraOpenCloseLock keeps opening and closing from overlapping.
 */
package com.syvono.app.huawei2.ui;

import android.Manifest;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.Face;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Size;
import android.util.SparseIntArray;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import com.syvono.app.huawei2.BaseActivity;
import com.syvono.app.huawei2.R;
import com.syvono.app.huawei2.seenz.CameraMetadataEx;
import com.syvono.app.huawei2.seenz.CaptureRequestEx;
import com.syvono.app.huawei2.seenz.CaptureResultEx;
import com.syvono.app.huawei2.seenz.ConfigExtrinsics;
import com.syvono.app.huawei2.seenz.ConfigIntrinsics;
import com.syvono.app.huawei2.seenz.ConfigParams;
import com.syvono.app.huawei2.seenz.FaceInfo;
import com.syvono.app.huawei2.seenz.FacePose;
import com.syvono.app.huawei2.seenz.FaceRect;
import com.syvono.app.huawei2.seenz.Point2i;
import com.syvono.app.huawei2.seenz.Seenz;
import com.syvono.app.huawei2.seenz.Status;
import com.syvono.app.huawei2.utils.LogUtil;
import com.syvono.app.huawei2.widget.AutoFitTextureView;
import com.syvono.app.huawei2.widget.RgbView;
import com.syvono.app.huawei2.widget.SeenzIndicatorView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Holds all camera, session and frame-handling state itself; the nested listener objects and
 * FrameProcessor read and write these fields directly, and the activity is its own
 * Handler.Callback for the background handler.
 */
public class CameraActivity extends BaseActivity implements Handler.Callback {

    private static final String TAG = "CameraActivity";

    /**
     * Maps a Surface rotation constant to degrees for getJpegOrientation; filled once in the
     * static block below.
     */
    private static final SparseIntArray ORIENTATIONS = new SparseIntArray();

    /**
     * Set by onRequestPermissionsResult to whether the last non-empty permission result granted
     * everything.
     */
    private boolean permissionsGranted = false;
    /**
     * A file named pic.jpg in the app's external files directory, set in onCreate; the
     * still-capture callback logs its path.
     */
    private File photoFile;

    /**
     * Preview target; setUpCameraOutputs fixes its aspect ratio and configureTransform its matrix.
     */
    private AutoFitTextureView textureView;
    private SeenzIndicatorView indicatorView;
    private RgbView rgbView;

    /**
     * Id of the camera chosen by setUpCameraOutputs and opened by openCamera.
     */
    private String cameraId;
    private boolean flashSupported;
    /**
     * Sensor rotation in degrees of the chosen camera, read by getJpegOrientation.
     */
    private int sensorOrientation;
    /**
     * Active pixel array size of the chosen camera; captureCallback divides 640 by its width to
     * scale face coordinates to a 640-wide frame.
     */
    private int activeArrayWidth;
    private int activeArrayHeight;

    /**
     * Created for each session and closed in closeCamera; both surfaces are targets of the
     * repeating preview request, so each preview capture delivers an image to both.
     */
    private ImageReader previewReader;
    private ImageReader depthReader;

    private CameraDevice cameraDevice;
    /**
     * Repeating request built once the session is configured; unlockFocus resubmits it to resume
     * the preview.
     */
    private CaptureRequest previewRequest;
    /**
     * Shared by the preview, precapture and focus-cancel requests; each of them is built from it
     * after its own keys are set.
     */
    private CaptureRequest.Builder previewRequestBuilder;
    private CameraCaptureSession captureSession;
    private Size previewSize;

    /**
     * Thread whose looper runs the camera, capture and image callbacks; created in onResume and
     * stopped in onPause.
     */
    private HandlerThread backgroundThread;
    private Handler backgroundHandler;

    private FrameProcessor frameProcessor;
    /**
     * Single permit, held from the start of an open until the device callback reports, and for the
     * whole of closeCamera.
     */
    private Semaphore cameraOpenCloseLock = new Semaphore(1);

    /**
     * Still-capture step read by captureCallback: 0 streams face data, 1 waits for focus lock, 2
     * waits for precapture to start, 3 waits for it to end, and 4 means the still request has gone
     * out and further results trigger nothing.
     */
    private int captureState = 0;

    /**
     * Stays DESTROY until a FrameProcessor's Seenz.create call returns 0; shouldProcessFrames lets
     * frames through only in CREATE or DETECT.
     */
    private AlignState alignState = AlignState.DESTROY;

    static {
        // ROTATION_0 gives 90, ROTATION_90 gives 0, ROTATION_180 gives 270 and ROTATION_270 gives
        // 180.
        ORIENTATIONS.append(Surface.ROTATION_0, 90);
        ORIENTATIONS.append(Surface.ROTATION_90, 0);
        ORIENTATIONS.append(Surface.ROTATION_180, 270);
        ORIENTATIONS.append(Surface.ROTATION_270, 180);
    }

    /**
     * Adds the table's degrees, the sensor rotation and 270, modulo 360. For ROTATION_0 and a
     * sensor at 270: (90 + 270 + 270) % 360 = 270; for ROTATION_90: (0 + 270 + 270) % 360 = 180.
     */
    private int getJpegOrientation(int deviceOrientation) {
        return (ORIENTATIONS.get(deviceOrientation) + sensorOrientation + 270) % 360;
    }

    /**
     * Keeps only sizes within the maximum bounds whose height matches the ratio, then prefers the
     * smallest area that covers the view, else the largest smaller one. With a 4000x3000 ratio, a
     * 1280x960 view and a 1920x1080 cap, among 1920x1440, 1440x1080 and 640x480 the first is too
     * tall, and the second covers the view and is returned.
     */
    private static Size chooseOptimalSize(Size[] choices, int textureViewWidth,
                                          int textureViewHeight, int maxWidth, int maxHeight, Size aspectRatio) {
        List<Size> bigEnough = new ArrayList<>();
        List<Size> notBigEnough = new ArrayList<>();
        int w = aspectRatio.getWidth();
        int h = aspectRatio.getHeight();
        for (Size option : choices) {
            // The ratio test uses integer division, so 1920x1080 fails against 4000x3000: 1920 *
            // 3000 / 4000 = 1440, not 1080.
            if (option.getWidth() <= maxWidth && option.getHeight() <= maxHeight && option.getHeight() == (option.getWidth() * h) / w) {
                if (option.getWidth() >= textureViewWidth && option.getHeight() >= textureViewHeight) {
                    bigEnough.add(option);
                } else {
                    notBigEnough.add(option);
                }
            }
        }
        if (bigEnough.size() > 0) {
            return Collections.min(bigEnough, new AreaComparator());
        }
        if (notBigEnough.size() > 0) {
            return Collections.max(notBigEnough, new AreaComparator());
        }
        LogUtil.logError("CameraActivity", "Couldn't find any suitable preview size");
        // Reached only when no size passes both the bounds and the ratio test; the first listed
        // choice is then used as it is.
        return choices[0];
    }

    /**
     * The handler takes this activity as its callback, so messages sent to it reach handleMessage.
     * openCamera and the session code pass backgroundHandler to the camera, so this must run
     * before them.
     */
    private void startBackgroundThread() {
        backgroundThread = new HandlerThread("CameraBackground");
        backgroundThread.start();
        backgroundHandler = new Handler(backgroundThread.getLooper(), this);
    }

    /**
     * setUpCameraOutputs must run before configureTransform, because it sets previewSize and
     * configureTransform does nothing while that is null.
     */
    private void openCamera(int width, int height) {
        // Without the permission the method only requests it and returns without opening.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, 2);
            return;
        }
        setUpCameraOutputs(width, height);
        configureTransform(width, height);
        CameraManager manager = (CameraManager) getSystemService(CAMERA_SERVICE);
        try {
            // The permit is released by cameraStateCallback in onOpened, onError or
            // onDisconnected, or below when the open is refused, so closeCamera waits until the
            // open attempt has settled.
            if (cameraOpenCloseLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
                assert manager != null;
                // Device callbacks arrive on the background thread, so onOpened and everything it
                // starts run there.
                manager.openCamera(cameraId, cameraStateCallback, backgroundHandler);
                return;
            }
            // Waiting more than 2.5 seconds for the permit ends the open with a RuntimeException.
            throw new RuntimeException("Time out waiting to lock camera opening.");
        } catch (CameraAccessException e) {
            e.printStackTrace();
            // No state callback follows a refused open, so the permit is given back here.
            cameraOpenCloseLock.release();
        } catch (InterruptedException e2) {
            throw new RuntimeException("Interrupted while trying to lock camera opening.", e2);
        }
    }

    /**
     * Without a flash unit the AE mode is left as the request template set it.
     */
    private void setAutoFlash(CaptureRequest.Builder requestBuilder) {
        if (flashSupported) {
            requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);
        }
    }

    /**
     * quitSafely stops the looper once messages already due have run, and join waits for the
     * thread to end; the fields are cleared only when the join is not interrupted.
     */
    private void stopBackgroundThread() {
        backgroundThread.quitSafely();
        try {
            backgroundThread.join();
            backgroundThread = null;
            backgroundHandler = null;
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Walks the camera ids in the order the manager lists them and adopts the first that is not
     * back-facing and has a stream configuration map, setting previewSize, the view's aspect
     * ratio, flashSupported and cameraId. If none qualifies, or a characteristic read throws,
     * cameraId and previewSize keep their earlier values.
     */
    private void setUpCameraOutputs(int width, int height) {
        CameraManager manager = (CameraManager) getSystemService(CAMERA_SERVICE);
        try {
            assert manager != null;
            for (String cameraId : manager.getCameraIdList()) {
                CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
                int[] faceDetectModes = characteristics.get(CameraCharacteristics.STATISTICS_INFO_AVAILABLE_FACE_DETECT_MODES);
                LogUtil.logDebug("CameraActivity", "FD=:" + Arrays.toString(faceDetectModes));
                LogUtil.logDebug("CameraActivity", "FD=:" + Arrays.toString(faceDetectModes));
                // A camera with no active array size throws a NullPointerException on the next
                // line, which the catch at the end absorbs, ending the search.
                Rect rect = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
                // Read before the facing check, so afterwards the fields hold the chosen camera's
                // array, or the last listed camera's when none is chosen.
                activeArrayWidth = rect.width();
                activeArrayHeight = rect.height();
                Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                // Back-facing cameras are skipped
                if (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK) {
                    continue;
                }
                LogUtil.logDebug(TAG, "FULL_WIDTH=" + activeArrayWidth + ", FULL_HEIGHT=" + activeArrayHeight);
                StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                if (map != null) {
                    // swappedDimensions is true when the sensor sits a quarter turn against the
                    // display: a ROTATION_0 display with a sensor at 270 swaps, so a 1080x1920
                    // view is matched as 1920x1080.
                    int displayRotation = getWindowManager().getDefaultDisplay().getRotation();
                    sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
                    boolean swappedDimensions = false;
                    switch (displayRotation) {
                        case Surface.ROTATION_0:
                        case Surface.ROTATION_180:
                            if (this.sensorOrientation == 90 || this.sensorOrientation == 270) {
                                swappedDimensions = true;
                            }
                            break;
                        case Surface.ROTATION_90:
                        case Surface.ROTATION_270:
                            if (this.sensorOrientation == 0 || this.sensorOrientation == 180) {
                                swappedDimensions = true;
                            }
                            break;
                        default:
                            LogUtil.logError(TAG, "Display rotation is invalid: " + displayRotation);
                            break;
                    }
                    Point displaySize = new Point();
                    getWindowManager().getDefaultDisplay().getSize(displaySize);
                    int rotatedPreviewWidth = width;
                    int rotatedPreviewHeight = height;
                    int maxPreviewWidth = displaySize.x;
                    int maxPreviewHeight = displaySize.y;
                    if (swappedDimensions) {
                        rotatedPreviewWidth = height;
                        rotatedPreviewHeight = width;
                        maxPreviewWidth = displaySize.y;
                        maxPreviewHeight = displaySize.x;
                    }
                    // Caps the bounds at 1920x1080 after any swap, whatever the display size.
                    if (maxPreviewWidth > 1920) {
                        maxPreviewWidth = 1920;
                    }
                    if (maxPreviewHeight > 1080) {
                        maxPreviewHeight = 1080;
                    }
                    // The largest JPEG output size sets the aspect ratio the preview size must
                    // match.
                    Size jpegSize = Collections.max(Arrays.asList(map.getOutputSizes(ImageFormat.JPEG)), new AreaComparator());
                    // The preview size comes from the SurfaceTexture output sizes, matched against
                    // the view and bounds in sensor orientation.
                    previewSize = chooseOptimalSize(map.getOutputSizes(SurfaceTexture.class), rotatedPreviewWidth, rotatedPreviewHeight, maxPreviewWidth, maxPreviewHeight, jpegSize);
                    // In landscape the view keeps the preview's width and height;
                    // otherwise they are swapped.
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        textureView.setAspectRatio(previewSize.getWidth(), previewSize.getHeight());
                    } else {
                        textureView.setAspectRatio(previewSize.getHeight(), previewSize.getWidth());
                    }
                    // A missing flash flag counts as no flash.
                    Boolean available = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                    flashSupported = available != null ? available : false;
                    this.cameraId = cameraId;
                    // Returning here makes the first qualifying camera the one used, even when
                    // later ones also qualify.
                    return;
                }
            }
        } catch (CameraAccessException | NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * captureState becomes 2 before the capture is submitted, so its result is handled by the
     * wait-for-precapture branch of captureCallback.
     */
    private void runPrecaptureSequence() {
        try {
            previewRequestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START);
            this.captureState = 2;
            captureSession.capture(previewRequestBuilder.build(), captureCallback, backgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the TextureView matrix for the current display rotation; ROTATION_0 leaves the
     * identity. For 90 and 270 the buffer rectangle, with the preview's width and height
     * exchanged, is centred on the view, the view is mapped onto it, scaled to fill, then rotated.
     * A 1920x1080 view with a 1440x1080 preview scales by max(1080/1080, 1920/1440) = 1.33.
     */
    private void configureTransform(int viewWidth, int viewHeight) {
        if (textureView != null && previewSize != null) {
            int rotation = getWindowManager().getDefaultDisplay().getRotation();
            Matrix matrix = new Matrix();
            RectF viewRect = new RectF(0.0f, 0.0f, (float) viewWidth, (float) viewHeight);
            RectF bufferRect = new RectF(0.0f, 0.0f, (float) previewSize.getHeight(), (float) previewSize.getWidth());
            float centerX = viewRect.centerX();
            float centerY = viewRect.centerY();
            if (Surface.ROTATION_90 == rotation || Surface.ROTATION_270 == rotation) {
                bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY());
                matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL);
                float scale = Math.max(((float) viewHeight) / ((float) previewSize.getHeight()), ((float) viewWidth) / ((float) previewSize.getWidth()));
                matrix.postScale(scale, scale, centerX, centerY);
                // (90 * (rotation - 2)) % 360 gives -90 for ROTATION_90 and 90 for ROTATION_270.
                matrix.postRotate((float) ((90 * (rotation - 2)) % 360), centerX, centerY);
            } else if (Surface.ROTATION_180 == rotation) {
                matrix.postRotate(180.0f, centerX, centerY);
            }
            textureView.setTransform(matrix);
        }
    }

    /**
     * Creates both readers and a preview request aimed at the TextureView and the two reader
     * surfaces, then asks for a session over the same three surfaces; the repeating request starts
     * only once onConfigured runs. It is called from onOpened, so cameraDevice and previewSize are
     * already set.
     */
    private void createCameraPreviewSession() {
        try {
            // Up to 10 images may be held per reader; the listener always takes the latest and
            // closes it, so older ones are dropped.
            previewReader = ImageReader.newInstance(640, 480, ImageFormat.YUV_420_888, 10);
            depthReader = ImageReader.newInstance(640, 480, ImageFormat.DEPTH16, 10);
            // With a null handler the listener runs on the calling thread's looper, which here is
            // the background thread, the same one the depth reader uses.
            previewReader.setOnImageAvailableListener(imageAvailableListener, null);
            depthReader.setOnImageAvailableListener(imageAvailableListener, backgroundHandler);
            SurfaceTexture texture = textureView.getSurfaceTexture();
            assert texture != null;
            // The TextureView buffer follows previewSize, not the 640x480 reader size.
            texture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
            Surface surface = new Surface(texture);
            previewRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            previewRequestBuilder.addTarget(surface);
            previewRequestBuilder.addTarget(previewReader.getSurface());
            previewRequestBuilder.addTarget(depthReader.getSurface());
            // Full face detection is requested so results carry face bounds and eye and mouth
            // positions, which captureCallback reads.
            previewRequestBuilder.set(CaptureRequest.STATISTICS_FACE_DETECT_MODE, CaptureRequest.STATISTICS_FACE_DETECT_MODE_FULL);
            previewRequestBuilder.set(CaptureRequest.CONTROL_AE_LOCK, false);
            previewRequestBuilder.set(CaptureRequestEx.HUAWEI_MARK_MODE, CameraMetadataEx.HUAWEI_MODE_ON);
            cameraDevice.createCaptureSession(Arrays.asList(surface, previewReader.getSurface(), depthReader.getSurface()), new CameraCaptureSession.StateCallback() {
                public void onConfigured(@NonNull CameraCaptureSession session) {
                    // A null cameraDevice means the camera closed while the session was being
                    // configured, so the session is left unused.
                    if (cameraDevice != null) {
                        captureSession = session;
                        try {
                            // Continuous-picture focus and auto flash are set just before
                            // previewRequest is built, so the repeating request carries them and
                            // resubmitting it in unlockFocus restores them.
                            previewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                            setAutoFlash(previewRequestBuilder);
                            previewRequest = previewRequestBuilder.build();
                            // Every repeating result goes through captureCallback on the
                            // background thread, which is where face data is collected.
                            captureSession.setRepeatingRequest(previewRequest, captureCallback, backgroundHandler);
                        } catch (CameraAccessException e) {
                            e.printStackTrace();
                        }
                    }
                }

                public void onConfigureFailed(@NonNull CameraCaptureSession cameraCaptureSession) {
                    LogUtil.logDebug(TAG, "Failed");
                }
            }, null);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops the repeating preview, drops pending captures and sends one still request aimed at the
     * YUV reader, so the still image reaches imageAvailableListener like a preview frame. Its
     * completion calls unlockFocus, which restarts the repeating request. Does nothing while
     * cameraDevice is null.
     */
    private void takePicture() {
        try {
            if (cameraDevice != null) {
                CaptureRequest.Builder captureBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
                captureBuilder.addTarget(previewReader.getSurface());
                captureBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                setAutoFlash(captureBuilder);
                // JPEG_ORIENTATION comes from getJpegOrientation for the current display rotation.
                captureBuilder.set(CaptureRequest.JPEG_ORIENTATION, getJpegOrientation(getWindowManager().getDefaultDisplay().getRotation()));
                CameraCaptureSession.CaptureCallback stillCaptureCallback = new CameraCaptureSession.CaptureCallback() {
                    public void onCaptureCompleted(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull TotalCaptureResult result) {
                        LogUtil.logDebug(TAG, photoFile.toString());
                        unlockFocus();
                    }
                };
                captureSession.stopRepeating();
                captureSession.abortCaptures();
                captureSession.capture(captureBuilder.build(), stillCaptureCallback, null);
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Blocks until any open in progress has reported back, then closes the session, the device and
     * both readers in that order and nulls each field; the permit is given back in finally.
     */
    private void closeCamera() {
        try {
            this.cameraOpenCloseLock.acquire();
            if (this.captureSession != null) {
                this.captureSession.close();
                this.captureSession = null;
            }
            if (this.cameraDevice != null) {
                // Closing the device leads to cameraStateCallback.onClosed, which destroys Seenz
                // and clears the processor's queues.
                this.cameraDevice.close();
                this.cameraDevice = null;
            }
            if (this.previewReader != null) {
                this.previewReader.close();
                this.previewReader = null;
            }
            if (this.depthReader != null) {
                this.depthReader.close();
                this.depthReader = null;
            }
        } catch (InterruptedException e) {
            throw new RuntimeException("Interrupted while trying to lock camera closing.", e);
        } finally {
            this.cameraOpenCloseLock.release();
        }
    }

    /**
     * Sends one capture with the focus trigger cancelled, returns captureState to 0 so face data
     * flows again, and resumes the saved previewRequest.
     */
    private void unlockFocus() {
        try {
            this.previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_CANCEL);
            setAutoFlash(this.previewRequestBuilder);
            this.captureSession.capture(this.previewRequestBuilder.build(), this.captureCallback, this.backgroundHandler);
            this.captureState = 0;
            this.captureSession.setRepeatingRequest(this.previewRequest, this.captureCallback, this.backgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the background thread for each partial and complete result of the preview and
     * precapture requests, branching on captureState.
     */
    private CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {
        private void processResult(CaptureResult result) {
            switch (captureState) {
                case 0:
                    // Face data is collected only while shouldProcessFrames is true; a result
                    // lacking faces or the extra landmark array, as a partial result may, is
                    // dropped.
                    if (shouldProcessFrames()) {
                        Face[] faces = result.get(CaptureResult.STATISTICS_FACES);
                        int faceNum = faces == null ? 0 : faces.length;
                        int[] morePoints = result.get(CaptureResultEx.HUAWEI_FACE_MORE_LANDMARK);
                        int pointsNum = morePoints == null ? 0 : morePoints.length;
                        if (faceNum == 0 || pointsNum == 0) {
                            return;
                        }
                        // Slots 0 to 11 hold face count, score, four bound values and eye and
                        // mouth positions, and the extra landmark ints follow from 12.
                        // processDepthFrame reads 71 point pairs from 12 to 153 and pose values at
                        // 155 to 157, so 158 slots are allocated; a landmark array longer than 146
                        // ints would not fit.
                        FaceData aFaceData = new FaceData();
                        aFaceData.receiveTime = System.currentTimeMillis();
                        aFaceData.timestamp = result.get(CaptureResult.SENSOR_TIMESTAMP);
                        aFaceData.faceData = new int[158];
                        // Only the first face is recorded, while slot 0 keeps the total count.
                        Face aFace = faces[0];
                        aFaceData.faceData[0] = faceNum;
                        aFaceData.faceData[1] = aFace.getScore();
                        // Scale sensor coordinates to a 640-pixel wide frame
                        float s = 640.0f / activeArrayWidth;
                        // For an active array 4000 wide, s is 0.16, so a bounds left of 1000
                        // becomes 160.
                        aFaceData.faceData[2] = (int) (aFace.getBounds().left * s);
                        aFaceData.faceData[3] = (int) (aFace.getBounds().top * s);
                        aFaceData.faceData[4] = (int) (aFace.getBounds().right * s);
                        aFaceData.faceData[5] = (int) (aFace.getBounds().bottom * s);
                        aFaceData.faceData[6] = (int) (aFace.getLeftEyePosition().x * s);
                        aFaceData.faceData[7] = (int) (aFace.getLeftEyePosition().y * s);
                        aFaceData.faceData[8] = (int) (aFace.getRightEyePosition().x * s);
                        aFaceData.faceData[9] = (int) (aFace.getRightEyePosition().y * s);
                        aFaceData.faceData[10] = (int) (aFace.getMouthPosition().x * s);
                        aFaceData.faceData[11] = (int) (aFace.getMouthPosition().y * s);
                        System.arraycopy(morePoints, 0, aFaceData.faceData, 12, morePoints.length);
                        frameProcessor.addFaceData(aFaceData);
                        return;
                    }
                    return;
                // Case 1 waits for autofocus; a result with no focus state shoots at once and
                // leaves captureState at 1.
                case 1:
                    Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);
                    if (afState == null) {
                        takePicture();
                        return;
                    }
                    // Only the two locked states, focused or not, go on; any other state keeps
                    // waiting.
                    if (CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED == afState || CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED == afState) {
                        Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
                        // A converged AE state or a missing one skips precapture and shoots directly.
                        if (aeState == null || aeState == CaptureResult.CONTROL_AE_STATE_CONVERGED) {
                            // captureState becomes 4 before shooting, so later results fall to the
                            // default branch and trigger nothing.
                            captureState = 4;
                            takePicture();
                            return;
                        }
                        runPrecaptureSequence();
                        return;
                    }
                    return;
                // Case 2 moves on when AE reports precapture, flash required or no state at all;
                // any other state keeps waiting in 2.
                case 2:
                    Integer aeState2 = result.get(CaptureResult.CONTROL_AE_STATE);
                    // AE in precapture or requiring flash means precapture has started; the next
                    // step waits for it to end.
                    if (aeState2 == null || aeState2 == CaptureResult.CONTROL_AE_STATE_PRECAPTURE || aeState2 == CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED) {
                        captureState = 3;
                        return;
                    }
                    return;
                // Case 3 shoots once AE has left the precapture state or reports none.
                case 3:
                    Integer aeState3 = result.get(CaptureResult.CONTROL_AE_STATE);
                    if (aeState3 == null || aeState3 != CaptureResult.CONTROL_AE_STATE_PRECAPTURE) {
                        captureState = 4;
                        takePicture();
                        return;
                    }
                    return;
                default:
                    return;
            }
        }

        // Partial results take the same path, so a step may advance before its capture completes.
        public void onCaptureProgressed(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull CaptureResult partialResult) {
            processResult(partialResult);
        }

        public void onCaptureCompleted(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull TotalCaptureResult result) {
            processResult(result);
        }
    };

    /**
     * Each of onError, onOpened and onDisconnected gives back the permit openCamera acquired,
     * which lets a waiting closeCamera go on.
     */
    private final CameraDevice.StateCallback cameraStateCallback = new CameraDevice.StateCallback() {
        public void onError(@NonNull CameraDevice cameraDevice, int error) {
            cameraOpenCloseLock.release();
            cameraDevice.close();
            CameraActivity.this.cameraDevice = null;
        }

        // The session is requested before the processor is built, both inside this one callback on
        // the background thread, so no result or image callback on that thread can run before
        // frameProcessor is assigned.
        public void onOpened(@NonNull CameraDevice camera) {
            cameraOpenCloseLock.release();
            cameraDevice = camera;
            createCameraPreviewSession();
            frameProcessor = new FrameProcessor();
        }

        public void onDisconnected(@NonNull CameraDevice camera) {
            cameraOpenCloseLock.release();
            camera.close();
            cameraDevice = null;
        }

        // Runs once the device is fully closed; Seenz is torn down here whether or not its create
        // call succeeded.
        public void onClosed(@NonNull CameraDevice camera) {
            super.onClosed(camera);
            Seenz.destroy();
            // No processor exists when the device closes after a failed first open.
            if (frameProcessor != null) frameProcessor.clear();
        }
    };
    /**
     * Runs on the background thread for both readers. Frames are copied into DepthFrame or
     * YuvFrame records only while shouldProcessFrames is true, and the image is then closed so the
     * reader can reuse its buffer.
     */
    private final ImageReader.OnImageAvailableListener imageAvailableListener = new ImageReader.OnImageAvailableListener() {
        public void onImageAvailable(ImageReader reader) {
            Image image = reader.acquireLatestImage();
            if (image == null) {
                return;
            }
            if (shouldProcessFrames()) {
                if (reader == depthReader) {
                    DepthFrame aDepth = new DepthFrame();
                    aDepth.width = image.getWidth();
                    aDepth.height = image.getHeight();
                    aDepth.receiveTime = System.currentTimeMillis();
                    // DEPTH16 stores 2 bytes per pixel, so its buffer read as 4-byte floats holds
                    // width*height/2 values: 153600 floats for 640x480.
                    aDepth.depthData = new float[((image.getWidth() * image.getHeight() ) / 2)];
                    image.getPlanes()[0].getBuffer().asFloatBuffer().get(aDepth.depthData, 0, aDepth.depthData.length);
                    aDepth.timestamp = image.getTimestamp();
                    frameProcessor.processDepthFrame(aDepth);
                } else if (reader == previewReader) {
                    YuvFrame yuvFrame = new YuvFrame();
                    yuvFrame.width = image.getWidth();
                    yuvFrame.height = image.getHeight();
                    yuvFrame.receiveTime = System.currentTimeMillis();
                    yuvFrame.timestamp = image.getTimestamp();
                    // For 640x480 the luma array is 307200 bytes and the chroma array half that,
                    // 153600.
                    yuvFrame.yPlane = new byte[(image.getWidth() * image.getHeight())];
                    yuvFrame.uvPlane = new byte[(yuvFrame.yPlane.length / 2)];
                    Image.Plane[] planes = image.getPlanes();
                    byte[][] planeBuffer = new byte[planes.length][];
                    for (int i = 0; i < planes.length; i++) {
                        // Each plane is copied whole into its own array before slices are taken,
                        // plane 0 for luma and plane 1 for chroma.
                        planeBuffer[i] = new byte[planes[i].getBuffer().capacity()];
                    }
                    int[] pixels = new int[(yuvFrame.width * yuvFrame.height)];
                    for (int i2 = 0; i2 < planes.length; i2++) {
                        planes[i2].getBuffer().get(planeBuffer[i2]);
                    }
                    System.arraycopy(planeBuffer[0], 0, yuvFrame.yPlane, 0, yuvFrame.yPlane.length);
                    // The chroma copy stops one byte short, so the last byte of uvPlane stays 0.
                    System.arraycopy(planeBuffer[1], 0, yuvFrame.uvPlane, 0, yuvFrame.uvPlane.length - 1);
                    yuvFrame.pixels = pixels;
                    frameProcessor.addYuvFrame(yuvFrame);
                }
            }
            image.close();
        }
    };

    /**
     * True only for CREATE (1) and DETECT (2), the values strictly between DESTROY (0) and PROCESS
     * (3).
     */
    private boolean shouldProcessFrames() {
        return alignState.value > AlignState.DESTROY.value && alignState.value < AlignState.PROCESS.value;
    }

    /**
     * Only logs; returning false leaves the message to the Handler's own handleMessage.
     */
    public boolean handleMessage(Message msg) {
        LogUtil.logDebug("CameraActivity", msg.toString());
        return false;
    }

    /**
     * Opens PreViewActivity through BaseActivity's startActivity helper.
     */
    public void info(View view) {
        startActivity(PreViewActivity.class, false);
    }

    /**
     * Asks for camera and storage permissions with request code 1 and looks up the views; the
     * camera itself is opened from onResume.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
        textureView = findViewById(R.id.texture);
        indicatorView = findViewById(R.id.indicator);
        rgbView = findViewById(R.id.rgb);
        photoFile = new File(getExternalFilesDir(null), "pic.jpg");
    }

    /**
     * The camera is closed while its handler thread still runs and the thread is stopped
     * afterwards, so the close happens while callbacks bound to backgroundHandler can still be
     * delivered.
     */
    protected void onPause() {
        closeCamera();
        stopBackgroundThread();
        super.onPause();
    }

    /**
     * Request codes 1 and 2 are handled alike, since the code is not checked.
     */
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // permissionsGranted becomes true only if results are non-empty and all granted. An empty
        // result leaves it unchanged.
        if (grantResults.length >= 1) {
            this.permissionsGranted = true;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    this.permissionsGranted = false;
                    return;
                }
            }
        }
    }

    /**
     * The background thread starts first because openCamera hands backgroundHandler to the camera.
     * When the texture is already available, as after a pause, the camera opens at once; otherwise
     * surfaceTextureListener opens it when the surface appears.
     */
    protected void onResume() {
        super.onResume();
        startBackgroundThread();
        if (textureView.isAvailable()) {
            openCamera(textureView.getWidth(), textureView.getHeight());
        } else {
            textureView.setSurfaceTextureListener(surfaceTextureListener);
        }
    }

    /**
     * Opens the camera when the surface first appears and redoes the transform when its size
     * changes.
     */
    private final TextureView.SurfaceTextureListener surfaceTextureListener = new TextureView.SurfaceTextureListener() {
        public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
            openCamera(width, height);
        }

        public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
            configureTransform(width, height);
        }

        // Returning true lets the TextureView release the SurfaceTexture itself.
        public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
            return true;
        }

        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        }
    };

    /**
     * One face result: receiveTime is wall-clock milliseconds used for pairing, timestamp the
     * sensor time, and faceData the 158-slot layout filled in captureCallback.
     */
    private class FaceData {
        long receiveTime;
        long timestamp;
        int[] faceData;

        private FaceData() {
        }
    }

    /**
     * One depth image: width*height/2 floats copied from the DEPTH16 buffer, with sensor and
     * wall-clock times.
     */
    private class DepthFrame {
        long receiveTime;
        long timestamp;
        float[] depthData;
        int height;
        int width;

        private DepthFrame() {
        }
    }

    /**
     * One YUV image: luma and chroma bytes, a pixel array of width*height, and the sensor
     * timestamp that processDepthFrame compares with depth timestamps.
     */
    private class YuvFrame {
        long receiveTime;
        long timestamp;
        int[] pixels;
        byte[] uvPlane;
        int height;
        int width;
        byte[] yPlane;

        private YuvFrame() {
        }
    }

    /**
     * Pairs each depth frame with the next newer YUV frame and face record and passes them to
     * Seenz. processDepthFrame and the two add methods are synchronized on the processor; it is
     * created in onOpened and cleared in onClosed.
     */
    private class FrameProcessor {
        private LinkedList<YuvFrame> frameQueue = new LinkedList<>();
        private LinkedList<FaceData> faceQueue = new LinkedList<>();

        /**
         * Fills a ConfigParams with fixed sizes, intrinsics and an identity extrinsic matrix and
         * calls Seenz.create; only a return of 0 moves alignState to CREATE, otherwise alignState
         * is left as it was and the failure is logged.
         */
        FrameProcessor() {
            ConfigParams cp = new ConfigParams();
            cp.setTex_width(2000);
            cp.setTex_height(1600);
            cp.setRgb_width(480);
            cp.setRgb_height(640);
            cp.setDepth_width(480);
            cp.setDepth_height(640);
            cp.setDis_model_width(480);
            cp.setDis_model_height(640);
            ConfigIntrinsics rgb_intrinsics = new ConfigIntrinsics();
            rgb_intrinsics.setFx(496.0f);
            rgb_intrinsics.setFy(496.0f);
            rgb_intrinsics.setFx(240.0f);
            rgb_intrinsics.setFy(320.0f);
            rgb_intrinsics.setCx(240.0f);
            rgb_intrinsics.setCy(320.0f);
            rgb_intrinsics.setWidth(480.0f);
            rgb_intrinsics.setHeight(640.0f);
            rgb_intrinsics.setDistortion(new float[]{0.0f, 0.0f, 0.0f, 0.0f, 0.0f});
            cp.setRgb_intrinsics(rgb_intrinsics);
            ConfigIntrinsics depth_intrinsics = new ConfigIntrinsics();
            depth_intrinsics.setFx(240.0f);
            depth_intrinsics.setFy(320.0f);
            depth_intrinsics.setCx(240.0f);
            depth_intrinsics.setCy(320.0f);
            depth_intrinsics.setWidth(480.0f);
            depth_intrinsics.setHeight(640.0f);
            depth_intrinsics.setDistortion(new float[]{0.0f, 0.0f, 0.0f, 0.0f, 0.0f});
            cp.setDepth_intrinsics(depth_intrinsics);
            ConfigExtrinsics rgb_depth_extrinsics = new ConfigExtrinsics();
            // The 4x4 identity matrix gives no rotation or translation between the colour and
            // depth frames.
            rgb_depth_extrinsics.setMatrix(new float[][]{new float[]{1.0f, 0.0f, 0.0f, 0.0f}, new float[]{0.0f, 1.0f, 0.0f, 0.0f}, new float[]{0.0f, 0.0f, 1.0f, 0.0f}, new float[]{0.0f, 0.0f, 0.0f, 1.0f}});
            cp.setRgb_depth_extrinsics(rgb_depth_extrinsics);
            if (Seenz.create(cp) == 0) {
                alignState = AlignState.CREATE;
            } else {
                LogUtil.logError("CameraActivity", "Seenz.create failed!");
            }
        }

        /**
         * Empties both queues; called from onClosed.
         */
        public void clear() {
            this.frameQueue.clear();
            this.faceQueue.clear();
        }

        /**
         * Drops every queued YUV frame whose sensor timestamp is not later than the depth frame's
         * and takes the next one, then drops face records received no later than that frame and
         * takes the next. If either queue runs out, the depth frame is discarded. Example: depth
         * 1000 with frames 900, 1000, 1100 uses 1100; with that frame received at 60 and faces at
         * 50, 60, 80, the face at 80 is used.
         */
        synchronized void processDepthFrame(DepthFrame aDepth) {
            while (!this.frameQueue.isEmpty() && this.frameQueue.peekFirst().timestamp <= aDepth.timestamp) {
                this.frameQueue.pollFirst();
            }
            if (!this.frameQueue.isEmpty()) {
                YuvFrame aFrame = this.frameQueue.pollFirst();
                if (aFrame.yPlane != null && aFrame.uvPlane != null) {
                    while (!this.faceQueue.isEmpty() && this.faceQueue.peekFirst().receiveTime <= aFrame.receiveTime) {
                        this.faceQueue.pollFirst();
                    }
                    if (!this.faceQueue.isEmpty()) {
                        LogUtil.logDebug(CameraActivity.TAG, this.frameQueue.size() + "---------" + this.faceQueue.size());
                        FaceData aFaceData = this.faceQueue.pollFirst();
                        // The frame and face record are already removed by now, so an empty face
                        // array or a state other than CREATE or DETECT discards all three.
                        if (aFaceData.faceData == null || alignState != AlignState.CREATE && alignState != AlignState.DETECT) {
                            return;
                        }
                        int x;
                        int y;
                        // Rotated copy of the Y and UV planes into an NV21 buffer
                        byte[] nv21 = new byte[(((aFrame.height * aFrame.width) * 3) / 2)];
                        int np = 0;
                        // Reads each source column from right to left, top to bottom, a quarter
                        // turn counter-clockwise: a 640x480 frame becomes 480 wide and 640 high,
                        // and nv21[0] is yPlane[639].
                        for (x = 0; x < aFrame.width; x++) {
                            int offset = aFrame.width - 1;
                            for (y = 0; y < aFrame.height; y++) {
                                nv21[np++] = aFrame.yPlane[offset - x];
                                offset += aFrame.width;
                            }
                        }
                        // Offset of the second half, where np now stands: 307200 for a 640x480
                        // frame, in an nv21 buffer of 460800 bytes. Each column's chroma pairs
                        // follow in the same quarter turn.
                        for (x = 0; x < aFrame.width; x += 2) {
                            int offset2 = aFrame.width - 1;
                            for (y = 0; y < aFrame.height >> 1; y++) {
                                // For x = 0 and y = 0 the pair comes from uvPlane bytes 638 and
                                // 639; each step down adds a full width to the offset, across
                                // height/2 chroma rows.
                                nv21[np] = aFrame.uvPlane[offset2 - x - 1];
                                nv21[np + 1] = aFrame.uvPlane[offset2 - x];
                                np += 2;
                                offset2 += aFrame.width;
                            }
                        }
                        // The bitmap keeps the unrotated width and height and takes its pixels
                        // from the frame's pixel array.
                        Bitmap bmp = Bitmap.createBitmap(aFrame.width, aFrame.height, Bitmap.Config.ARGB_8888);
                        bmp.setPixels(aFrame.pixels, 0, aFrame.width, 0, 0, aFrame.width, aFrame.height);
                        // Only a result with exactly one detected face goes on; any other count
                        // skips detection for this depth frame.
                        if (aFaceData.faceData[0] == 1) {
                            FaceInfo faceInfo = new FaceInfo();
                            faceInfo.face_num = 1;
                            // All 5 slots receive an identical face built from the same record,
                            // each with 300 confidence entries equal to the score.
                            faceInfo.faces = new com.syvono.app.huawei2.seenz.Face[5];
                            for (int i = 0; i < faceInfo.faces.length; i++) {
                                com.syvono.app.huawei2.seenz.Face face = new com.syvono.app.huawei2.seenz.Face();
                                face.face_confidence = new int[300];
                                for (int j = 0; j < face.face_confidence.length; j++) {
                                    face.face_confidence[j] = aFaceData.faceData[1];
                                }
                                face.face_rect = new FaceRect();
                                // The rectangle follows the same quarter turn as the image: new x
                                // from old y, new y as 640 minus old x. Bounds left 100, top 200,
                                // right 300, bottom 400 become left 200, top 340, right 400,
                                // bottom 540.
                                face.face_rect.left = aFaceData.faceData[3];
                                face.face_rect.top = 640 - aFaceData.faceData[4];
                                face.face_rect.right = aFaceData.faceData[5];
                                face.face_rect.bottom = 640 - aFaceData.faceData[2];
                                face.landmark_points = new Point2i[71];
                                // Landmarks are scaled by 640 over the preview height, then turned
                                // like the rectangle: the odd slot gives x and 640 minus the even
                                // slot gives y. For a preview 1280 high s is 0.5, so a pair 300,
                                // 400 becomes x 200, y 490.
                                float s = 640.0f / CameraActivity.this.previewSize.getHeight();
                                LogUtil.logDebug("CameraActivity", CameraActivity.this.previewSize.toString());
                                for (int k = 0; k < face.landmark_points.length; k++) {
                                    face.landmark_points[k] = new Point2i();
                                    face.landmark_points[k].x = (int) (aFaceData.faceData[(k * 2) + 13] * s);
                                    face.landmark_points[k].y = 640 - ((int) (aFaceData.faceData[(k * 2) + 12] * s));
                                }
                                CameraActivity.this.rgbView.setBitmap(bmp);
                                face.face_pose = new FacePose();
                                // Pose comes from slots 155 to 157, with 90 taken off the roll.
                                face.face_pose.pitch = aFaceData.faceData[155];
                                face.face_pose.roll = aFaceData.faceData[156] - 90;
                                face.face_pose.yaw = aFaceData.faceData[157];
                                face.landmark_num = 71;
                                faceInfo.faces[i] = face;
                            }
                            Status status = new Status();
                            // Seenz.previewDetect runs only in CREATE; its return code picks a log
                            // message, and codes outside -1 to 6 log an empty string.
                            if (CameraActivity.this.alignState == AlignState.CREATE) {
                                int ready = Seenz.previewDetect(aDepth.depthData, nv21, faceInfo, status);
                                String ret = "";
                                switch (ready) {
                                    case -1:
                                        ret = "错误返回 ";
                                        break;
                                    case 0:
                                        ret = "prevew ok, reconstrction ready";
                                        break;
                                    case 1:
                                        ret = "no face dectected";
                                        break;
                                    case 2:
                                        ret = "face is not in the middle";
                                        break;
                                    case 3:
                                        ret = "not real face";
                                        break;
                                    case 4:
                                        ret = "face angle is improper";
                                        break;
                                    case 5:
                                        ret = "face too far";
                                        break;
                                    case 6:
                                        ret = "face too close";
                                        break;
                                }
                                LogUtil.logDebug("ret", ret);
                            }
                        }
                    }
                }
            }
        }

        synchronized void addFaceData(FaceData faceData) {
            // addLast keeps the oldest record first, as processDepthFrame's pairing expects.
            this.faceQueue.addLast(faceData);
        }

        synchronized void addYuvFrame(YuvFrame frame) {
            // As in addFaceData, the first element is the oldest frame.
            this.frameQueue.addLast(frame);
        }
    }

    /**
     * Orders sizes by pixel area; the products are taken as long so large sizes cannot overflow
     * int, and signum reduces the difference to -1, 0 or 1.
     */
    static class AreaComparator implements Comparator<Size> {
        AreaComparator() {
        }

        public int compareArea(Size lhs, Size rhs) {
            return Long.signum((((long) lhs.getWidth()) * ((long) lhs.getHeight())) - (((long) rhs.getWidth()) * ((long) rhs.getHeight())));
        }

        public int compare(Size lhs, Size rhs) {
            return compareArea(lhs, rhs);
        }
    }

    /**
     * Comparisons go by the value field, not declaration order, so DESTROY, listed last, is the
     * lowest at 0.
     */
    private enum AlignState {
        CREATE(1),
        DETECT(2),
        PROCESS(3),
        MESH(4),
        RESULT(5),
        DESTROY(0);

        private final int value;

        AlignState(int v) {
            this.value = v;
        }
    }

    /**
     * Sets the indicator to a random whole number from -8 to 8: nextInt(9) gives 0 to 8 and a coin
     * flip sets the sign, so 0 can come from either side.
     */
    public void start(View view) {
        Random rand = new Random();
        int direction = 1;
        if (rand.nextBoolean()) {
            direction = -1;
        }
        this.indicatorView.setIndicator((rand.nextInt(9))*direction);
    }
}

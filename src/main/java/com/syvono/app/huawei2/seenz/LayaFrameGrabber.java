/*
 * Streams matched color and depth frames from camera "1" and hands each pair, with its face data,
 * to native code. The constructor opens the camera and starts a repeating request that feeds two
 * ImageReaders. Color frames and face results go into two queues. Each depth frame is denoised
 * natively, then takes the latest color frame and face record at or before its timestamp, and
 * these become the single pending pair. AcquireNextFrame blocks until that pair exists, converts
 * it to rotated RGBA in m_rgb_bitmap and notifies the listener; destroy closes the camera and
 * wakes any waiting caller.
 */
package com.syvono.app.huawei2.seenz;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.Face;
import android.media.Image;
import android.media.ImageReader;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.NonNull;
import android.util.Range;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.Semaphore;

public class LayaFrameGrabber {
    public static final byte HUAWEI_123 = (byte) 123;
    private Semaphore mCameraOpenCloseLock = new Semaphore(1);
    private CameraDevice mCameraDevice;
    private CameraCaptureSession mCaptureSession;
    private CaptureRequest.Builder mPreviewRequestBuilder;
    private CaptureRequest mPreviewRequest;

    /**
     * Portrait 960x1280 matches the 1280x960 color frames after their 90 degree rotation. The
     * buffer copied in later must hold 960*1280*4 bytes.
     */
    public Bitmap m_rgb_bitmap = Bitmap.createBitmap(960, 1280, Bitmap.Config.ARGB_8888);
    public Bitmap m_dep_bitmap = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888);
    public Bitmap m_ray_bitmap = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888);
    private LayaFaceReconstructEventListener mEventListener = null;

    /**
     * 获取人脸检测信息
     */
    private CameraCaptureSession.CaptureCallback mSessionCaptureCallback = new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureCompleted(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull TotalCaptureResult result) {
            result.get(CaptureResult.SENSOR_TIMESTAMP).longValue();
            // Stamped in wall-clock milliseconds, the same clock as ColorImage.soft_timestamp, so
            // AddDepthImage can compare face records with color frames.
            long t1 = System.currentTimeMillis();
            Face[] faces = result.get(CaptureResult.STATISTICS_FACES);
            int faceNum = faces != null ? faces.length : 0;
            int[] landmarks = result.get(CaptureResultEx.HUAWEI_FACE_MORE_LANDMARK);
            int landnum = landmarks != null ? landmarks.length : 0;
            FaceInfo faceinfo = new FaceInfo();
            faceinfo.timestamp = t1;
            // Layout: [0] face count, [1] score, [2..5] bounds, [6..11] left eye, right eye and
            // mouth, and from [12] the landmarks, leaving room for 146 landmark values.
            faceinfo.faceinfo = new int[158];
            faceinfo.faceinfo[0] = faceNum;
            // Only the first face is used, and only when landmarks are also present; otherwise
            // just the count is set and the rest stays zero.
            if(faceNum != 0 && landnum != 0){
                Face f = faces[0];
                faceinfo.faceinfo[1] = f.getScore();
                // Maps active-array coordinates onto a 1280-wide frame, multiplying before the
                // integer division: with Full_Width 4000, left 2000 becomes 2000*1280/4000 = 640.
                faceinfo.faceinfo[2] = f.getBounds().left * 1280 / Full_Width;
                faceinfo.faceinfo[3] = f.getBounds().top * 1280 / Full_Width;
                faceinfo.faceinfo[4] = f.getBounds().right * 1280 / Full_Width;
                faceinfo.faceinfo[5] = f.getBounds().bottom * 1280 / Full_Width;
                faceinfo.faceinfo[6] = f.getLeftEyePosition().x * 1280 / Full_Width;
                faceinfo.faceinfo[7] = f.getLeftEyePosition().y * 1280 / Full_Width;
                faceinfo.faceinfo[8] = f.getRightEyePosition().x * 1280 / Full_Width;
                faceinfo.faceinfo[9] = f.getRightEyePosition().y * 1280 / Full_Width;
                faceinfo.faceinfo[10] = f.getMouthPosition().x * 1280 / Full_Width;
                faceinfo.faceinfo[11] = f.getMouthPosition().y * 1280 / Full_Width;
                System.arraycopy(landmarks, 0, faceinfo.faceinfo, 12, landnum);
            }
            LayaFrameGrabber.this.AddFaceInfo(faceinfo);
        }
    };

    /**
     * hard_timestamp comes from the sensor in nanoseconds and soft_timestamp from the wall clock
     * in milliseconds; pairing uses one clock for depth and the other for faces.
     */
    private class ColorImage {
        byte[] y;
        byte[] uv;
        int color_width;
        int color_height;
        long soft_timestamp;
        long hard_timestamp;
    }

    private class DepthImage {
        short[] depth;
        int depth_width;
        int depth_height;
        long hard_timestamp;
    }

    private class FaceInfo {
        int[] faceinfo;
        long timestamp;
    }

    /**
     * One matched bundle waiting for AcquireNextFrame, with color dimensions still as captured,
     * before the rotation swap.
     */
    private class ImagePair {
        byte[] y;
        byte[] uv;
        short[] depth;
        int[] faceinfo;

        int color_width;
        int color_height;
        int depth_width;
        int depth_height;
    }

    /**
     * Both queues are touched only inside methods synchronized on this object. The reader and
     * capture callbacks fill them, and AddDepthImage drains them.
     */
    private Queue<ColorImage> color_images = new LinkedList<ColorImage>();
    private Queue<FaceInfo> color_faceinfos = new LinkedList<FaceInfo>();

    private synchronized void AddColorImage(ColorImage img) {
        color_images.add(img);
    }

    /**
     * Open while a pair is pending or after destroy; GetNext closes it again.
     */
    private ConditionVariable cv = new ConditionVariable();

    /**
     * Holds only the newest pair, so a match that is not read in time is overwritten by the next
     * one.
     */
    private ImagePair next;

    private synchronized void AddDepthImage(DepthImage img) {
        // Empty placeholders whose null arrays signal "no match found" to the checks below.
        ColorImage color = new ColorImage();
        FaceInfo face = new FaceInfo();
        // Takes the last color frame no more than 10 ms (10,000,000 ns) after the depth frame and
        // discards the earlier ones. With color at 100, 133 and 166 ms and depth at 125 ms, the
        // limit is 135 ms, so 100 and 133 are removed, 133 is used, and 166 stays queued.
        while (!color_images.isEmpty()
                && color_images.peek().hard_timestamp <= img.hard_timestamp + 10000000) {
            color = color_images.remove();
        }
        // With no color candidate the depth frame is dropped.
        if (color.y == null || color.uv == null) return;
        // Same rule on the millisecond clock: the last face record at most 10 ms after the chosen
        // color frame's wall-clock time.
        while (!color_faceinfos.isEmpty()
                && color_faceinfos.peek().timestamp <= color.soft_timestamp + 10) {
            face = color_faceinfos.remove();
        }
        if (face.faceinfo == null) return;

        next = new ImagePair();
        next.depth_width = img.depth_width;
        next.depth_height = img.depth_height;
        next.depth = img.depth;
        next.color_width = color.color_width;
        next.color_height = color.color_height;
        next.y = color.y;
        next.uv = color.uv;
        next.faceinfo = face.faceinfo;
        // Releases a caller blocked in AcquireNextFrame.
        cv.open();
    }

    private synchronized void AddFaceInfo(FaceInfo info) {
        color_faceinfos.add(info);
    }

    private HandlerThread mBackgroundDepthThread = new HandlerThread("Camera Depth Backgroud");
    private Handler mBackgroudDepthHandler;
    private ImageReader color_reader;
    private ImageReader depth_reader;
    private int Full_Width;
    private int Full_Height;

    /**
     * Consuming and closing under the same lock as AddDepthImage keeps a new pair from being
     * cleared between the read and the close.
     */
    private synchronized ImagePair GetNext() {
        ImagePair ret = next;
        next = null;
        cv.close();
        return ret;
    }

    public class FramePair {
        byte[] color;
        short[] depth;
        long depth_timestamp;
        long color_timestamp;

        int color_width;
        int color_height;
        int depth_width;
        int depth_height;
    }

    /**
     * Both listeners are registered with a null Handler, so callbacks run on the constructing
     * thread's Looper, which that thread must have. Without camera permission, openCamera throws a
     * SecurityException, which is caught and printed.
     */
    public LayaFrameGrabber(Activity context) {
        mBackgroundDepthThread.start();
        mBackgroudDepthHandler = new Handler(mBackgroundDepthThread.getLooper());
        CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        // Each reader holds up to 10 images, and each acquired image must be closed to free its
        // slot.
        color_reader = ImageReader.newInstance(1280, 960, ImageFormat.YUV_420_888, 10);
        depth_reader = ImageReader.newInstance(480, 640, ImageFormat.DEPTH16, 10);
        color_reader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader imageReader) {
                // acquireLatestImage skips older pending color images, so under load only the
                // newest color frame is queued.
                Image img = imageReader.acquireLatestImage();
                if (img == null) return;
                ColorImage pair = new ColorImage();
                pair.color_width = img.getWidth();
                pair.color_height = img.getHeight();
                // For 1280x960 the Y plane is 1,228,800 bytes and the interleaved UV copy is half
                // that, 614,400.
                pair.y = new byte[img.getWidth() * img.getHeight()];
                pair.uv = new byte[pair.y.length / 2];
                img.getPlanes()[0].getBuffer().get(pair.y, 0, pair.y.length);
                img.getPlanes()[1].getBuffer().get(pair.uv, 0, pair.uv.length - 1);
                pair.hard_timestamp = img.getTimestamp();
                pair.soft_timestamp = System.currentTimeMillis();
                AddColorImage(pair);
                img.close();
            }
        }, null);
        depth_reader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader imageReader) {
                // acquireNextImage keeps every depth frame, in order, because each one drives a
                // pairing attempt.
                Image img = imageReader.acquireNextImage();
                if (img == null) return;
                DepthImage pair = new DepthImage();
                pair.depth_width = img.getWidth();
                pair.depth_height = img.getHeight();
                pair.depth = new short[img.getWidth() * img.getHeight()];
                img.getPlanes()[0].getBuffer().asShortBuffer().get(pair.depth, 0, pair.depth.length);
                pair.hard_timestamp = img.getPlanes()[0].getBuffer().asLongBuffer().get(0);

                // Denoising runs in place before the depth frame is queued, so only filtered depth
                // reaches native code.
                RemoveDepthNosie(pair.depth_width, pair.depth_height, pair.depth);
                AddDepthImage(pair);
                img.close();
            }
        }, null);
        try {
            CameraCharacteristics mCharacteristics =
                    cameraManager.getCameraCharacteristics("1");
            // The active array width becomes Full_Width, the divisor for face coordinates in the
            // capture callback.
            Rect full_sensor = mCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
            Range[] fps = mCharacteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
            Full_Width = full_sensor.width();
            Full_Height = full_sensor.height();
            cameraManager.openCamera("1", new CameraDevice.StateCallback() {
                @Override
                public void onOpened(@NonNull CameraDevice camera) {
                    mCameraOpenCloseLock.release();
                    // destroy() ran while the camera was opening: the readers are gone.
                    if (color_reader == null) {
                        camera.close();
                        return;
                    }
                    mCameraDevice = camera;
                    List<Surface> sl = new ArrayList<>();
                    sl.add(color_reader.getSurface());
                    sl.add(depth_reader.getSurface());

                    try {
                        // Both readers are targets of the same request, so color and depth arrive
                        // together, with full face detection and landmark marking turned on.
                        mPreviewRequestBuilder = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                        for (Surface s : sl) {
                            mPreviewRequestBuilder.addTarget(s);
                        }
                        mPreviewRequestBuilder.set(CaptureRequest.STATISTICS_FACE_DETECT_MODE, CaptureRequest.STATISTICS_FACE_DETECT_MODE_FULL);
                        mPreviewRequestBuilder.set(CaptureRequestEx.HUAWEI_MARK_MODE, CameraMetadataEx.HUAWEI_MODE_ON);
                        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
                        mCameraDevice.createCaptureSession(sl, new CameraCaptureSession.StateCallback() {
                            @Override
                            public void onConfigured(@NonNull CameraCaptureSession session) {
                                // Skips starting the stream if the device has already been
                                // cleared.
                                if (mCameraDevice == null) {
                                    return;
                                }
                                mCaptureSession = session;
                                try {
                                    // Auto focus should be continuous for camera preview.
                                    mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE,
                                            CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                                    // Finally, we start displaying the camera preview.
                                    mPreviewRequest = mPreviewRequestBuilder.build();
                                    mCaptureSession.setRepeatingRequest(mPreviewRequest,
                                            mSessionCaptureCallback, null);
                                } catch (CameraAccessException e) {
                                    e.printStackTrace();
                                }
                                try {
                                    session.setRepeatingRequest(mPreviewRequestBuilder.build(), mSessionCaptureCallback, null);
                                } catch (CameraAccessException e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onConfigureFailed(@NonNull CameraCaptureSession session) {

                            }
                        }, null);
                    } catch (CameraAccessException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onDisconnected(@NonNull CameraDevice camera) {

                }

                @Override
                public void onError(@NonNull CameraDevice camera, int error) {

                }
            }, null);
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    public static native void RotateRGBImage(int width, int height, byte[] rgb);
    public static native void ConvertYUV(int src_width, int src_height, byte[] y, byte[] uv, byte[] rgb);
    public static native void SaveImagesColor(long timestamp, int width, int height, byte[] color);
    public static native void SaveImagesDepth(long timestamp, int width, int height, byte[] depth);
    public static native void RemoveDepthNosie(int width, int height, short[] depth);
    public static native void UpdataImage(int color_width, int color_height, byte[] y, byte[] uv, int depth_width, int depth_height, short[] depth, int[] faceinfo);

    public void addEventListener(LayaFaceReconstructEventListener eventListener) {
        mEventListener = eventListener;
    }

    /**
     * Does nothing until addEventListener has set a listener; the listener gets the event code
     * plus the RGB and depth bitmaps.
     */
    public void callbackFromNative(int i) {
        if (null != mEventListener) {
            mEventListener.onEvent(i, m_rgb_bitmap, m_dep_bitmap);
        }
    }

    public void destroy() {
        try {
            // Teardown goes session first, then device, then readers, so the stream stops before
            // its target surfaces are closed.
            mCameraOpenCloseLock.acquire();
            if (null != mCaptureSession) {
                mCaptureSession.close();
                mCaptureSession = null;
            }
            if (null != mCameraDevice) {
                mCameraDevice.close();
                mCameraDevice = null;
            }
            if (null != color_reader) {
                color_reader.close();
                color_reader = null;
            }
            if (null != depth_reader) {
                depth_reader.close();
                depth_reader = null;
            }
            mBackgroundDepthThread.quitSafely();
            // Frees a frame loop blocked in AcquireNextFrame, since no frame comes any more.
            cv.open();
        } catch (InterruptedException e) {
            throw new RuntimeException("Interrupted while trying to lock camera closing.", e);
        } finally {
            mCameraOpenCloseLock.release();
        }
    }


    /**
     * Blocks until a pair is pending; after destroy it returns null because no pair is left.
     */
    public FramePair AcquireNextFrame() {
        cv.block();
        ImagePair pair = GetNext();
        if (pair == null) return null;
        FramePair ret = new FramePair();
        // Width and height are swapped because the color image is rotated 90 degrees: 1280x960
        // becomes 960x1280.
        ret.color_width = pair.color_height;
        ret.color_height = pair.color_width;
        ret.depth_width = pair.depth_width;
        ret.depth_height = pair.depth_height;
        ret.depth = pair.depth;
        // Four bytes per pixel gives 960*1280*4 = 4,915,200, exactly the size copyPixelsFromBuffer
        // needs for m_rgb_bitmap.
        ret.color = new byte[ret.color_width * ret.color_height * 4];

        UpdataImage(ret.color_width, ret.color_height, pair.y, pair.uv, ret.depth_width, ret.depth_height, ret.depth, pair.faceinfo);
        // Conversion gets the unrotated size, 1280 wide by 960 tall, because the YUV planes are
        // still in sensor orientation.
        ConvertYUV(ret.color_height, ret.color_width, pair.y, pair.uv, ret.color);
        RotateRGBImage(ret.color_height, ret.color_width, ret.color); //Rotate RGB from 1280x960 to 960x1280
        // 由于图像旋转90度，因此这里的长宽需要调换
        m_rgb_bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(ret.color));
        // Called only after the bitmap is filled, so the listener sees the current frame.
        callbackFromNative(1);
        return ret;
    }
}

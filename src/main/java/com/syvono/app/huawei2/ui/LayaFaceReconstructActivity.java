/*
 * Runs a face-scanning screen. Once camera permission is granted, initReconstruct builds a
 * FaceReconstruct engine and a LayaFrameGrabber, and a background thread keeps pulling frames from
 * the grabber while running is set. The onEvent callback shows each frame in rgbView. updateData
 * turns process-state callbacks into messages for messageHandler, which on the main thread updates
 * the prompt text, mask, indicator and spoken prompts. The start button only begins reconstruction
 * after a preview-OK state has set prevOk. When a 3D model arrives, a worker thread rewrites its
 * texture image and then opens PreViewActivity; onStart and onStop pair initReconstruct with
 * releaseReconstruct.
 */
package com.syvono.app.huawei2.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.syvono.app.huawei2.AppHelper;
import com.syvono.app.huawei2.BaseActivity;
import com.syvono.app.huawei2.R;
import com.syvono.app.huawei2.seenz.FaceReconstruct;
import com.syvono.app.huawei2.seenz.FaceReconstructCallBackData;
import com.syvono.app.huawei2.seenz.FaceReconstructEventListener;
import com.syvono.app.huawei2.seenz.LayaFaceReconstructEventListener;
import com.syvono.app.huawei2.seenz.LayaFrameGrabber;
import com.syvono.app.huawei2.utils.LogUtil;
import com.syvono.app.huawei2.utils.PreferenceUtil;
import com.syvono.app.huawei2.widget.RgbView;
import com.syvono.app.huawei2.widget.SeenzIndicatorView;
import com.syvono.app.huawei2.widget.SeenzMaskView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;

import org.opencv.core.Mat;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

public class LayaFaceReconstructActivity extends BaseActivity implements FaceReconstructEventListener,
        LayaFaceReconstructEventListener
{
    private static final String TAG = "LayaFaceReconstructActivity";

    private RgbView rgbView;
    /**
     * Guards initReconstruct, which both onStart and the permission result can call, so only one
     * engine, grabber and polling thread exist until releaseReconstruct clears it.
     */
    private boolean initialized = false;
    private boolean allPermitted = false;
    /**
     * Volatile because the polling thread reads these flags while the main thread writes them.
     */
    private volatile boolean paused = false;
    private volatile boolean running;

    private FaceReconstruct mFaceReconstruct;
    /**
     * Volatile so the polling thread sees a replaced grabber and stops comparing against its own
     * captured copy.
     */
    private volatile LayaFrameGrabber grabber;

    private TextView indicatorText;
    /**
     * Set when the preview reports FACE_PREV_FACE_OK and cleared at FACE_ONLINE_GUIDE_FINISH;
     * start() ignores taps while it is false.
     */
    private boolean prevOk;
    private SeenzMaskView maskView;
    private SeenzIndicatorView indicatorView;

    private SoundPool soundPool;
    private long lastSoundTime;
    private int turnLeftSoundId;
    private int turnRightSoundId;
    private int turnBackSoundId;
    /**
     * A value of -1 means no prompt is current, so the next playTurnSound call always plays; the
     * preview-OK state resets it to this value.
     */
    private int currentSoundId = -1;
    private int currentStreamId;

    // Plays a prompt, repeating the same one at most every 10 seconds
    private void playTurnSound(int soundId)
    {
        // Example: turnRight plays at t=0s, a repeat at t=4s is skipped, and one at t=11s plays
        // again; turnLeft at t=4s plays at once and stops the turnRight stream first.
        if(soundId != currentSoundId || System.currentTimeMillis() - lastSoundTime > 10000)
        {
            soundPool.stop(currentStreamId);
            currentSoundId = soundId;
            lastSoundTime = System.currentTimeMillis();
            currentStreamId = soundPool.play(currentSoundId, 1.0f, 1.0f, 0, 0, 1);
        }
    }

    private void initReconstruct()
    {
        if (!initialized)
        {
            // Set before the objects are built, so a second call that arrives during setup returns
            // at once.
            initialized = true;

            LogUtil.logDebug(TAG, "initFaceReconstruct");
            mFaceReconstruct = new FaceReconstruct();
            mFaceReconstruct.addEventListener(this);
            mFaceReconstruct.init();
            grabber = new LayaFrameGrabber(this);
            grabber.addEventListener(this);
            running = true;
            paused = false;
            // The thread keeps this copy so that, after a restart installs a new grabber, the old
            // loop ends instead of polling the new one.
            final LayaFrameGrabber fGrabber = grabber;
            new Thread()
            {
                @Override
                public void run()
                {
                    LogUtil.logDebug(TAG, "frameGrabberThread start. " + Thread.currentThread().getId());
                    // The loop ends when releaseReconstruct clears running or a restart replaces
                    // the grabber; paused skips frames without ending the thread.
                    while (running && grabber == fGrabber)
                    {
                        try
                        {
                            // Waits 1 ms between polls; an interrupt is only printed, and the loop
                            // carries on.
                            Thread.currentThread().sleep(1);
                        }
                        catch (InterruptedException e)
                        {
                            e.printStackTrace();
                        }

                        if (!paused)
                        {
                            fGrabber.AcquireNextFrame();
                        }
                    }
                    LogUtil.logDebug(TAG, "frameGrabberThread stop");
                    super.run();
                }
            }.start();
            paused = false;
        }
    }

    private void releaseReconstruct()
    {
        // Clearing initialized lets the next onStart build fresh engine and grabber instances.
        initialized = false;
        LogUtil.logDebug(TAG, "destroyReconstruct");
        paused = true;
        // The polling thread sees this at its next loop check and exits; paused also stops it from
        // acquiring frames before then.
        running = false;
        if (mFaceReconstruct != null)
        {
            mFaceReconstruct.addEventListener(null);
        }
        if (grabber != null)
        {
            grabber.addEventListener(null);
        }

        if (mFaceReconstruct != null)
        {
            mFaceReconstruct.deinit();
        }
        if (grabber != null)
        {
            grabber.destroy();
        }
    }

    static {
        // Loaded once when the class is first used, before any FaceReconstruct call; the OpenCV
        // library backs the Mat, Imgproc and Imgcodecs calls in updateData.
        System.loadLibrary("laya");
        System.loadLibrary("opencv_java3");
    }

    /**
     * Button handler that shows the tips panel again after tips() has hidden it.
     */
    public void info(View v)
    {
        findViewById(R.id.tips).setVisibility(View.VISIBLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_laya_face_reconstruct);

        maskView = findViewById(R.id.smv);
        indicatorView = findViewById(R.id.siv);
        // The tips panel shows by default until tips() stores false under cameraTips.
        boolean visible = PreferenceUtil.getBoolean(this, "cameraTips", true);
        findViewById(R.id.tips).setVisibility(visible ? View.VISIBLE : View.GONE);

        // Each time the screen is created, the head/0 directory under the app's external files is
        // deleted and then recreated empty.
        File externalCache = this.getExternalFilesDir("head");
        File head = new File(externalCache, "0");
        if (head.exists())
        {
            AppHelper.deleteRecursively(head);
        }
        head.mkdirs();

        // Up to 10 streams on the music stream; the three prompt clips load here, and their ids
        // are used later by playTurnSound.
        soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 5);
        turnLeftSoundId = soundPool.load(this, R.raw.turn_left, 1);
        turnRightSoundId = soundPool.load(this, R.raw.turn_right, 1);
        turnBackSoundId = soundPool.load(this, R.raw.turn_back, 1);
        indicatorText = findViewById(R.id.tv_indicator);
        LogUtil.logDebug(TAG, head.getPath() + " " + head.exists());

        rgbView = findViewById(R.id.rgb);

        // Request code 1; the answer arrives in onRequestPermissionsResult, which starts
        // reconstruction only if every permission is granted.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 1);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        releaseReconstruct();
        // The sound pool is released only here, after the engine and grabber are torn down.
        soundPool.release();
    }

    @Override
    public void onEvent(int nEventType, Bitmap bitmapFrame, Bitmap bitmapFaceDetect)
    {
        // Only the camera frame is shown; the event type and the face-detect bitmap are not used.
        rgbView.setBitmap(bitmapFrame);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result array, as on a cancelled request, leaves allPermitted unchanged;
        // otherwise any single denial makes it false.
        if (grantResults.length >= 1)
        {
            allPermitted = true;
            for (int result : grantResults)
            {
                if (result != PackageManager.PERMISSION_GRANTED)
                {
                    allPermitted = false;
                    break;
                }
            }
        }

        if (allPermitted)
        {
            initReconstruct();
        }
        else
        {
            LogUtil.logDebug(TAG, "mAllPermitted false!");
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // allPermitted is still false on the first onStart, so startup then waits for the
        // permission result; later restarts set things up again here.
        if (allPermitted) {
            initReconstruct();
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        releaseReconstruct();
    }

    public void start(View v)
    {
        if(prevOk) {
            mFaceReconstruct.startReconstruct();
        }
    }

    public void tips(View view)
    {
        PreferenceUtil.putBoolean(this, "cameraTips", false);
        view.setVisibility(View.GONE);
    }

    @SuppressLint("HandlerLeak")
    private Handler messageHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            Bundle bundle = msg.getData();
            int[] indicator = bundle.getIntArray("indicator");
            // The indicator array is applied for every message, before the state is examined.
            indicatorView.updateIndicators(indicator);
            LogUtil.logDebug(TAG, Arrays.toString(indicator));
            switch (msg.what)
            {
                case 4:
                    Bundle data = msg.getData();
                    int state = data.getInt("state");


                    // Preview states set the prompt and clear the mask's OK flag; only
                    // FACE_PREV_FACE_OK enables the start button and resets currentSoundId so the
                    // first guide prompt plays immediately.
                    if (state == FaceReconstruct.FACE_PREV_FACE_OK)
                    {
                        indicatorText.setText("请点击开始按钮开始扫描");
                        maskView.setPrevOK(true);
                        prevOk = true;
                        currentSoundId = -1;
                    }
                    else if(state == FaceReconstruct.FACE_PREV_FACE_NO_DETECTED)
                    {
                        indicatorText.setText("无法检测人脸");
                        maskView.setPrevOK(false);
                    }
                    else if(state == FaceReconstruct.FACE_PREV_FACE_NOT_REAL)
                    {
                        indicatorText.setText("无法检测人脸(深度)");
                        maskView.setPrevOK(false);
                    }
                    else if(state == FaceReconstruct.FACE_PREV_FACE_ANGLE_WRONG)
                    {
                        indicatorText.setText("人脸角度不合适");
                        maskView.setPrevOK(false);
                    }
                    else if(state == FaceReconstruct.FACE_PREV_FACE_TOO_FAR)
                    {
                        indicatorText.setText("太远");
                        maskView.setPrevOK(false);
                    }
                    else if(state == FaceReconstruct.FACE_PREV_FACE_TOO_CLOSE)
                    {
                        indicatorText.setText("太近");
                        maskView.setPrevOK(false);
                    }
                    else if(state == FaceReconstruct.FACE_PREV_FACE_POSE_WRONG)
                    {
                        indicatorText.setText("人脸不在中间");
                        maskView.setPrevOK(false);
                    }
                    else if(state == FaceReconstruct.FACE_PREV_FACE_ERROR)
                    {
                        // The error state changes only the text and leaves the mask as it was.
                        indicatorText.setText("扫描错误");
                    }

                    byte[] complete = data.getByteArray("complete");
                    int completeLength = complete == null ? 0 : complete.length;
                    // The guide states are checked in a separate chain from the preview states.
                    // Right and left play a throttled prompt and move the indicator to +5 or -5,
                    // back only changes the text, and finish clears prevOk so start is ignored
                    // until the preview is OK again.
                    if (state == FaceReconstruct.FACE_ONLINE_GUIDE_RIGHT)
                    {
                        indicatorText.setText("请向右转头");
                        playTurnSound(turnRightSoundId);
                        indicatorView.setIndicator(5);
                    } else if (state == FaceReconstruct.FACE_ONLINE_GUIDE_LEFT)
                    {
                        indicatorText.setText("请向左转头");
                        playTurnSound(turnLeftSoundId);
                        indicatorView.setIndicator(-5);
                    } else if (state == FaceReconstruct.FACE_ONLINE_GUIDE_BACK)
                    {
                        indicatorText.setText("请回正");
                    } else if (state == FaceReconstruct.FACE_ONLINE_GUIDE_FINISH) {
                        indicatorText.setText("正在建模,新稍侯");
                        maskView.setPrevOK(false);
                        prevOk = false;
                        playTurnSound(turnBackSoundId);
                    }
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };


    @Override
    public void updateData(int type, FaceReconstructCallBackData data)
    {
        // Bitmap callbacks are dropped here; frames reach the screen through onEvent.
        if(FaceReconstruct.CMD_BITMAP_DATA == type) {
            return;
        }
        if(FaceReconstruct.CMD_PROCESS_STATE == type)
        {
            // The callback data is copied into a Bundle and sent to messageHandler, so all view
            // updates happen on the main thread.
            Message msg = Message.obtain();
            msg.what = 4;
            Bundle uiData = new Bundle();
            uiData.putInt("state", data.mProcessState);
            uiData.putIntArray("indicator", data.mIndicator);
            // Only the capacity of mModelComplete is carried, as a zero-filled array of that
            // length.
            uiData.putByteArray("complete", new byte[data.mModelComplete.capacity()]);
            uiData.putString("filePath", data.filePath);
            msg.setData(uiData);
            messageHandler.sendMessage(msg);
            return;
        }
        if(FaceReconstruct.CMD_3D_MODEL_DATA == type)
        {
            final String filePath = data.filePath;
            // File reading, conversion and writing run on a new thread, off the main thread.
            new Thread(()->
            {
                try
                {
                    // With an empty path the thread ends without leaving the screen.
                    if(!TextUtils.isEmpty(filePath))
                    {
                        // Reads the whole texture file into memory in 1024-byte chunks.
                        String file = filePath + "/mesh_texture_material_map_Kd.png";
                        FileInputStream is = new FileInputStream(file);
                        ByteArrayOutputStream outputStream=new ByteArrayOutputStream();
                        byte []srcImg = new byte[1024];
                        int len = 0;
                        while((len = is.read(srcImg)) != -1)
                        {
                            outputStream.write(srcImg,0,len);
                        }
                        outputStream.flush();
                        outputStream.close();
                        is.close();

                        srcImg = outputStream.toByteArray();
                        // The bytes go into a 1600-row by 2000-column, three-channel, 8-bit Mat,
                        // are swapped from RGB to BGR order on a clone, and are written back over
                        // the same file.
                        Mat src = new Mat(1600, 2000, org.opencv.core.CvType.CV_8UC3);
                        src.put(0, 0, srcImg);
                        Mat desc = src.clone();
                        src.release();
                        Imgproc.cvtColor(desc, desc, Imgproc.COLOR_RGB2BGR);
                        Imgcodecs.imwrite(file, desc);
                        desc.release();
                        // Starting the preview and finishing must happen on the UI thread.
                        runOnUiThread(()->{
                            startActivity(new Intent(this, PreViewActivity.class));
                            finish();
                        });
                    }
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    runOnUiThread(() -> indicatorText.setText("扫描错误"));
                }
            }).start();
        }
    }
}

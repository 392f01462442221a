/*
 * Java side of a native face-reconstruction engine. init passes this instance to initFromNative,
 * and startReconstruct and deinit forward to native static calls. Native code reports back through
 * callbackGetFilePath, which stores a path, and callbackFromNative, which copies the instance's
 * state fields into a new FaceReconstructCallBackData for the one registered listener.
 */
package com.syvono.app.huawei2.seenz;

import android.graphics.Bitmap;

import com.syvono.app.huawei2.utils.LogUtil;

import java.nio.ByteBuffer;

public class FaceReconstruct {

    public static final String TAG = "FaceReconstruct";

    // native使用的命令字，分别代表不同的消息
    public static int CMD_MARCH_CUBE_DATA = 0x0202;
    public static int CMD_3D_MODEL_DATA = 0x0203;
    public static int CMD_PROCESS_STATE = 0x0204;
    public static int CMD_BITMAP_DATA = 0x0208;

    public static int FACE_ONLINE_GUIDE_LEFT = 0x1000;       /* 左转头 */
    public static int FACE_ONLINE_GUIDE_RIGHT = 0x1001;      /* 右转头 */
    public static int FACE_ONLINE_GUIDE_BACK = 0x1002;    /* 正头 */
    public static int FACE_ONLINE_GUIDE_FINISH = 0x1003;     /* 重建完成 */
    public static int FACE_ONLINE_NO_FACE = 0x1010;     /* 没有人脸 */
    public static int FACE_ONLINE_TRACK_BAD = 0x1011;   /* 跟丢人脸 */
    public static int FACE_ONLINE_PITCH_RAISE = 0x1012; /* 点头，请保持头部不动 */
    public static int FACE_ONLINE_PITCH_DOWN = 0x1013;  /* 抬头，请保持头部不动 */
    public static int FACE_ONLINE_TEXTURE_BAD = 0x1014; /* 纹理不清晰，请保持头部不动 */

    /*State of previewing face*/
    public static int FACE_PREV_FACE_OK = 0x0;           /*人脸及角度OK*/
    public static int FACE_PREV_FACE_NO_DETECTED = 0x1;  /*检测不到人脸*/
    public static int FACE_PREV_FACE_POSE_WRONG = 0x2;   /*人脸不是正面*/
    public static int FACE_PREV_FACE_NOT_REAL = 0x3;     /*不是真实人脸*/
    public static int FACE_PREV_FACE_ANGLE_WRONG = 0x4;  /*人脸角度不对*/
    public static int FACE_PREV_FACE_TOO_FAR = 0x5;      /*人脸离设备太远*/
    public static int FACE_PREV_FACE_TOO_CLOSE = 0x6;    /*人脸离设备太近*/
    public static int FACE_PREV_FACE_ERROR= 0x7;         /*人脸处理错误*/

    //faceReconstruct
    private int mProcessState = -1;
    private ByteBuffer mModelComplete = null;
    private String filePath = null;
    private int mRoll = 0;
    private int mYaw = 0;
    private int mPitch = 0;
    private int mDistance = 0;
    private int mCoordX = 0;
    private int mCoordY = 0;
    private int[] mIndicator;

    private FaceReconstructEventListener mEventListener = null;
    public Bitmap m_ray_bitmap;

    public FaceReconstruct() {
        // A 400 by 640 ARGB_8888 bitmap is allocated once per instance, which is 256,000 pixels at
        // 4 bytes, about 1 MB.
        m_ray_bitmap = Bitmap.createBitmap(400, 640, Bitmap.Config.ARGB_8888);
    }

    public long init() {
        long ret = initFromNative(this);
        LogUtil.logDebug(TAG, "FaceReconstruct init return " + ret);

        return ret;
    }

    public int startReconstruct() {
        LogUtil.logDebug(TAG, "XrFaceReconstruct startReconstruct enter");
        return startReconstructFromNative();
    }

    public int deinit() {
        LogUtil.logDebug(TAG, "XrFaceReconstruct deinit enter");
        return deinitFromNative();
    }

    public void addEventListener(FaceReconstructEventListener listener) {
        // There is a single listener slot: a later call replaces the earlier listener, and null
        // turns off every callback.
        mEventListener = listener;
    }

    public static native long initFromNative(Object obj);

    public static native int startReconstructFromNative();

    public static native int deinitFromNative();


    /* native回调函数*/
    public void callbackFromNative(int cmdCode) {
        LogUtil.logDebug(TAG, "callbackFromNative cmdCode:" + cmdCode);
        if (mEventListener != null) {

            // A fresh payload is made on each callback, but its array and buffer fields are
            // references to this object's state, not copies.
            FaceReconstructCallBackData data = new FaceReconstructCallBackData();
            data.mProcessState = mProcessState;
            data.mRoll = mRoll;
            data.mYaw = mYaw;
            data.mPitch = mPitch;
            data.mDistance = mDistance;
            data.mCoordX = mCoordX;
            data.mCoordY = mCoordY;

            // Bitmap commands take this path too but skip the model buffer and indicator, so those
            // fields stay null in their payload.
            if (CMD_PROCESS_STATE == cmdCode || CMD_BITMAP_DATA == cmdCode) {
                if (CMD_PROCESS_STATE == cmdCode) {
                    data.mModelComplete = mModelComplete;
                    data.mIndicator = mIndicator;
                }
                mEventListener.updateData(cmdCode, data);
            } else if (CMD_3D_MODEL_DATA == cmdCode) {
                // filePath holds whatever callbackGetFilePath last stored, so if that call has not
                // run first the listener gets null or an earlier path.
                data.filePath = filePath;
                mEventListener.updateData(cmdCode, data);
                LogUtil.logDebug(TAG, "CallBackData filePath:" + filePath);
            } else {
                return;
            }

        }
    }

    public void callbackGetFilePath(String filePath) {
        this.filePath = filePath;
    }

}

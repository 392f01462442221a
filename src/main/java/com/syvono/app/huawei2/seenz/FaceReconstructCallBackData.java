/*
 * Payload built by FaceReconstruct.callbackFromNative; any field a given command does not fill
 * keeps these null or zero defaults.
 */
package com.syvono.app.huawei2.seenz;

import java.nio.ByteBuffer;

public class FaceReconstructCallBackData {
    public String filePath = null;
    public int mProcessState = 0;
    public ByteBuffer mModelComplete = null;
    public int mRoll = 0;
    public int mYaw = 0;
    public int mPitch = 0;
    public int mDistance = 0;
    public int mCoordX = 0;
    public int mCoordY = 0;
    public int[] mIndicator;
}

/*
 * Receives each command code and payload forwarded by FaceReconstruct.
 */
package com.syvono.app.huawei2.seenz;

public interface FaceReconstructEventListener {
    void updateData(int CmdCode, FaceReconstructCallBackData data);
}

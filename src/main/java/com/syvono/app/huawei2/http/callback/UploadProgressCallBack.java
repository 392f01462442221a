/*
 * Combines JSON result handling with upload progress. Its default onProgress only logs the index,
 * the byte counts and the finish flag, so a subclass overrides it to show progress.
 */
package com.syvono.app.huawei2.http.callback;

import com.syvono.app.huawei2.utils.LogUtil;

public abstract class UploadProgressCallBack extends JsonResponseCallBack implements ProgressListener {

    @Override
    public void onProgress(int index, long currentBytes, long totalBytes, boolean hasFinish) {
      LogUtil.logDebug("UploadProgressCallBack","index:"+ index+","+"hasFinish"+hasFinish+":"+currentBytes+"/"+totalBytes+",hasFinish:"+hasFinish);
    }
}

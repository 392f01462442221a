package com.syvono.app.huawei2.seenz;

/**
 * A camera's intrinsics as Seenz.create reads them: focal lengths, principal point, image size
 * and distortion coefficients.
 */
public class ConfigIntrinsics {
    float fx;
    float fy;
    float cx;
    float cy;
    float width;
    float height;
    float[] distortion;

    public void setFx(float fx) {
        this.fx = fx;
    }

    public void setFy(float fy) {
        this.fy = fy;
    }

    public void setCx(float cx) {
        this.cx = cx;
    }

    public void setCy(float cy) {
        this.cy = cy;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public void setHeight(float height) {
        this.height = height;
    }

    public void setDistortion(float[] distortion) {
        this.distortion = distortion;
    }
}

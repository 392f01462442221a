package com.syvono.app.huawei2.seenz;

/**
 * The 4x4 transform from the RGB camera to the depth camera, as Seenz.create reads it.
 */
public class ConfigExtrinsics {
    float[][] matrix;

    public void setMatrix(float[][] matrix) {
        this.matrix = matrix;
    }
}

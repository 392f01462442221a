/*
 * Holds a face count alongside an array of Face entries.
 */
package com.syvono.app.huawei2.seenz;

public class FaceInfo {
    public int face_num;
    public Face[] faces;
}

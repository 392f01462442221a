/*
 * Holds a face's roll, yaw and pitch as integers.
 */
package com.syvono.app.huawei2.seenz;

public class FacePose {
    public int roll;
    public int yaw;
    public int pitch;
}

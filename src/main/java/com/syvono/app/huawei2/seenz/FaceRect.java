/*
 * Holds a rectangle as integer left, top, right and bottom edges.
 */
package com.syvono.app.huawei2.seenz;

public class FaceRect {
    public int left;
    public int top;
    public int right;
    public int bottom;
}

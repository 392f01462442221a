/*
 * Holds a mutable pair of integer x and y coordinates.
 */
package com.syvono.app.huawei2.seenz;

public class Point2i {
    public int x;
    public int y;
}

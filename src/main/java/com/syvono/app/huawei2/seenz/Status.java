/*
 * Carries six integer values (roll, yaw, pitch, distance, x, y) passed to the Seenz preview and
 * fusion calls. toString prints all of them.
 */
package com.syvono.app.huawei2.seenz;

public class Status {
    int roll;
    int yaw;
    int pitch;
    int distance;
    int x;
    int y;

    @Override
    public String toString() {
        return "Status{" +
                "roll=" + roll +
                ", yaw=" + yaw +
                ", pitch=" + pitch +
                ", distance=" + distance +
                ", x=" + x +
                ", y=" + y +
                '}';
    }
}

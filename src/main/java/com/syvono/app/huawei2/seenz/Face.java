/*
 * Holds one face: id, box, pose, confidences and landmark points.
 */
package com.syvono.app.huawei2.seenz;

public class Face {
    public int id;
    public int landmark_num;
    public FaceRect face_rect;
    public FacePose face_pose;
    public int[] face_confidence;
    public Point2i[] landmark_points;
}

/*
 * Declares the Java entry points of the native face reconstruction library: setup, reset, preview
 * face detection, point cloud fusion, mesh texturing and result retrieval.
 */
package com.syvono.app.huawei2.seenz;

public class Seenz {

    static {
        // Runs when the class is initialized, so the library is loaded before any native method
        // here can be called; an UnsatisfiedLinkError follows if it is missing.
        System.loadLibrary("seenz-interface");
    }

    /**
     * Seenz 初始化
     */
    public static native int create(ConfigParams params);

    /**
     * SEENZ 销毁
     */
    public static native void destroy();

    /**
     * SEENZ 重置
     */
    public static native void reset();

    /**
     * Seenz 点云融合
     */
    public static native void onlineProcess(byte[] rgba,
                                            float[] dataRayImage,
                                            FaceInfo faceInfo,
                                            byte[] dataDepthImage,
                                            Status status);

    /**
     * 预览人脸检测
     */
    public static native int previewDetect(float[] dataRayImage,
                                           byte[] dataPreviewImage,
                                           FaceInfo faceInfo,
                                           Status status);

    /**
     * 网格纹理处理
     */
    public static native void meshTextureProcess();

    /**
     * 获取最终结果
     */
    public static native void finalResult(byte[] origin, byte[] mesh);

    /**
     * 调试接口
     */
    public static native void test(Object params, int type);

    /**
     * 调试接口，按参数类型选择 type
     */
    public static void test(Object params) {
        int type = 0;
        // Codes are 0 to 3 for intrinsics, extrinsics, parameters and strings. Null or any other
        // type matches no branch and returns without a native call.
        if (params instanceof ConfigIntrinsics) {
            type = 0;
        } else if (params instanceof ConfigExtrinsics) {
            type = 1;
        } else if (params instanceof  ConfigParams) {
            type = 2;
        } else if (params instanceof String){
            type = 3;
        } else {
            return;
        }

        test(params, type);
    }
}

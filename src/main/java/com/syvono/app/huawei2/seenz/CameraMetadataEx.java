package com.syvono.app.huawei2.seenz;

/**
 * Holder for vendor camera metadata values; HUAWEI_MODE_ON is the byte written to vendor request
 * keys.
 */
public class CameraMetadataEx
{
    // Value that switches a Huawei vendor camera mode on.
    public final static byte HUAWEI_MODE_ON = 0x01;
}

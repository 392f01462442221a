/*
 * Mutable holder for configuration: a file name, height/width pairs for four image kinds, two
 * ConfigIntrinsics and one ConfigExtrinsics. Every getter returns its field as it is, and every
 * setter overwrites it with no checks, so zero, negative or null values pass straight through.
 */
package com.syvono.app.huawei2.seenz;

public class ConfigParams {
    /**
     * Fields are package-private, so code in this package can skip the accessors; an int that was
     * never set reads 0 and a reference reads null.
     */
    String config_file;
    /**
     * Each kind (dis_model, depth, tex, rgb) stores height before width, and nothing here ties one
     * pair to another or checks that they match.
     */
    int dis_model_height;
    int dis_model_width;
    int depth_height;
    int depth_width;
    int tex_height;
    int tex_width;
    int rgb_height;
    int rgb_width;
    /**
     * The setters store the given intrinsics reference rather than a copy, so later changes to
     * that object show through here.
     */
    ConfigIntrinsics depth_intrinsics;
    ConfigIntrinsics rgb_intrinsics;
    /**
     * The single extrinsics object for the rgb-depth pair is held by reference in the same way as
     * the intrinsics.
     */
    ConfigExtrinsics rgb_depth_extrinsics;

    public String getConfig_file() {
        return config_file;
    }

    public void setConfig_file(String config_file) {
        this.config_file = config_file;
    }

    public int getDis_model_height() {
        return dis_model_height;
    }

    public void setDis_model_height(int dis_model_height) {
        this.dis_model_height = dis_model_height;
    }

    public int getDis_model_width() {
        return dis_model_width;
    }

    public void setDis_model_width(int dis_model_width) {
        this.dis_model_width = dis_model_width;
    }

    public int getDepth_height() {
        return depth_height;
    }

    public void setDepth_height(int depth_height) {
        this.depth_height = depth_height;
    }

    public int getDepth_width() {
        return depth_width;
    }

    public void setDepth_width(int depth_width) {
        this.depth_width = depth_width;
    }

    public int getTex_height() {
        return tex_height;
    }

    public void setTex_height(int tex_height) {
        this.tex_height = tex_height;
    }

    public int getTex_width() {
        return tex_width;
    }

    public void setTex_width(int tex_width) {
        this.tex_width = tex_width;
    }

    public int getRgb_height() {
        return rgb_height;
    }

    public void setRgb_height(int rgb_height) {
        this.rgb_height = rgb_height;
    }

    public int getRgb_width() {
        return rgb_width;
    }

    public void setRgb_width(int rgb_width) {
        this.rgb_width = rgb_width;
    }

    public ConfigIntrinsics getDepth_intrinsics() {
        return depth_intrinsics;
    }

    public void setDepth_intrinsics(ConfigIntrinsics depth_intrinsics) {
        this.depth_intrinsics = depth_intrinsics;
    }

    public ConfigIntrinsics getRgb_intrinsics() {
        return rgb_intrinsics;
    }

    public void setRgb_intrinsics(ConfigIntrinsics rgb_intrinsics) {
        this.rgb_intrinsics = rgb_intrinsics;
    }

    public ConfigExtrinsics getRgb_depth_extrinsics() {
        return rgb_depth_extrinsics;
    }

    public void setRgb_depth_extrinsics(ConfigExtrinsics rgb_depth_extrinsics) {
        this.rgb_depth_extrinsics = rgb_depth_extrinsics;
    }
}

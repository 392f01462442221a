/*
 * Stand-in for the depth camera vendor's "laya" library (a device SDK, not available here): the
 * natives of FaceReconstruct and LayaFrameGrabber. Init reports a face ready to scan; start writes
 * a small placeholder model into the app's external files "head/0" (an .obj and the raw
 * 2000x1600 3-channel texture buffer that the Java side converts), hands its folder over, and
 * reports the scan finished and the model ready. The frame functions do nothing.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

#define TEX_WIDTH 2000
#define TEX_HEIGHT 1600

static jobject reconstruct;
static unsigned char model_complete[64];
static jobject model_complete_buffer;

static jint static_int(JNIEnv *env, jclass cls, const char *name) {
    return (*env)->GetStaticIntField(env, cls, (*env)->GetStaticFieldID(env, cls, name, "I"));
}

static void set_state(JNIEnv *env, jclass cls, const char *state) {
    (*env)->SetIntField(env, reconstruct, (*env)->GetFieldID(env, cls, "mProcessState", "I"),
                        static_int(env, cls, state));
}

static void callback(JNIEnv *env, jclass cls, const char *cmd) {
    jmethodID method = (*env)->GetMethodID(env, cls, "callbackFromNative", "(I)V");
    (*env)->CallVoidMethod(env, reconstruct, method, static_int(env, cls, cmd));
}

/* The app's external files folder "head/0", through the running application. */
static jstring head_folder(JNIEnv *env) {
    jclass thread = (*env)->FindClass(env, "android/app/ActivityThread");
    jobject app = (*env)->CallStaticObjectMethod(env, thread,
            (*env)->GetStaticMethodID(env, thread, "currentApplication", "()Landroid/app/Application;"));
    jclass context = (*env)->FindClass(env, "android/content/Context");
    jobject dir = (*env)->CallObjectMethod(env, app,
            (*env)->GetMethodID(env, context, "getExternalFilesDir", "(Ljava/lang/String;)Ljava/io/File;"),
            (*env)->NewStringUTF(env, "head"));
    jclass file = (*env)->FindClass(env, "java/io/File");
    jstring path = (*env)->CallObjectMethod(env, dir,
            (*env)->GetMethodID(env, file, "getPath", "()Ljava/lang/String;"));
    const char *chars = (*env)->GetStringUTFChars(env, path, NULL);
    char folder[4096];
    snprintf(folder, sizeof folder, "%s/0", chars);
    (*env)->ReleaseStringUTFChars(env, path, chars);
    return (*env)->NewStringUTF(env, folder);
}

static int write_model(const char *folder) {
    char name[4200];
    mkdir(folder, 0755);
    snprintf(name, sizeof name, "%s/head.obj", folder);
    FILE *obj = fopen(name, "w");
    if (!obj) return -1;
    fputs("v 0 0 0\nv 1 0 0\nv 0 1 0\nv 0 0 1\nf 1 3 2\nf 1 2 4\nf 1 4 3\nf 2 3 4\n", obj);
    fclose(obj);
    snprintf(name, sizeof name, "%s/mesh_texture_material_map_Kd.png", folder);
    FILE *tex = fopen(name, "wb");
    if (!tex) return -1;
    unsigned char *pixels = malloc(TEX_WIDTH * TEX_HEIGHT * 3);
    for (long i = 0; i < (long) TEX_WIDTH * TEX_HEIGHT; i++) {
        /* one solid skin tone, stored blue-green-red */
        pixels[3 * i] = 150; pixels[3 * i + 1] = 180; pixels[3 * i + 2] = 230;
    }
    fwrite(pixels, 1, TEX_WIDTH * TEX_HEIGHT * 3, tex);
    free(pixels);
    fclose(tex);
    return 0;
}

JNIEXPORT jlong JNICALL Java_com_syvono_app_huawei2_seenz_FaceReconstruct_initFromNative(JNIEnv *env, jclass cls, jobject obj) {
    reconstruct = (*env)->NewGlobalRef(env, obj);
    if (!model_complete_buffer) {
        model_complete_buffer = (*env)->NewGlobalRef(env,
                (*env)->NewDirectByteBuffer(env, model_complete, sizeof model_complete));
    }
    (*env)->SetObjectField(env, obj, (*env)->GetFieldID(env, cls, "mModelComplete", "Ljava/nio/ByteBuffer;"),
                           model_complete_buffer);
    (*env)->SetObjectField(env, obj, (*env)->GetFieldID(env, cls, "mIndicator", "[I"), (*env)->NewIntArray(env, 17));
    set_state(env, cls, "FACE_PREV_FACE_OK");
    callback(env, cls, "CMD_PROCESS_STATE");
    return 0;
}

JNIEXPORT jint JNICALL Java_com_syvono_app_huawei2_seenz_FaceReconstruct_startReconstructFromNative(JNIEnv *env, jclass cls) {
    if (!reconstruct) return -1;
    jstring folder = head_folder(env);
    const char *path = (*env)->GetStringUTFChars(env, folder, NULL);
    int written = write_model(path);
    (*env)->ReleaseStringUTFChars(env, folder, path);
    if (written != 0) return -1;
    (*env)->CallVoidMethod(env, reconstruct,
            (*env)->GetMethodID(env, cls, "callbackGetFilePath", "(Ljava/lang/String;)V"), folder);
    set_state(env, cls, "FACE_ONLINE_GUIDE_FINISH");
    callback(env, cls, "CMD_PROCESS_STATE");
    callback(env, cls, "CMD_3D_MODEL_DATA");
    return 0;
}

JNIEXPORT jint JNICALL Java_com_syvono_app_huawei2_seenz_FaceReconstruct_deinitFromNative(JNIEnv *env, jclass cls) {
    if (reconstruct) {
        (*env)->DeleteGlobalRef(env, reconstruct);
        reconstruct = NULL;
    }
    return 0;
}

#define GRABBER(name) JNIEXPORT void JNICALL Java_com_syvono_app_huawei2_seenz_LayaFrameGrabber_##name
GRABBER(RotateRGBImage)(JNIEnv *env, jclass cls, jint width, jint height, jbyteArray rgb) {}
GRABBER(ConvertYUV)(JNIEnv *env, jclass cls, jint width, jint height, jbyteArray y, jbyteArray uv, jbyteArray rgb) {}
GRABBER(SaveImagesColor)(JNIEnv *env, jclass cls, jlong timestamp, jint width, jint height, jbyteArray color) {}
GRABBER(SaveImagesDepth)(JNIEnv *env, jclass cls, jlong timestamp, jint width, jint height, jbyteArray depth) {}
GRABBER(RemoveDepthNosie)(JNIEnv *env, jclass cls, jint width, jint height, jshortArray depth) {}
GRABBER(UpdataImage)(JNIEnv *env, jclass cls, jint color_width, jint color_height, jbyteArray y, jbyteArray uv,
                     jint depth_width, jint depth_height, jshortArray depth, jintArray faceinfo) {}

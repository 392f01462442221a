/*
 * Stand-in for the depth camera vendor's "seenz-interface" library (a device SDK, not available
 * here): the natives of Seenz. create and previewDetect answer 0 (success); the rest do nothing.
 */
#include <jni.h>

#define SEENZ(type, name) JNIEXPORT type JNICALL Java_com_syvono_app_huawei2_seenz_Seenz_##name
SEENZ(jint, create)(JNIEnv *env, jclass cls, jobject params) { return 0; }
SEENZ(void, destroy)(JNIEnv *env, jclass cls) {}
SEENZ(void, reset)(JNIEnv *env, jclass cls) {}
SEENZ(void, onlineProcess)(JNIEnv *env, jclass cls, jbyteArray rgba, jfloatArray ray, jobject face_info,
                           jbyteArray depth, jobject status) {}
SEENZ(jint, previewDetect)(JNIEnv *env, jclass cls, jfloatArray ray, jbyteArray preview, jobject face_info,
                           jobject status) { return 0; }
SEENZ(void, meshTextureProcess)(JNIEnv *env, jclass cls) {}
SEENZ(void, finalResult)(JNIEnv *env, jclass cls, jbyteArray origin, jbyteArray mesh) {}
SEENZ(void, test)(JNIEnv *env, jclass cls, jobject params, jint type) {}

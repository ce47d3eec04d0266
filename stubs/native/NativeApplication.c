/*
 * Stand-in for the native library NativeApplication, which is not in this repository.
 * soInitialize does only what the start needs: it makes a GLSurfaceViewEx (GLES 2, R5 G6 B5 with
 * depth 16) and hands it to AndroidFramework.setView. The other entry points are empty, since what
 * the app's own logic does there is not known.
 */
#include <jni.h>

JNIEXPORT jboolean JNICALL Java_com_Library_AndroidFramework_AndroidFramework_soInitialize(JNIEnv *env, jobject fw, jint key, jint poolSize)
{
	jclass fwClass = (*env)->GetObjectClass(env, fw);
	jobject activity = (*env)->CallObjectMethod(env, fw, (*env)->GetMethodID(env, fwClass, "getActivity", "()Landroid/app/Activity;"));
	jclass viewClass = (*env)->FindClass(env, "com/Library/AndroidFramework/GLSurfaceViewEx");
	jmethodID ctor = (*env)->GetMethodID(env, viewClass, "<init>", "(Landroid/content/Context;II)V");
	jobject view = (*env)->NewObject(env, viewClass, ctor, activity, 2, 0x160565);
	if ((*env)->ExceptionCheck(env)) return JNI_FALSE;
	(*env)->CallVoidMethod(env, fw, (*env)->GetMethodID(env, fwClass, "setView", "(Landroid/view/View;)V"), view);
	return (*env)->ExceptionCheck(env) ? JNI_FALSE : JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_Library_AndroidFramework_AndroidFramework_soDispose(JNIEnv *env, jobject fw) {}
JNIEXPORT void JNICALL Java_com_Library_AndroidFramework_AndroidFramework_soResume(JNIEnv *env, jobject fw) {}
JNIEXPORT void JNICALL Java_com_Library_AndroidFramework_AndroidFramework_soPause(JNIEnv *env, jobject fw) {}
JNIEXPORT void JNICALL Java_com_Library_AndroidFramework_AndroidFramework_soOnQueueEvent(JNIEnv *env, jobject fw) {}
JNIEXPORT void JNICALL Java_com_Library_AndroidFramework_AndroidFramework_soClickDialog(JNIEnv *env, jobject fw, jobject dialog, jint which) {}
JNIEXPORT void JNICALL Java_com_Library_AndroidFramework_AndroidFramework_soOptionsMenuItemSelected(JNIEnv *env, jobject fw, jstring resName, jint itemID) {}

JNIEXPORT void JNICALL Java_com_Library_AndroidFramework_GLSurfaceViewEx_onDrawFrame(JNIEnv *env, jobject view) {}
JNIEXPORT void JNICALL Java_com_Library_AndroidFramework_GLSurfaceViewEx_onSurfaceChanged(JNIEnv *env, jobject view, jint width, jint height) {}
JNIEXPORT void JNICALL Java_com_Library_AndroidFramework_GLSurfaceViewEx_onSurfaceCreated(JNIEnv *env, jobject view) {}

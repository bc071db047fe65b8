/*
 * Stand-in build of the native A/V library that com.vc loads (see
 * stubs/com/vc/standin/AvStandIn.java for what it stands in for and why). Every JNI function
 * here only forwards the native method of com.vc.core.P2PController or com.vc.audio.AudioMain to
 * the static method of the same name in com.vc.standin.AvStandIn (P2PController's methods pass
 * the controller first, so the stand-in can report events to it). The class is looked up through
 * the caller's class loader, which also works inside Robolectric's sandbox. If the lookup fails,
 * the pending Java exception is thrown when the native method returns.
 *
 * Built by build-tools/android-prep.sh for the host architecture (x86_64 or arm64), under the file
 * name that com.vc's System.loadLibrary asks for; the JVM runs with -Djava.library.path=target/native.
 */
#include <jni.h>

#define STANDIN "com/vc/standin/AvStandIn"
#define CTRL "Lcom/vc/core/P2PController;"

static jmethodID standin(JNIEnv *env, jclass *cls, const char *name, const char *sig)
{
	*cls = (*env)->FindClass(env, STANDIN);
	if (*cls == NULL)
		return NULL;
	return (*env)->GetStaticMethodID(env, *cls, name, sig);
}

#define FORWARD_INT(name, sig, ...) \
	jclass c; \
	jmethodID m = standin(env, &c, name, sig); \
	return m == NULL ? -1 : (*env)->CallStaticIntMethod(env, c, m, __VA_ARGS__);

#define FORWARD_BOOL(name) \
	jclass c; \
	jmethodID m = standin(env, &c, name, "()Z"); \
	return m == NULL ? JNI_FALSE : (*env)->CallStaticBooleanMethod(env, c, m);

#define FORWARD_VOID(name) \
	jclass c; \
	jmethodID m = standin(env, &c, name, "()V"); \
	if (m != NULL) \
		(*env)->CallStaticVoidMethod(env, c, m);

/* ------------------------------------------------------------ com.vc.core.P2PController */

JNIEXPORT jint JNICALL Java_com_vc_core_P2PController_init(JNIEnv *env, jobject self,
		jstring serverIp, jint port, jboolean forward, jint timeout)
{
	FORWARD_INT("init", "(" CTRL "Ljava/lang/String;IZI)I", self, serverIp, port, forward, timeout)
}

JNIEXPORT jint JNICALL Java_com_vc_core_P2PController_uninit(JNIEnv *env, jobject self)
{
	FORWARD_INT("uninit", "(" CTRL ")I", self)
}

JNIEXPORT jint JNICALL Java_com_vc_core_P2PController_login(JNIEnv *env, jobject self,
		jlong account, jstring passwd)
{
	FORWARD_INT("login", "(" CTRL "JLjava/lang/String;)I", self, account, passwd)
}

JNIEXPORT jint JNICALL Java_com_vc_core_P2PController_logout(JNIEnv *env, jobject self, jlong account)
{
	FORWARD_INT("logout", "(" CTRL "J)I", self, account)
}

JNIEXPORT jint JNICALL Java_com_vc_core_P2PController_setIpAndPort(JNIEnv *env, jobject self,
		jint ip, jint port)
{
	FORWARD_INT("setIpAndPort", "(" CTRL "II)I", self, ip, port)
}

JNIEXPORT jint JNICALL Java_com_vc_core_P2PController_request(JNIEnv *env, jobject self,
		jlong account, jlong account2, jint apn, jint action)
{
	FORWARD_INT("request", "(" CTRL "JJII)I", self, account, account2, apn, action)
}

JNIEXPORT jint JNICALL Java_com_vc_core_P2PController_receive(JNIEnv *env, jobject self,
		jlong account, jlong account2, jint apn, jint action, jint cmd)
{
	FORWARD_INT("receive", "(" CTRL "JJIII)I", self, account, account2, apn, action, cmd)
}

JNIEXPORT jint JNICALL Java_com_vc_core_P2PController_close(JNIEnv *env, jobject self,
		jlong account, jlong account2, jint action)
{
	FORWARD_INT("close", "(" CTRL "JJI)I", self, account, account2, action)
}

JNIEXPORT jint JNICALL Java_com_vc_core_P2PController_switchToAudio(JNIEnv *env, jobject self, jlong toAccount)
{
	FORWARD_INT("switchToAudio", "(" CTRL "J)I", self, toAccount)
}

JNIEXPORT jint JNICALL Java_com_vc_core_P2PController_switchToVideo(JNIEnv *env, jobject self, jlong toAccount)
{
	FORWARD_INT("switchToVideo", "(" CTRL "J)I", self, toAccount)
}

JNIEXPORT jint JNICALL Java_com_vc_core_P2PController_setCameraAngleFix(JNIEnv *env, jobject self,
		jint cameraId, jint angle)
{
	FORWARD_INT("setCameraAngleFix", "(" CTRL "II)I", self, cameraId, angle)
}

JNIEXPORT jint JNICALL Java_com_vc_core_P2PController_sendVideoData(JNIEnv *env, jobject self,
		jlong myAccount, jbyteArray data, jint colorType, jint width, jint height, jint angle,
		jlong timeout, jboolean front, jint cameraId, jint bitrate, jlong timestamp)
{
	FORWARD_INT("sendVideoData", "(" CTRL "J[BIIIIJZIIJ)I", self, myAccount, data, colorType, width,
			height, angle, timeout, front, cameraId, bitrate, timestamp)
}

/* ------------------------------------------------------------ com.vc.audio.AudioMain (static) */

JNIEXPORT jboolean JNICALL Java_com_vc_audio_AudioMain_createEngine(JNIEnv *env, jclass cls)
{
	FORWARD_BOOL("createEngine")
}

JNIEXPORT jboolean JNICALL Java_com_vc_audio_AudioMain_createAudioRecorder(JNIEnv *env, jclass cls)
{
	FORWARD_BOOL("createAudioRecorder")
}

JNIEXPORT jboolean JNICALL Java_com_vc_audio_AudioMain_createAudioPlayer(JNIEnv *env, jclass cls)
{
	FORWARD_BOOL("createAudioPlayer")
}

JNIEXPORT void JNICALL Java_com_vc_audio_AudioMain_startRecording(JNIEnv *env, jclass cls)
{
	FORWARD_VOID("startRecording")
}

JNIEXPORT void JNICALL Java_com_vc_audio_AudioMain_stopRecording(JNIEnv *env, jclass cls)
{
	FORWARD_VOID("stopRecording")
}

JNIEXPORT void JNICALL Java_com_vc_audio_AudioMain_startPlaying(JNIEnv *env, jclass cls)
{
	FORWARD_VOID("startPlaying")
}

JNIEXPORT void JNICALL Java_com_vc_audio_AudioMain_stopPlaying(JNIEnv *env, jclass cls)
{
	FORWARD_VOID("stopPlaying")
}

JNIEXPORT void JNICALL Java_com_vc_audio_AudioMain_shutdown(JNIEnv *env, jclass cls)
{
	FORWARD_VOID("shutdown")
}

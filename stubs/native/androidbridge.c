/*
 * Stand-in for the native IKE engine (charon, libandroidbridge), which can't be had here. A plain
 * engine: it keeps the builder and the log file, resolves the gateway, configures the tunnel
 * through the BuilderAdapter (address, route, DNS, MTU), establishes it and reports the result
 * through CharonVpnService.updateStatus. No IKE is spoken.
 */
#include <jni.h>
#include <netdb.h>
#include <stdio.h>
#include <string.h>
#include <unistd.h>

#define STATE_CHILD_SA_UP 1
#define STATE_LOOKUP_ERROR 5
#define STATE_GENERIC_ERROR 7

static jobject service_ref;
static jobject builder_ref;
static FILE *log_file;
static int tun_fd = -1;

static void log_line(const char *format, const char *arg)
{
	if (log_file) {
		fprintf(log_file, "00[DMN] ");
		fprintf(log_file, format, arg);
		fputc('\n', log_file);
		fflush(log_file);
	}
}

static void update_status(JNIEnv *env, int status)
{
	jclass cls = (*env)->GetObjectClass(env, service_ref);
	jmethodID method = (*env)->GetMethodID(env, cls, "updateStatus", "(I)V");
	(*env)->CallVoidMethod(env, service_ref, method, status);
}

static jboolean builder_call(JNIEnv *env, const char *name, const char *address, int value)
{
	jclass cls = (*env)->GetObjectClass(env, builder_ref);
	jstring jaddress = address ? (*env)->NewStringUTF(env, address) : NULL;
	jmethodID method;
	jboolean ok;

	if (!address) {
		method = (*env)->GetMethodID(env, cls, name, "(I)Z");
		ok = (*env)->CallBooleanMethod(env, builder_ref, method, value);
	} else if (value < 0) {
		method = (*env)->GetMethodID(env, cls, name, "(Ljava/lang/String;)Z");
		ok = (*env)->CallBooleanMethod(env, builder_ref, method, jaddress);
	} else {
		method = (*env)->GetMethodID(env, cls, name, "(Ljava/lang/String;I)Z");
		ok = (*env)->CallBooleanMethod(env, builder_ref, method, jaddress, value);
	}
	if (jaddress) {
		(*env)->DeleteLocalRef(env, jaddress);
	}
	return ok;
}

JNIEXPORT jboolean JNICALL Java_us_brarolio_speedvpn_logic_CharonVpnService_initializeCharon(
	JNIEnv *env, jobject this, jobject builder, jstring logfile, jboolean byod)
{
	const char *path = (*env)->GetStringUTFChars(env, logfile, NULL);

	log_file = fopen(path, "a");
	(*env)->ReleaseStringUTFChars(env, logfile, path);
	if (!log_file) {
		return JNI_FALSE;
	}
	service_ref = (*env)->NewGlobalRef(env, this);
	builder_ref = (*env)->NewGlobalRef(env, builder);
	log_line("charon %s", "started");
	return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_us_brarolio_speedvpn_logic_CharonVpnService_initiate(
	JNIEnv *env, jobject this, jstring type, jstring host, jstring identity,
	jstring certificate, jint level)
{
	const char *gateway = (*env)->GetStringUTFChars(env, host, NULL);
	struct addrinfo *result = NULL;
	jclass cls;
	jmethodID establish;

	log_line("initiating connection to %s", gateway);
	if (getaddrinfo(gateway, NULL, NULL, &result) != 0) {
		log_line("unable to resolve %s, initiate failed", gateway);
		(*env)->ReleaseStringUTFChars(env, host, gateway);
		update_status(env, STATE_LOOKUP_ERROR);
		return;
	}
	freeaddrinfo(result);
	(*env)->ReleaseStringUTFChars(env, host, gateway);

	builder_call(env, "addAddress", "10.10.0.2", 32);
	builder_call(env, "addRoute", "0.0.0.0", 0);
	builder_call(env, "addDnsServer", "10.10.0.1", -1);
	builder_call(env, "setMtu", NULL, 1400);
	if (!(*env)->ExceptionCheck(env)) {
		cls = (*env)->GetObjectClass(env, builder_ref);
		establish = (*env)->GetMethodID(env, cls, "establish", "()I");
		tun_fd = (*env)->CallIntMethod(env, builder_ref, establish);
	}
	if (tun_fd == -1) {
		log_line("failed to build TUN device%s", "");
		update_status(env, STATE_GENERIC_ERROR);
		return;
	}
	log_line("CHILD_SA %s established", "android");
	update_status(env, STATE_CHILD_SA_UP);
}

JNIEXPORT void JNICALL Java_us_brarolio_speedvpn_logic_CharonVpnService_deinitializeCharon(
	JNIEnv *env, jobject this)
{
	if (tun_fd != -1) {
		close(tun_fd);
		tun_fd = -1;
	}
	log_line("charon %s", "stopped");
	if (log_file) {
		fclose(log_file);
		log_file = NULL;
	}
	if (service_ref) {
		(*env)->DeleteGlobalRef(env, service_ref);
		(*env)->DeleteGlobalRef(env, builder_ref);
		service_ref = builder_ref = NULL;
	}
}

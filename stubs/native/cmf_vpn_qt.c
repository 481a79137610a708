/*
 * Stand-in for the app's native engine (libcmf_vpn_qt), which can't be had here.
 *
 * A plain engine, one at a time: a start with a null or empty password is refused, each start
 * gets the next id, a new start replaces a running engine. In VPN mode it reads what the TUN
 * device sends (a dup of the fd it was given, closed at stop) and counts it as outgoing traffic;
 * nothing goes to a network. Every call is logged through android.util.Log, tag CmfVpnNative.
 */
#include <jni.h>
#include <errno.h>
#include <poll.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t idle = PTHREAD_COND_INITIALIZER;

static int running;
static jlong next_id = 1;
static jlong engine_id;
static char profile[256];
static long reconnects;

static int tun_fd = -1;
static volatile int reader_stop;
static pthread_t reader;
static volatile long long bytes_out, bytes_in, packets_out, packets_in;

static void log_i(JNIEnv *env, const char *fmt, ...) {
    char msg[1024];
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(msg, sizeof msg, fmt, ap);
    va_end(ap);
    jclass log = (*env)->FindClass(env, "android/util/Log");
    if (log == NULL) {
        (*env)->ExceptionClear(env);
        fprintf(stderr, "CmfVpnNative: %s\n", msg);
        return;
    }
    jmethodID i = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    jstring tag = (*env)->NewStringUTF(env, "CmfVpnNative");
    jstring text = (*env)->NewStringUTF(env, msg);
    (*env)->CallStaticIntMethod(env, log, i, tag, text);
    (*env)->DeleteLocalRef(env, text);
    (*env)->DeleteLocalRef(env, tag);
    (*env)->DeleteLocalRef(env, log);
}

/* Copies a Java string into buf; returns 0 for null. */
static int get_string(JNIEnv *env, jstring s, char *buf, size_t size) {
    buf[0] = '\0';
    if (s == NULL) return 0;
    const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
    snprintf(buf, size, "%s", chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
    return 1;
}

static void *read_tun(void *arg) {
    char buf[65536];
    struct pollfd p = { .fd = tun_fd, .events = POLLIN };
    while (!reader_stop) {
        int r = poll(&p, 1, 100);
        if (r < 0 && errno != EINTR) break;
        if (r <= 0) continue;
        ssize_t n = read(tun_fd, buf, sizeof buf);
        if (n <= 0) break;
        bytes_out += n;
        packets_out++;
    }
    return NULL;
}

/* Caller holds lock. */
static void stop_locked(JNIEnv *env, const char *why) {
    if (!running) return;
    if (tun_fd >= 0) {
        reader_stop = 1;
        pthread_join(reader, NULL);
        close(tun_fd);
        tun_fd = -1;
    }
    running = 0;
    log_i(env, "%s: engine %lld stopped", why, (long long) engine_id);
    pthread_cond_broadcast(&idle);
}

static jboolean start(JNIEnv *env, const char *mode, jstring jpassword, jstring jconfig,
                      int fd, jint dns, jstring jprofile) {
    char password[256], config[1024], prof[256];
    int has_password = get_string(env, jpassword, password, sizeof password);
    get_string(env, jconfig, config, sizeof config);
    get_string(env, jprofile, prof, sizeof prof);
    if (!has_password || password[0] == '\0') {
        log_i(env, "%s: refused, empty password", mode);
        return JNI_FALSE;
    }
    pthread_mutex_lock(&lock);
    stop_locked(env, mode);
    if (fd >= 0) {
        tun_fd = dup(fd);
        if (tun_fd < 0) {
            log_i(env, "%s: refused, tun fd %d unusable", mode, fd);
            pthread_mutex_unlock(&lock);
            return JNI_FALSE;
        }
        reader_stop = 0;
        pthread_create(&reader, NULL, read_tun, NULL);
    }
    bytes_out = bytes_in = packets_out = packets_in = 0;
    snprintf(profile, sizeof profile, "%s", prof);
    engine_id = next_id++;
    running = 1;
    log_i(env, "%s: engine %lld started profile=%s dnsMode=%d tunFd=%d config=%s", mode,
          (long long) engine_id, profile, (int) dns, fd, config);
    pthread_mutex_unlock(&lock);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_mimelor_vpn_CmfVpnBridge_nativeStartVpn(
        JNIEnv *env, jclass cls, jstring password, jstring configDir, jint tunFd, jint dnsMode,
        jstring profile) {
    return start(env, "nativeStartVpn", password, configDir, tunFd, dnsMode, profile);
}

JNIEXPORT jboolean JNICALL Java_com_mimelor_vpn_CmfVpnBridge_nativeStartProxy(
        JNIEnv *env, jclass cls, jstring password, jstring configDir, jint dnsMode,
        jstring profile) {
    return start(env, "nativeStartProxy", password, configDir, -1, dnsMode, profile);
}

JNIEXPORT void JNICALL Java_com_mimelor_vpn_CmfVpnBridge_nativeStop(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    stop_locked(env, "nativeStop");
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_mimelor_vpn_CmfVpnBridge_nativeStopEngine(
        JNIEnv *env, jclass cls, jlong id) {
    pthread_mutex_lock(&lock);
    if (running && id == engine_id) stop_locked(env, "nativeStopEngine");
    else log_i(env, "nativeStopEngine: engine %lld is not running", (long long) id);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_mimelor_vpn_CmfVpnBridge_nativeWaitEngineIdle(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    while (running) pthread_cond_wait(&idle, &lock);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jlong JNICALL Java_com_mimelor_vpn_CmfVpnBridge_nativeGetEngineId(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    jlong id = running ? engine_id : 0;
    pthread_mutex_unlock(&lock);
    return id;
}

JNIEXPORT jboolean JNICALL Java_com_mimelor_vpn_CmfVpnBridge_nativeIsRunning(JNIEnv *env, jclass cls) {
    return running ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jstring JNICALL Java_com_mimelor_vpn_CmfVpnBridge_nativeGetTrafficStats(JNIEnv *env, jclass cls) {
    char stats[128];
    snprintf(stats, sizeof stats, "%lld,%lld,%lld,%lld", bytes_out, bytes_in, packets_out, packets_in);
    return (*env)->NewStringUTF(env, stats);
}

JNIEXPORT jstring JNICALL Java_com_mimelor_vpn_CmfVpnBridge_nativeGetActiveProfileName(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    jstring name = (*env)->NewStringUTF(env, running ? profile : "");
    pthread_mutex_unlock(&lock);
    return name;
}

JNIEXPORT jstring JNICALL Java_com_mimelor_vpn_CmfVpnBridge_nativeGetLinkStatus(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, running ? "up" : "down");
}

JNIEXPORT void JNICALL Java_com_mimelor_vpn_CmfVpnBridge_nativeNetworkChanged(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    reconnects++;
    log_i(env, "nativeNetworkChanged: reconnect %ld", reconnects);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jboolean JNICALL Java_com_mimelor_vpn_CmfVpnBridge_nativeVoucherQrResult(
        JNIEnv *env, jclass cls, jstring value, jstring error) {
    char v[2048], e[1024];
    get_string(env, value, v, sizeof v);
    get_string(env, error, e, sizeof e);
    log_i(env, "nativeVoucherQrResult: value=%s error=%s", v, e);
    return v[0] != '\0' ? JNI_TRUE : JNI_FALSE;
}

/*
 * Stand-in for the native routing client (librouter.so) and for the Qt front end's side of
 * ActivityUtils; neither is rebuilt here. It routes nothing: startClient() asks the service for a
 * TUN through getTunFd(), with a real socket as the proxy socket, and blocks until stopClient().
 * Its ping samples are made up. What the client or the front end is told goes to Android's log,
 * tagged "router" and "front end".
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t stop = PTHREAD_COND_INITIALIZER;
static int running, stopping, ping_type, polls, last_ping;

static void say(JNIEnv *env, const char *tag, const char *format, ...)
{
    char line[1024];
    va_list args;
    va_start(args, format);
    vsnprintf(line, sizeof line, format, args);
    va_end(args);
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID i = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, i, (*env)->NewStringUTF(env, tag), (*env)->NewStringUTF(env, line));
    (*env)->ExceptionClear(env);
}

static const char *text(JNIEnv *env, jstring string, char *buffer)
{
    if (string == NULL)
        return "null";
    const char *chars = (*env)->GetStringUTFChars(env, string, NULL);
    snprintf(buffer, 256, "%s", chars);
    (*env)->ReleaseStringUTFChars(env, string, chars);
    return buffer;
}

/* Calls back a method of the service, as the client does, and clears what it throws. */
static jint call(JNIEnv *env, jobject service, const char *name, const char *signature, ...)
{
    jint result = 0;
    va_list args;
    va_start(args, signature);
    jmethodID method = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, service), name, signature);
    if (signature[strlen(signature) - 1] == 'V')
        (*env)->CallVoidMethodV(env, service, method, args);
    else
        result = (*env)->CallIntMethodV(env, service, method, args);
    va_end(args);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
    return result;
}

JNIEXPORT jint JNICALL Java_com_norrebex_client_SoftrouterService_isSoftrouterStarted(JNIEnv *env, jclass service)
{
    return running;
}

JNIEXPORT jint JNICALL Java_com_norrebex_client_SoftrouterService_startClient(JNIEnv *env, jobject service,
        jstring dns1, jstring dns2, jstring dns3, jstring dns4, jint finalServerId, jstring app, jint pingType,
        jstring rules, jstring logDir, jint outputLogging, jint vnLogging)
{
    char b[7][256];
    say(env, "router", "startClient dns %s %s %s %s server %d app %s ping type %d rules %s log %s logging %d %d",
            text(env, dns1, b[0]), text(env, dns2, b[1]), text(env, dns3, b[2]), text(env, dns4, b[3]),
            finalServerId, text(env, app, b[4]), pingType, text(env, rules, b[5]), text(env, logDir, b[6]),
            outputLogging, vnLogging);
    pthread_mutex_lock(&lock);
    running = 1;
    ping_type = pingType;
    polls = last_ping = 0;
    pthread_mutex_unlock(&lock);

    int proxy = socket(AF_INET, SOCK_DGRAM, 0);
    jint tun = call(env, service, "getTunFd",
            "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;I)I",
            (*env)->NewStringUTF(env, "10.111.0.2"), (*env)->NewStringUTF(env, "255.255.255.0"),
            (*env)->NewStringUTF(env, "10.111.0.1"), dns1, proxy);
    say(env, "router", "getTunFd returned %d", tun);
    if (tun >= 0)
        call(env, service, "clientMessage", "(Ljava/lang/String;)V", (*env)->NewStringUTF(env, "Client running"));

    /* A stop that came before the wait began is kept in stopping, so it is not lost. */
    pthread_mutex_lock(&lock);
    while (tun >= 0 && !stopping)
        pthread_cond_wait(&stop, &lock);
    stopping = running = 0;
    pthread_mutex_unlock(&lock);

    call(env, service, "closeTunFd", "()V");
    close(proxy);
    say(env, "router", "client stopped");
    return tun < 0 ? -1 : 0;
}

JNIEXPORT void JNICALL Java_com_norrebex_client_SoftrouterService_stopClient(JNIEnv *env, jobject service)
{
    say(env, "router", "stopClient");
    pthread_mutex_lock(&lock);
    stopping = 1;
    pthread_cond_signal(&stop);
    pthread_mutex_unlock(&lock);
}

/* Every fourth poll gets no reply and reports ping 0; the others 20 to 26 ms. */
JNIEXPORT void JNICALL Java_com_norrebex_client_SoftrouterService_sendSimpleStatistics(JNIEnv *env, jobject service)
{
    int poll = ++polls, ping = poll % 4 ? 20 + poll % 7 : 0;
    call(env, service, "receiveSimpleStatistics", "(IIII)V", ping_type, ping, ping ? abs(ping - last_ping) : 0, 0);
    if (ping)
        last_ping = ping;
}

JNIEXPORT void JNICALL Java_com_norrebex_client_Utils_addIpToProxifyExcludeList(JNIEnv *env, jclass utils, jstring ip)
{
    char b[256];
    say(env, "router", "exclude from proxy %s", text(env, ip, b));
}

JNIEXPORT void JNICALL Java_com_norrebex_client_Utils_norrebexPingRoutes(JNIEnv *env, jclass utils)
{
    say(env, "router", "ping routes");
}

JNIEXPORT void JNICALL Java_com_norrebex_client_ActivityUtils_analysisCompletionStatus(JNIEnv *env, jclass utils,
        jstring status)
{
    char b[256];
    say(env, "front end", "analysis %s", text(env, status, b));
}

JNIEXPORT void JNICALL Java_com_norrebex_client_ActivityUtils_softrouterStatistic(JNIEnv *env, jclass utils,
        jint tcpCount, jint tcpAvg, jint tcp, jint udpCount, jint udpAvg, jint udp)
{
    say(env, "front end", "statistic TCP #%d avg %d current %d, UDP #%d avg %d current %d",
            tcpCount, tcpAvg, tcp, udpCount, udpAvg, udp);
}

JNIEXPORT void JNICALL Java_com_norrebex_client_ActivityUtils_softrouterSimpleStatistic(JNIEnv *env, jclass utils,
        jint type, jint ping, jint jitter, jint loss)
{
    say(env, "front end", "ping type %d ping %d jitter %d loss %d", type, ping, jitter, loss);
}

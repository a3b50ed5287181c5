/*
 * Stand-in for the native web engine that SytevelView loads (libwebkit_sytevel.so; the build makes
 * libeklibrary.so and libekiohplatform.so empty). The real engine is a renderer and is not rebuilt
 * here: this plain stand-in logs each native call, one line each with its arguments, to the file
 * named by SYTEVEL_ENGINE_LOG (else stderr), loads file: pages and calls the view back as the
 * engine does. A script "javascript:NAME(ARG, ...)" naming one of the view's engine callbacks
 * calls it on an engine thread of its own, as those callbacks may block until the app answers.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/time.h>

#define MAX_ARGS 16

static pthread_mutex_t sLock = PTHREAD_MUTEX_INITIALIZER;
static JavaVM *sVm;
static int sRunning;
static jlong sLoadId;
static char *sLastUrl;

/* The engine callbacks that a script may name, with their signatures. */
static const char *const sEvents[][2] = {
  {"onAlert", "(Ljava/lang/String;)Z"},
  {"onConfirm", "(Ljava/lang/String;)Z"},
  {"onPrompt", "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;"},
  {"onSelect", "([Ljava/lang/String;I)I"},
  {"onAuthRequired", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Lcom/sytevel/engine/SytevelAuthResponse;"},
  {"onConsole", "(Ljava/lang/String;)Z"},
  {"onStatus", "(Ljava/lang/String;)Z"},
  {"onTitle", "(Ljava/lang/String;)Z"},
  {"onMeta", "(Ljava/lang/String;Ljava/lang/String;II)V"},
  {"onMetaEnd", "()V"},
  {"onMediaPlay", "(Ljava/lang/String;)V"},
  {"onInputMethod", "(ZLjava/lang/String;IIII)V"},
  {"onGetCachedLocation", "()Lcom/sytevel/engine/SytevelLocation;"},
  {"onStartLocationUpdates", "(Z)V"},
  {"onStopLocationUpdates", "()V"},
  {"onLoadError", "()V"},
};

struct event {
  jobject view;
  int index;
  int argc;
  char *argv[MAX_ARGS];
};

static void logLine(const char *format, ...) {
  const char *path = getenv("SYTEVEL_ENGINE_LOG");
  pthread_mutex_lock(&sLock);
  FILE *file = path != NULL ? fopen(path, "a") : NULL;
  FILE *out = file != NULL ? file : stderr;
  va_list args;
  va_start(args, format);
  vfprintf(out, format, args);
  va_end(args);
  fputc('\n', out);
  if (file != NULL) {
    fclose(file);
  } else {
    fflush(stderr);
  }
  pthread_mutex_unlock(&sLock);
}

/* A copy of the string, "null" for null; the caller frees it. */
static char *copyString(JNIEnv *env, jstring s) {
  if (s == NULL) {
    return strdup("null");
  }
  const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
  char *copy = strdup(chars);
  (*env)->ReleaseStringUTFChars(env, s, chars);
  return copy;
}

static const char *boolText(jboolean b) {
  return b ? "true" : "false";
}

static jlong nowMillis(void) {
  struct timeval tv;
  gettimeofday(&tv, NULL);
  return (jlong) tv.tv_sec * 1000 + tv.tv_usec / 1000;
}

/* The view's method, looked up from its own class up, as the project's classes are not ours to find. */
static jmethodID findMethod(JNIEnv *env, jobject view, const char *name, const char *sig) {
  jclass c = (*env)->GetObjectClass(env, view);
  while (c != NULL) {
    jmethodID m = (*env)->GetMethodID(env, c, name, sig);
    if (m != NULL) {
      return m;
    }
    (*env)->ExceptionClear(env);
    c = (*env)->GetSuperclass(env, c);
  }
  return NULL;
}

static void formatLocation(JNIEnv *env, jobject location, char *out, size_t size) {
  if (location == NULL) {
    snprintf(out, size, "none");
    return;
  }
  jclass c = (*env)->GetObjectClass(env, location);
  snprintf(out, size, "%lld %g %g %g",
      (long long) (*env)->GetLongField(env, location, (*env)->GetFieldID(env, c, "mTimestamp", "J")),
      (*env)->GetDoubleField(env, location, (*env)->GetFieldID(env, c, "mLatitude", "D")),
      (*env)->GetDoubleField(env, location, (*env)->GetFieldID(env, c, "mLongitude", "D")),
      (*env)->GetDoubleField(env, location, (*env)->GetFieldID(env, c, "mAccuracy", "D")));
}

/* Loads a page: file: URLs from disk, other schemes as empty pages, as there is no network. */
static void loadUrl(JNIEnv *env, jobject view, const char *url) {
  pthread_mutex_lock(&sLock);
  jlong id = ++sLoadId;
  char *copy = strdup(url);
  free(sLastUrl);
  sLastUrl = copy;
  pthread_mutex_unlock(&sLock);

  jstring jurl = (*env)->NewStringUTF(env, url);
  (*env)->CallVoidMethod(env, view, findMethod(env, view, "onLoadStart", "(Ljava/lang/String;JJ)V"),
      jurl, nowMillis(), id);

  long size = 0;
  char *page = NULL;
  if (strncmp(url, "file:", 5) == 0) {
    const char *path = strncmp(url, "file://", 7) == 0 ? url + 7 : url + 5;
    FILE *file = fopen(path, "rb");
    if (file == NULL) {
      (*env)->CallVoidMethod(env, view, findMethod(env, view, "onLoadError", "()V"));
      return;
    }
    fseek(file, 0, SEEK_END);
    size = ftell(file);
    rewind(file);
    page = calloc(size + 1, 1);
    size = (long) fread(page, 1, size, file);
    fclose(file);
  }
  char *title = NULL;
  char *start = page != NULL ? strcasestr(page, "<title>") : NULL;
  if (start != NULL) {
    start += 7;
    char *end = strstr(start, "</");
    title = strndup(start, end != NULL ? (size_t) (end - start) : strlen(start));
  }
  (*env)->CallVoidMethod(env, view, findMethod(env, view, "onLoadProgress", "(JJ)V"), id, (jlong) size);
  (*env)->CallBooleanMethod(env, view, findMethod(env, view, "onTitle", "(Ljava/lang/String;)Z"),
      title != NULL ? (*env)->NewStringUTF(env, title) : jurl);
  (*env)->CallVoidMethod(env, view, findMethod(env, view, "onLoadEnd", "(Ljava/lang/String;JJ)V"),
      jurl, nowMillis(), id);
  free(title);
  free(page);
}

static void *runEvent(void *arg) {
  struct event *event = arg;
  JNIEnv *env;
  (*sVm)->AttachCurrentThread(sVm, (void **) &env, NULL);
  const char *name = sEvents[event->index][0];
  const char *sig = sEvents[event->index][1];

  /* Arguments from the script, converted as the signature needs; an array takes all but those after it. */
  jvalue values[MAX_ARGS];
  int params = 0;
  for (const char *p = sig + 1; *p != ')'; p = *p == 'L' || *p == '[' ? strchr(p, ';') + 1 : p + 1) {
    params++;
  }
  int k = 0;
  int a = 0;
  for (const char *p = sig + 1; *p != ')'; k++) {
    const char *text = a < event->argc ? event->argv[a] : NULL;
    if (*p == 'Z') {
      values[k].z = text != NULL && strcmp(text, "true") == 0;
      a++;
      p++;
    } else if (*p == 'I') {
      values[k].i = text != NULL ? atoi(text) : 0;
      a++;
      p++;
    } else if (*p == 'L') {
      values[k].l = text != NULL ? (*env)->NewStringUTF(env, text) : NULL;
      a++;
      p = strchr(p, ';') + 1;
    } else {
      int items = event->argc - a - (params - k - 1);
      items = items < 0 ? 0 : items;
      jclass stringClass = (*env)->FindClass(env, "java/lang/String");
      jobjectArray array = (*env)->NewObjectArray(env, items, stringClass, NULL);
      for (int i = 0; i < items; i++) {
        (*env)->SetObjectArrayElement(env, array, i, (*env)->NewStringUTF(env, event->argv[a++]));
      }
      values[k].l = array;
      p = strchr(p, ';') + 1;
    }
  }

  jmethodID method = findMethod(env, event->view, name, sig);
  char result[256] = "";
  char ret = strchr(sig, ')')[1];
  if (ret == 'V') {
    (*env)->CallVoidMethodA(env, event->view, method, values);
  } else if (ret == 'Z') {
    snprintf(result, sizeof result, "%s", boolText((*env)->CallBooleanMethodA(env, event->view, method, values)));
  } else if (ret == 'I') {
    snprintf(result, sizeof result, "%d", (*env)->CallIntMethodA(env, event->view, method, values));
  } else {
    jobject object = (*env)->CallObjectMethodA(env, event->view, method, values);
    if (strstr(sig, "SytevelLocation") != NULL) {
      formatLocation(env, object, result, sizeof result);
    } else if (strstr(sig, "SytevelAuthResponse") != NULL) {
      if (object == NULL) {
        snprintf(result, sizeof result, "none");
      } else {
        jclass c = (*env)->GetObjectClass(env, object);
        char *user = copyString(env, (*env)->GetObjectField(env, object,
            (*env)->GetFieldID(env, c, "mUsername", "Ljava/lang/String;")));
        char *password = copyString(env, (*env)->GetObjectField(env, object,
            (*env)->GetFieldID(env, c, "mPassword", "Ljava/lang/String;")));
        snprintf(result, sizeof result, "%s:%s", user, password);
        free(user);
        free(password);
      }
    } else {
      char *s = copyString(env, object);
      snprintf(result, sizeof result, "%s", s);
      free(s);
    }
  }
  if ((*env)->ExceptionCheck(env)) {
    (*env)->ExceptionDescribe(env);
    (*env)->ExceptionClear(env);
    logLine("%s -> exception", name);
  } else if (ret != 'V') {
    logLine("%s -> %s", name, result);
  }

  (*env)->DeleteGlobalRef(env, event->view);
  (*sVm)->DetachCurrentThread(sVm);
  for (int i = 0; i < event->argc; i++) {
    free(event->argv[i]);
  }
  free(event);
  return NULL;
}

static char *trim(char *s) {
  while (*s == ' ' || *s == '\t') {
    s++;
  }
  char *end = s + strlen(s);
  while (end > s && (end[-1] == ' ' || end[-1] == '\t')) {
    *--end = '\0';
  }
  return s;
}

/* Runs "NAME(ARG, ARG, ...)" as an engine event when NAME is one of the view's callbacks. */
static void runScript(JNIEnv *env, jobject view, const char *script) {
  char *text = strdup(script);
  char *open = strchr(text, '(');
  char *close = strrchr(text, ')');
  char *args = NULL;
  if (open != NULL) {
    *open = '\0';
    if (close != NULL && close > open) {
      *close = '\0';
    }
    args = trim(open + 1);
  }
  char *name = trim(text);
  for (size_t i = 0; i < sizeof sEvents / sizeof sEvents[0]; i++) {
    if (strcmp(name, sEvents[i][0]) == 0) {
      struct event *event = calloc(1, sizeof *event);
      event->index = (int) i;
      event->view = (*env)->NewGlobalRef(env, view);
      for (char *arg = args; arg != NULL && *args != '\0' && event->argc < MAX_ARGS; ) {
        char *comma = strchr(arg, ',');
        if (comma != NULL) {
          *comma = '\0';
        }
        char *value = trim(arg);
        size_t length = strlen(value);
        if (length >= 2 && (value[0] == '"' || value[0] == '\'') && value[length - 1] == value[0]) {
          value[length - 1] = '\0';
          value++;
        }
        event->argv[event->argc++] = strdup(value);
        arg = comma != NULL ? comma + 1 : NULL;
      }
      pthread_t thread;
      pthread_create(&thread, NULL, runEvent, event);
      pthread_detach(thread);
      break;
    }
  }
  free(text);
}

JNIEXPORT jboolean JNICALL Java_com_sytevel_engine_SytevelView_initialiseEngineNative(JNIEnv *env,
    jobject view, jobject surface, jstring file, jobjectArray plugins, jstring extDataDir,
    jstring icuDir, jint dpi) {
  char joined[1024] = "null";
  if (plugins != NULL) {
    joined[0] = '\0';
    for (jsize i = 0; i < (*env)->GetArrayLength(env, plugins); i++) {
      char *plugin = copyString(env, (*env)->GetObjectArrayElement(env, plugins, i));
      snprintf(joined + strlen(joined), sizeof joined - strlen(joined), "%s%s", i > 0 ? "," : "", plugin);
      free(plugin);
    }
  }
  char *f = copyString(env, file);
  char *ext = copyString(env, extDataDir);
  char *icu = copyString(env, icuDir);
  logLine("initialiseEngineNative %s %s %s %s %s %d", surface != NULL ? "surface" : "null", f, joined,
      ext, icu, dpi);
  free(f);
  free(ext);
  free(icu);
  (*env)->GetJavaVM(env, &sVm);
  sRunning = 1;
  (*env)->CallVoidMethod(env, view, findMethod(env, view, "onPlatformThreadStarted", "()V"));
  return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_sytevel_engine_SytevelView_isEngineRunningNative(JNIEnv *env,
    jobject view) {
  logLine("isEngineRunningNative %s", boolText(sRunning));
  return sRunning ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_sytevel_engine_SytevelView_onLoadUrlNative(JNIEnv *env,
    jobject view, jstring url) {
  char *u = copyString(env, url);
  logLine("onLoadUrlNative %s", u);
  loadUrl(env, view, u);
  free(u);
}

JNIEXPORT void JNICALL Java_com_sytevel_engine_SytevelView_onCallbackNative(JNIEnv *env,
    jobject view, jstring name) {
  char *n = copyString(env, name);
  logLine("onCallbackNative %s", n);
  if (strcmp(n, "reload") == 0) {
    pthread_mutex_lock(&sLock);
    char *last = sLastUrl != NULL ? strdup(sLastUrl) : NULL;
    pthread_mutex_unlock(&sLock);
    if (last != NULL) {
      loadUrl(env, view, last);
      free(last);
    }
  } else if (strncmp(n, "javascript:", 11) == 0) {
    runScript(env, view, n + 11);
  }
  free(n);
}

JNIEXPORT void JNICALL Java_com_sytevel_engine_SytevelView_onSizeChangedNative(JNIEnv *env,
    jobject view, jint width, jint height) {
  logLine("onSizeChangedNative %d %d", width, height);
}

JNIEXPORT void JNICALL Java_com_sytevel_engine_SytevelView_onTouchEventDownNative(JNIEnv *env,
    jobject view, jint x, jint y, jboolean shift, jboolean alt) {
  logLine("onTouchEventDownNative %d %d %s %s", x, y, boolText(shift), boolText(alt));
}

JNIEXPORT void JNICALL Java_com_sytevel_engine_SytevelView_onTouchEventMoveNative(JNIEnv *env,
    jobject view, jint x, jint y, jboolean shift, jboolean alt) {
  logLine("onTouchEventMoveNative %d %d %s %s", x, y, boolText(shift), boolText(alt));
  (*env)->CallVoidMethod(env, view, findMethod(env, view, "onMoveReady", "()V"));
}

JNIEXPORT void JNICALL Java_com_sytevel_engine_SytevelView_onTouchEventUpNative(JNIEnv *env,
    jobject view, jint x, jint y, jboolean shift, jboolean alt) {
  logLine("onTouchEventUpNative %d %d %s %s", x, y, boolText(shift), boolText(alt));
}

JNIEXPORT void JNICALL Java_com_sytevel_engine_SytevelView_onKeyNative(JNIEnv *env, jobject view,
    jint code, jint unicode, jboolean shift, jboolean alt, jboolean down) {
  logLine("onKeyNative %d %d %s %s %s", code, unicode, boolText(shift), boolText(alt), boolText(down));
}

JNIEXPORT void JNICALL Java_com_sytevel_engine_SytevelView_onKeyboardNative(JNIEnv *env,
    jobject view, jboolean displayed, jint width, jint height) {
  logLine("onKeyboardNative %s %d %d", boolText(displayed), width, height);
}

JNIEXPORT void JNICALL Java_com_sytevel_engine_SytevelView_onSurfaceCreatedNative(JNIEnv *env,
    jobject view, jobject surface) {
  logLine("onSurfaceCreatedNative %s", surface != NULL ? "surface" : "null");
}

JNIEXPORT void JNICALL Java_com_sytevel_engine_SytevelView_onSurfaceDestroyedNative(JNIEnv *env,
    jobject view) {
  logLine("onSurfaceDestroyedNative");
}

JNIEXPORT void JNICALL Java_com_sytevel_engine_SytevelView_onLocationErrorNative(JNIEnv *env,
    jobject view, jint code, jstring message) {
  char *m = copyString(env, message);
  logLine("onLocationErrorNative %d %s", code, m);
  free(m);
}

JNIEXPORT void JNICALL Java_com_sytevel_engine_SytevelView_onLocationUpdateNative(JNIEnv *env,
    jobject view, jobject location) {
  char text[256];
  formatLocation(env, location, text, sizeof text);
  logLine("onLocationUpdateNative %s", text);
}

JNIEXPORT void JNICALL Java_com_sytevel_engine_SytevelView_onSetScrollBehaviourNative(JNIEnv *env,
    jobject view, jint type) {
  logLine("onSetScrollBehaviourNative %d", type);
}

static void logProxy(JNIEnv *env, const char *method, jstring url) {
  char *u = copyString(env, url);
  logLine("%s %s", method, u);
  free(u);
}

JNIEXPORT void JNICALL Java_com_sytevel_engine_SytevelView_onSetHTTPProxyNative(JNIEnv *env,
    jobject view, jstring url) {
  logProxy(env, "onSetHTTPProxyNative", url);
}

JNIEXPORT void JNICALL Java_com_sytevel_engine_SytevelView_onSetHTTPSProxyNative(JNIEnv *env,
    jobject view, jstring url) {
  logProxy(env, "onSetHTTPSProxyNative", url);
}

JNIEXPORT void JNICALL Java_com_sytevel_engine_SytevelView_onSetNoHTTPProxyNative(JNIEnv *env,
    jobject view, jstring url) {
  logProxy(env, "onSetNoHTTPProxyNative", url);
}

JNIEXPORT jboolean JNICALL Java_com_sytevel_engine_SytevelView_onSetConfigNative(JNIEnv *env,
    jobject view, jstring name, jstring value) {
  char *n = copyString(env, name);
  char *v = copyString(env, value);
  logLine("onSetConfigNative %s %s", n, v);
  free(n);
  free(v);
  return name != NULL && (*env)->GetStringLength(env, name) > 0 && value != NULL;
}

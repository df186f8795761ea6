/*
 * Stand-in for the TrulyHandsfree recognizer engine behind Console's native methods, which can't
 * be had here. It "recognizes" a loud frame: 16-bit little-endian PCM whose peak passes LOUD.
 * Handles are a plain non-zero number; the build and grammar calls do nothing; the calls handed
 * the AudioRecorder record through it until a loud frame.
 */
#include <jni.h>
#include <stdlib.h>

#define LOUD 8000
#define FN(name) JNICALL Java_com_veldenia_TrulyHandsfreeSDK_Console_##name

/* 1 for a loud frame, 0 for a quiet one, -1 without audio. Reads a direct buffer or its array. */
static int loud(JNIEnv *env, jobject buffer) {
    if (buffer == NULL) return -1;
    jlong size = (*env)->GetDirectBufferCapacity(env, buffer);
    unsigned char *data;
    jbyteArray array = NULL;
    if (size >= 0) {
        data = (*env)->GetDirectBufferAddress(env, buffer);
    } else {
        jclass type = (*env)->GetObjectClass(env, buffer);
        array = (*env)->CallObjectMethod(env, buffer, (*env)->GetMethodID(env, type, "array", "()[B"));
        (*env)->DeleteLocalRef(env, type);
        if ((*env)->ExceptionCheck(env)) return -1;
        size = (*env)->GetArrayLength(env, array);
        data = (unsigned char *) (*env)->GetByteArrayElements(env, array, NULL);
    }
    int peak = 0;
    for (jlong i = 0; i + 1 < size; i += 2) {
        int sample = abs((short) (data[i] | data[i + 1] << 8));
        if (sample > peak) peak = sample;
    }
    if (array != NULL) {
        (*env)->ReleaseByteArrayElements(env, array, (jbyte *) data, JNI_ABORT);
        (*env)->DeleteLocalRef(env, array);
    }
    return size < 2 ? -1 : peak > LOUD;
}

/* Starts the recorder, takes frames until a loud one or until it stops, then stops it. */
static void listen(JNIEnv *env, jobject recorder) {
    jclass type = (*env)->GetObjectClass(env, recorder);
    jmethodID take = (*env)->GetMethodID(env, type, "takeBuffer", "()Ljava/nio/ByteBuffer;");
    jmethodID recording = (*env)->GetMethodID(env, type, "isRecording", "()Z");
    (*env)->CallVoidMethod(env, recorder, (*env)->GetMethodID(env, type, "startRecording", "()V"));
    while ((*env)->CallBooleanMethod(env, recorder, recording)) {
        jobject buffer = (*env)->CallObjectMethod(env, recorder, take);
        if ((*env)->ExceptionCheck(env) || loud(env, buffer) == 1) break;
        (*env)->DeleteLocalRef(env, buffer);
    }
    (*env)->ExceptionClear(env);
    (*env)->CallVoidMethod(env, recorder, (*env)->GetMethodID(env, type, "stopRecording", "()V"));
}

/* The pipes' answer: 2 detected, 1 keep listening, 0 no audio. */
static jlong pipe(JNIEnv *env, jobject audio) {
    return loud(env, audio) + 1;
}

JNIEXPORT void FN(buildList)(JNIEnv *env, jobject self, jstring res) {}
JNIEXPORT void FN(buildGrammar)(JNIEnv *env, jobject self, jstring res) {}
JNIEXPORT void FN(buildIncremental)(JNIEnv *env, jobject self, jstring res) {}
JNIEXPORT void FN(recogList)(JNIEnv *env, jobject self, jstring res) {}
JNIEXPORT void FN(recogGrammar)(JNIEnv *env, jobject self, jstring res) {}

JNIEXPORT void FN(SpeakerVerification)(JNIEnv *env, jobject self, jstring res, jobject recorder) {
    listen(env, recorder);
}
JNIEXPORT void FN(udtsid)(JNIEnv *env, jobject self, jstring files, jobject recorder) {
    listen(env, recorder);
}
JNIEXPORT void FN(recogEnroll)(JNIEnv *env, jobject self, jstring files, jobject recorder) {
    listen(env, recorder);
}

JNIEXPORT jlong FN(phrasespotInit)(JNIEnv *env, jobject self, jstring res) { return 1; }
JNIEXPORT jstring FN(phrasespotPipe)(JNIEnv *env, jobject self, jlong h, jobject audio, jlong length) {
    return loud(env, audio) == 1 ? (*env)->NewStringUTF(env, "wake word") : NULL;
}
JNIEXPORT void FN(phrasespotClose)(JNIEnv *env, jobject self, jlong h) {}

JNIEXPORT jlong FN(recogPipeInit)(JNIEnv *env, jobject self, jstring res) { return 1; }
JNIEXPORT jlong FN(recogPipePipe)(JNIEnv *env, jobject self, jlong h, jobject audio, jlong length, jstring files) {
    return pipe(env, audio);
}
JNIEXPORT void FN(recogPipeClose)(JNIEnv *env, jobject self, jlong h) {}

JNIEXPORT jlong FN(recogSeqInit)(JNIEnv *env, jobject self, jstring res) { return 1; }
JNIEXPORT jlong FN(recogSeqGrammarPipe)(JNIEnv *env, jobject self, jlong h, jobject audio, jlong length, jstring res) {
    return pipe(env, audio);
}
JNIEXPORT jlong FN(recogSeqPhrasespotPipe)(JNIEnv *env, jobject self, jlong h, jobject audio, jlong length, jstring res) {
    return pipe(env, audio);
}
JNIEXPORT void FN(recogSeqClose)(JNIEnv *env, jobject self, jlong h) {}

JNIEXPORT jlong FN(speakerIdentificationInit)(JNIEnv *env, jobject self, jshort clients, jshort models, jstring files) {
    return 1;
}
/* 2 ends a pass on a loud frame; otherwise 1, never the failure 0. */
JNIEXPORT jshort FN(speakerIdentificationPipe)(JNIEnv *env, jobject self, jlong h, jobject audio, jlong length) {
    return loud(env, audio) == 1 ? 2 : 1;
}
JNIEXPORT jshort FN(speakerIdentificationResult)(JNIEnv *env, jobject self, jlong h, jshort client,
                                                 jshort subClient, jshort subPhrase, jshort confidence) {
    return client;
}
JNIEXPORT void FN(speakerIdentificationClose)(JNIEnv *env, jobject self, jlong h) {}

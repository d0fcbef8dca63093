/*
 * Stand-in for the ClassifyNcnn native library behind classifier/NcnnInterface (the ncnn engine
 * and its MobileNetV3 classifier are not served). InitFromPath takes "param,bin,words": it fails
 * unless all three files can be opened for reading, and keeps the words file's lines as the class
 * names. Detect reads the Bitmap's pixels through JNI and picks a word by the image's mean
 * brightness (dark images give the first word, bright ones the last). InitFromAsset always fails.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define MAX_WORDS 256

static char *words[MAX_WORDS];
static int word_count = 0;

static int readable(const char *path) {
    FILE *f = fopen(path, "rb");
    if (f == NULL) return 0;
    fclose(f);
    return 1;
}

JNIEXPORT jboolean JNICALL
Java_com_yz365_uniplugin_camera_classifier_NcnnInterface_InitFromPath(JNIEnv *env, jobject thiz, jstring paths) {
    const char *chars = (*env)->GetStringUTFChars(env, paths, NULL);
    char *all = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, paths, chars);

    char *param = strtok(all, ",");
    char *bin = strtok(NULL, ",");
    char *words_path = strtok(NULL, ",");
    if (param == NULL || bin == NULL || words_path == NULL
        || !readable(param) || !readable(bin) || !readable(words_path)) {
        free(all);
        return JNI_FALSE;
    }

    for (int i = 0; i < word_count; i++) free(words[i]);
    word_count = 0;
    FILE *f = fopen(words_path, "r");
    char line[512];
    while (word_count < MAX_WORDS && fgets(line, sizeof line, f) != NULL) {
        line[strcspn(line, "\r\n")] = '\0';
        if (line[0] != '\0') words[word_count++] = strdup(line);
    }
    fclose(f);
    free(all);
    return word_count > 0 ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL
Java_com_yz365_uniplugin_camera_classifier_NcnnInterface_InitFromAsset(JNIEnv *env, jobject thiz, jobject mgr, jstring paths) {
    return JNI_FALSE;
}

JNIEXPORT jstring JNICALL
Java_com_yz365_uniplugin_camera_classifier_NcnnInterface_Detect(JNIEnv *env, jobject thiz, jobject bitmap, jboolean use_gpu) {
    jclass cls = (*env)->GetObjectClass(env, bitmap);
    jmethodID get_width = (*env)->GetMethodID(env, cls, "getWidth", "()I");
    jmethodID get_height = (*env)->GetMethodID(env, cls, "getHeight", "()I");
    jmethodID get_pixel = (*env)->GetMethodID(env, cls, "getPixel", "(II)I");
    jint width = (*env)->CallIntMethod(env, bitmap, get_width);
    jint height = (*env)->CallIntMethod(env, bitmap, get_height);

    long long sum = 0;
    for (jint y = 0; y < height; y++) {
        for (jint x = 0; x < width; x++) {
            jint c = (*env)->CallIntMethod(env, bitmap, get_pixel, x, y);
            sum += (((c >> 16) & 0xFF) * 299 + ((c >> 8) & 0xFF) * 587 + (c & 0xFF) * 114) / 1000;
        }
    }
    long long pixels = (long long) width * height;
    int mean = pixels > 0 ? (int) (sum / pixels) : 0;
    return (*env)->NewStringUTF(env, words[mean * word_count / 256]);
}

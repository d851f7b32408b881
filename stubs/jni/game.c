/*
 * Stand-in for the native cocos2d-x game (C++), not the game itself: each callback that the
 * Java glue declares native prints one line through Java's System.out, the method's name and
 * every argument (arrays in full, null as "null"), so that a run or a test can read what the
 * game was sent.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>

/* One printed line, written into memory first. */
typedef struct {
	char *buf;
	size_t len;
	FILE *f;
} Line;

static FILE *begin(Line *line)
{
	line->f = open_memstream(&line->buf, &line->len);
	return line->f;
}

/* Closes the argument list and prints the line through System.out.println. */
static void end(JNIEnv *env, Line *line)
{
	fputs(")", line->f);
	fclose(line->f);
	jclass system = (*env)->FindClass(env, "java/lang/System");
	jfieldID outId = (*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;");
	jobject out = (*env)->GetStaticObjectField(env, system, outId);
	jmethodID println = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, out), "println", "(Ljava/lang/String;)V");
	(*env)->CallVoidMethod(env, out, println, (*env)->NewStringUTF(env, line->buf));
	free(line->buf);
}

static void putString(JNIEnv *env, FILE *f, jstring s)
{
	if (s == NULL) {
		fputs("null", f);
		return;
	}
	const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
	fputs(chars, f);
	(*env)->ReleaseStringUTFChars(env, s, chars);
}

JNIEXPORT void JNICALL Java_jp_co_velralio_tinyboard_ClientLogger_writeLog(JNIEnv *env, jclass cls, jint level, jstring msg)
{
	Line line;
	fprintf(begin(&line), "writeLog(%d, ", level);
	putString(env, line.f, msg);
	end(env, &line);
}

JNIEXPORT void JNICALL Java_jp_co_velralio_tinyboard_EulaDialog_onEulaDialogClicked(JNIEnv *env, jclass cls, jint val)
{
	Line line;
	fprintf(begin(&line), "onEulaDialogClicked(%d", val);
	end(env, &line);
}

JNIEXPORT void JNICALL Java_jp_co_velralio_tinyboard_FilePicker_returnImagePath(JNIEnv *env, jclass cls, jint result, jint imageNum, jobjectArray path, jintArray orientations)
{
	Line line;
	fprintf(begin(&line), "returnImagePath(%d, %d, ", result, imageNum);
	if (path == NULL) {
		fputs("null", line.f);
	} else {
		jsize n = (*env)->GetArrayLength(env, path);
		fputs("[", line.f);
		for (jsize i = 0; i < n; i++) {
			jstring s = (jstring)(*env)->GetObjectArrayElement(env, path, i);
			fputs(i == 0 ? "" : ", ", line.f);
			putString(env, line.f, s);
			(*env)->DeleteLocalRef(env, s);
		}
		fputs("]", line.f);
	}
	fputs(", ", line.f);
	if (orientations == NULL) {
		fputs("null", line.f);
	} else {
		jsize n = (*env)->GetArrayLength(env, orientations);
		jint *values = (*env)->GetIntArrayElements(env, orientations, NULL);
		fputs("[", line.f);
		for (jsize i = 0; i < n; i++) {
			fprintf(line.f, i == 0 ? "%d" : ", %d", values[i]);
		}
		fputs("]", line.f);
		(*env)->ReleaseIntArrayElements(env, orientations, values, JNI_ABORT);
	}
	end(env, &line);
}

JNIEXPORT void JNICALL Java_jp_co_velralio_tinyboard_GestureView_onGesturedPanJni(JNIEnv *env, jclass cls, jfloat x, jfloat y, jint param)
{
	Line line;
	fprintf(begin(&line), "onGesturedPanJni(%.2f, %.2f, %d", x, y, param);
	end(env, &line);
}

JNIEXPORT void JNICALL Java_jp_co_velralio_tinyboard_GestureView_onGesturedPinchJni(JNIEnv *env, jclass cls, jfloat x, jfloat y, jfloat scale, jint param)
{
	Line line;
	fprintf(begin(&line), "onGesturedPinchJni(%.2f, %.2f, %.2f, %d", x, y, scale, param);
	end(env, &line);
}

JNIEXPORT void JNICALL Java_jp_co_velralio_tinyboard_InputBoxListener_onFocusChanged(JNIEnv *env, jclass cls, jint id, jboolean hasFocus)
{
	Line line;
	fprintf(begin(&line), "onFocusChanged(%d, %s", id, hasFocus ? "true" : "false");
	end(env, &line);
}

JNIEXPORT void JNICALL Java_jp_co_velralio_tinyboard_InputBoxListener_onTextChanged(JNIEnv *env, jclass cls, jint id, jstring msg)
{
	Line line;
	fprintf(begin(&line), "onTextChanged(%d, ", id);
	putString(env, line.f, msg);
	end(env, &line);
}

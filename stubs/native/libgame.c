/* Stand-in for the native game library libgame.so: prints each call of JniGuHelper's natives on Java's System.err. */
#include <jni.h>
#include <stdio.h>

static void say(JNIEnv *env, const char *line)
{
	jclass sys = (*env)->FindClass(env, "java/lang/System");
	jobject err = (*env)->GetStaticObjectField(env, sys, (*env)->GetStaticFieldID(env, sys, "err", "Ljava/io/PrintStream;"));
	jmethodID println = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, err), "println", "(Ljava/lang/String;)V");

	(*env)->CallVoidMethod(env, err, println, (*env)->NewStringUTF(env, line));
}

static const char *chars(JNIEnv *env, jstring s)
{
	return s ? (*env)->GetStringUTFChars(env, s, NULL) : "null";
}

static void release(JNIEnv *env, jstring s, const char *c)
{
	if (s)
		(*env)->ReleaseStringUTFChars(env, s, c);
}

JNIEXPORT void JNICALL Java_com_soldeza_bloodgold_JniGuHelper_gameFinish(JNIEnv *env, jclass cls)
{
	say(env, "libgame: gameFinish()");
}

JNIEXPORT void JNICALL Java_com_soldeza_bloodgold_JniGuHelper_videoFinish(JNIEnv *env, jclass cls)
{
	say(env, "libgame: videoFinish()");
}

JNIEXPORT void JNICALL Java_com_soldeza_bloodgold_JniGuHelper_inputFinish(JNIEnv *env, jclass cls, jstring value)
{
	const char *v = chars(env, value);
	char line[1024];

	snprintf(line, sizeof line, "libgame: inputFinish(%s)", v);
	say(env, line);
	release(env, value, v);
}

JNIEXPORT void JNICALL Java_com_soldeza_bloodgold_JniGuHelper_getResPath(JNIEnv *env, jclass cls, jstring srcPath, jstring dstPath, jboolean sdUseable)
{
	const char *s = chars(env, srcPath), *d = chars(env, dstPath);
	char line[1024];

	snprintf(line, sizeof line, "libgame: getResPath(%s, %s, %s)", s, d, sdUseable ? "true" : "false");
	say(env, line);
	release(env, srcPath, s);
	release(env, dstPath, d);
}

JNIEXPORT void JNICALL Java_com_soldeza_bloodgold_JniGuHelper_gameVersion(JNIEnv *env, jclass cls, jstring version)
{
	const char *v = chars(env, version);
	char line[1024];

	snprintf(line, sizeof line, "libgame: gameVersion(%s)", v);
	say(env, line);
	release(env, version, v);
}

JNIEXPORT void JNICALL Java_com_soldeza_bloodgold_JniGuHelper_getReceiveMessage(JNIEnv *env, jclass cls, jstring sendname, jstring message, jlong time)
{
	const char *n = chars(env, sendname), *m = chars(env, message);
	char line[1024];

	snprintf(line, sizeof line, "libgame: getReceiveMessage(%s, %s, %lld)", n, m, (long long)time);
	say(env, line);
	release(env, sendname, n);
	release(env, message, m);
}

JNIEXPORT void JNICALL Java_com_soldeza_bloodgold_JniGuHelper_token2Server(JNIEnv *env, jclass cls, jstring token, jstring user)
{
	const char *t = chars(env, token), *u = chars(env, user);
	char line[1024];

	snprintf(line, sizeof line, "libgame: token2Server(%s, %s)", t, u);
	say(env, line);
	release(env, token, t);
	release(env, user, u);
}

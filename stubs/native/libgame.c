/* Stand-in for the native game library libgame.so: prints each call of JniGuHelper's natives. */
#include <jni.h>
#include <stdio.h>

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
	fprintf(stderr, "libgame: gameFinish()\n");
	fflush(stderr);
}

JNIEXPORT void JNICALL Java_com_soldeza_bloodgold_JniGuHelper_videoFinish(JNIEnv *env, jclass cls)
{
	fprintf(stderr, "libgame: videoFinish()\n");
	fflush(stderr);
}

JNIEXPORT void JNICALL Java_com_soldeza_bloodgold_JniGuHelper_inputFinish(JNIEnv *env, jclass cls, jstring value)
{
	const char *v = chars(env, value);
	fprintf(stderr, "libgame: inputFinish(%s)\n", v);
	fflush(stderr);
	release(env, value, v);
}

JNIEXPORT void JNICALL Java_com_soldeza_bloodgold_JniGuHelper_getResPath(JNIEnv *env, jclass cls, jstring srcPath, jstring dstPath, jboolean sdUseable)
{
	const char *s = chars(env, srcPath), *d = chars(env, dstPath);
	fprintf(stderr, "libgame: getResPath(%s, %s, %s)\n", s, d, sdUseable ? "true" : "false");
	fflush(stderr);
	release(env, srcPath, s);
	release(env, dstPath, d);
}

JNIEXPORT void JNICALL Java_com_soldeza_bloodgold_JniGuHelper_gameVersion(JNIEnv *env, jclass cls, jstring version)
{
	const char *v = chars(env, version);
	fprintf(stderr, "libgame: gameVersion(%s)\n", v);
	fflush(stderr);
	release(env, version, v);
}

JNIEXPORT void JNICALL Java_com_soldeza_bloodgold_JniGuHelper_getReceiveMessage(JNIEnv *env, jclass cls, jstring sendname, jstring message, jlong time)
{
	const char *n = chars(env, sendname), *m = chars(env, message);
	fprintf(stderr, "libgame: getReceiveMessage(%s, %s, %lld)\n", n, m, (long long)time);
	fflush(stderr);
	release(env, sendname, n);
	release(env, message, m);
}

JNIEXPORT void JNICALL Java_com_soldeza_bloodgold_JniGuHelper_token2Server(JNIEnv *env, jclass cls, jstring token, jstring user)
{
	const char *t = chars(env, token), *u = chars(env, user);
	fprintf(stderr, "libgame: token2Server(%s, %s)\n", t, u);
	fflush(stderr);
	release(env, token, t);
	release(env, user, u);
}

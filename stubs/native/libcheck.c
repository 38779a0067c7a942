/* Stand-in for the native updater library libcheck.so: keeps the update info and reports "no update needed". */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

#define NOTNEED_UPDATE 7

static char *platform, *list_url, *root, *download_info_path, *version_file_path;

static void keep(JNIEnv *env, char **dst, jstring s)
{
	const char *c;

	free(*dst);
	*dst = NULL;
	if (!s)
		return;
	c = (*env)->GetStringUTFChars(env, s, NULL);
	*dst = strdup(c);
	(*env)->ReleaseStringUTFChars(env, s, c);
}

JNIEXPORT void JNICALL Java_com_soldeza_bloodgold_JniInterFace_getupdateinfo(JNIEnv *env, jclass cls, jstring platformValue, jstring listUrl, jstring rootPath, jstring downloadInfoPath, jstring versionFilePath)
{
	keep(env, &platform, platformValue);
	keep(env, &list_url, listUrl);
	keep(env, &root, rootPath);
	keep(env, &download_info_path, downloadInfoPath);
	keep(env, &version_file_path, versionFilePath);
}

JNIEXPORT void JNICALL Java_com_soldeza_bloodgold_JniInterFace_update(JNIEnv *env, jclass cls)
{
	jmethodID send = (*env)->GetStaticMethodID(env, cls, "sendMessage", "(IIILjava/lang/String;)V");

	if (send)
		(*env)->CallStaticVoidMethod(env, cls, send, NOTNEED_UPDATE, 0, 0, NULL);
}

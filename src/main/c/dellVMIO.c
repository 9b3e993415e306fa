/*
 * dellVMIO: raw 512-byte-block reads and writes on the mapped drive's device,
 * for the native methods of com.selnenia.usb_boot.VmediaService (POSIX).
 */
#include <fcntl.h>
#include <stdlib.h>
#include <unistd.h>

#include "com_selnenia_usb_boot_VmediaService.h"

#define BLOCK_SIZE 512

static int openDrive(JNIEnv *env, jstring mountPath, jint readOnly)
{
    const char *path = (*env)->GetStringUTFChars(env, mountPath, NULL);
    int fd = open(path, readOnly ? O_RDONLY : O_RDWR);
    (*env)->ReleaseStringUTFChars(env, mountPath, path);
    return fd;
}

/* Moves len bytes at offset between buf and the drive; 1 when all of them moved. */
static int transfer(int fd, char *buf, size_t len, off_t offset, int toDrive)
{
    while (len > 0) {
        ssize_t done = toDrive ? pwrite(fd, buf, len, offset) : pread(fd, buf, len, offset);
        if (done <= 0)
            return 0;
        buf += done;
        offset += done;
        len -= done;
    }
    return 1;
}

static jbyteArray readBlocks(JNIEnv *env, int fd, jlong startBlock, jint count)
{
    size_t len = (size_t)count * BLOCK_SIZE;
    char *buf = malloc(len ? len : 1);
    jbyteArray data = NULL;
    if (buf != NULL && transfer(fd, buf, len, (off_t)startBlock * BLOCK_SIZE, 0)) {
        data = (*env)->NewByteArray(env, (jsize)len);
        if (data != NULL)
            (*env)->SetByteArrayRegion(env, data, 0, (jsize)len, (jbyte *)buf);
    }
    free(buf);
    return data;
}

static jint writeBlocks(JNIEnv *env, int fd, jbyteArray data, jlong startBlock, jint count)
{
    size_t len = (size_t)count * BLOCK_SIZE;
    int written = 0;
    if ((size_t)(*env)->GetArrayLength(env, data) < len)
        return 0;
    jbyte *buf = (*env)->GetByteArrayElements(env, data, NULL);
    if (buf != NULL) {
        written = transfer(fd, (char *)buf, len, (off_t)startBlock * BLOCK_SIZE, 1) && fsync(fd) == 0;
        (*env)->ReleaseByteArrayElements(env, data, buf, JNI_ABORT);
    }
    return written;
}

JNIEXPORT jint JNICALL Java_com_selnenia_usb_1boot_VmediaService_sendData
  (JNIEnv *env, jobject self, jstring mountPath, jint readOnly, jbyteArray data, jlong startBlock, jint count)
{
    int fd = openDrive(env, mountPath, readOnly);
    if (fd < 0)
        return 0;
    jint written = writeBlocks(env, fd, data, startBlock, count);
    close(fd);
    return written;
}

JNIEXPORT jint JNICALL Java_com_selnenia_usb_1boot_VmediaService_sendDataWithHandle
  (JNIEnv *env, jobject self, jlong handle, jint readOnly, jbyteArray data, jlong startBlock, jint count)
{
    return writeBlocks(env, (int)handle, data, startBlock, count);
}

JNIEXPORT jbyteArray JNICALL Java_com_selnenia_usb_1boot_VmediaService_recieveData
  (JNIEnv *env, jobject self, jstring mountPath, jint readOnly, jlong startBlock, jint count)
{
    int fd = openDrive(env, mountPath, readOnly);
    if (fd < 0)
        return NULL;
    jbyteArray data = readBlocks(env, fd, startBlock, count);
    close(fd);
    return data;
}

JNIEXPORT jbyteArray JNICALL Java_com_selnenia_usb_1boot_VmediaService_recieveDataWithHandle
  (JNIEnv *env, jobject self, jlong handle, jint readOnly, jlong startBlock, jint count)
{
    return readBlocks(env, (int)handle, startBlock, count);
}

JNIEXPORT jlong JNICALL Java_com_selnenia_usb_1boot_VmediaService_getNativeRDHandle
  (JNIEnv *env, jobject self, jstring mountPath, jint readOnly)
{
    return openDrive(env, mountPath, readOnly);
}

JNIEXPORT jboolean JNICALL Java_com_selnenia_usb_1boot_VmediaService_closeRDHandle
  (JNIEnv *env, jobject self, jlong handle)
{
    return close((int)handle) == 0 ? JNI_TRUE : JNI_FALSE;
}

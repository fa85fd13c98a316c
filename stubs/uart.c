/*
 * Stand-in for the vendor's libuart.so, the JNI serial driver behind com.newland.jni.Linuxc, which
 * can't be had. Only the natives that the library calls are here. Serial port N is the Unix-domain
 * stream socket $UART_DIR/ttySN (mode 0) or $UART_DIR/ttyUSBN (mode 1), UART_DIR defaulting to
 * /dev; whatever listens there plays the modules on the line.
 */
#include <jni.h>
#include <fcntl.h>
#include <poll.h>
#include <stdio.h>
#include <stdlib.h>
#include <sys/socket.h>
#include <sys/un.h>
#include <unistd.h>

JNIEXPORT jint JNICALL Java_com_newland_jni_Linuxc_openUart(JNIEnv *env, jclass cls, jint port, jint mode)
{
	struct sockaddr_un addr = { .sun_family = AF_UNIX };
	const char *dir = getenv("UART_DIR");
	snprintf(addr.sun_path, sizeof addr.sun_path, "%s/%s%d", dir ? dir : "/dev", mode ? "ttyUSB" : "ttyS", port);
	int fd = socket(AF_UNIX, SOCK_STREAM, 0);
	if (fd >= 0 && connect(fd, (struct sockaddr *) &addr, sizeof addr) < 0) {
		close(fd);
		fd = -1;
	}
	return fd;
}

JNIEXPORT jint JNICALL Java_com_newland_jni_Linuxc_setUart(JNIEnv *env, jclass cls, jint fd, jint baudRate)
{
	/* A socket has no line speed: setting it succeeds on any open descriptor. */
	return fcntl(fd, F_GETFD) < 0 ? -1 : 1;
}

JNIEXPORT void JNICALL Java_com_newland_jni_Linuxc_closeUart(JNIEnv *env, jclass cls, jint fd)
{
	close(fd);
}

/* Writes the low byte of each of the first length chars. */
JNIEXPORT jint JNICALL Java_com_newland_jni_Linuxc_sendMsgUartHex(JNIEnv *env, jclass cls, jint fd, jstring hexMessage, jint length)
{
	const jchar *chars = (*env)->GetStringChars(env, hexMessage, NULL);
	unsigned char bytes[length > 0 ? length : 1];
	for (int i = 0; i < length; i++) {
		bytes[i] = (unsigned char) chars[i];
	}
	(*env)->ReleaseStringChars(env, hexMessage, chars);
	return write(fd, bytes, length);
}

/* Waits up to 20 ms for bytes; returns how many were read into buffer, 0 when none came, < 0 when the read fails. */
JNIEXPORT jint JNICALL Java_com_newland_jni_Linuxc_receiveMsgUartHex__II_3B(JNIEnv *env, jclass cls, jint fd, jint length, jbyteArray buffer)
{
	struct pollfd pfd = { .fd = fd, .events = POLLIN };
	int ready = poll(&pfd, 1, 20);
	if (ready <= 0) {
		return ready;
	}
	jbyte bytes[length > 0 ? length : 1];
	ssize_t n = read(fd, bytes, length);
	if (n > 0) {
		(*env)->SetByteArrayRegion(env, buffer, 0, n, bytes);
	}
	return n;
}

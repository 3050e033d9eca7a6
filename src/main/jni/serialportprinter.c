/*
 * libserialportprinter: the native side of
 * rego.printlib.printdeviceorganizer.interacion.SerialPort.
 * open() opens a serial device raw at a baud rate and keeps its descriptor;
 * close() closes the kept descriptor.
 */
#include <jni.h>
#include <fcntl.h>
#include <termios.h>
#include <unistd.h>

static int port_fd = -1;

static speed_t to_speed(jint baudrate)
{
	switch (baudrate) {
	case 1200: return B1200;
	case 2400: return B2400;
	case 4800: return B4800;
	case 9600: return B9600;
	case 19200: return B19200;
	case 38400: return B38400;
	case 57600: return B57600;
	case 115200: return B115200;
	case 230400: return B230400;
	case 460800: return B460800;
	case 921600: return B921600;
	default: return B0;
	}
}

JNIEXPORT jobject JNICALL
Java_rego_printlib_printdeviceorganizer_interacion_SerialPort_open(JNIEnv *env, jclass cls,
		jstring path, jint baudrate, jint flags)
{
	struct termios cfg;
	speed_t speed = to_speed(baudrate);
	const char *device;
	int fd;

	if (speed == B0)
		return NULL;
	device = (*env)->GetStringUTFChars(env, path, NULL);
	fd = open(device, O_RDWR | O_NOCTTY | flags);
	(*env)->ReleaseStringUTFChars(env, path, device);
	if (fd < 0)
		return NULL;

	if (tcgetattr(fd, &cfg) != 0) {
		close(fd);
		return NULL;
	}
	cfmakeraw(&cfg);
	cfsetispeed(&cfg, speed);
	cfsetospeed(&cfg, speed);
	if (tcsetattr(fd, TCSANOW, &cfg) != 0) {
		close(fd);
		return NULL;
	}

	jclass fdClass = (*env)->FindClass(env, "java/io/FileDescriptor");
	jmethodID init = (*env)->GetMethodID(env, fdClass, "<init>", "()V");
	jfieldID field = (*env)->GetFieldID(env, fdClass, "descriptor", "I");	/* Android */
	if (field == NULL) {
		(*env)->ExceptionClear(env);
		field = (*env)->GetFieldID(env, fdClass, "fd", "I");	/* a desktop JVM */
	}
	jobject descriptor = (*env)->NewObject(env, fdClass, init);
	(*env)->SetIntField(env, descriptor, field, fd);
	port_fd = fd;
	return descriptor;
}

JNIEXPORT void JNICALL
Java_rego_printlib_printdeviceorganizer_interacion_SerialPort_close(JNIEnv *env, jclass cls)
{
	if (port_fd >= 0) {
		close(port_fd);
		port_fd = -1;
	}
}

/*
 * Declares native bindings to a UART library that is loaded once, when the class initializes.
 * Callers open a port to get a descriptor, pass that descriptor to the setup, send, receive and
 * Modbus calls, and then close it.
 */
package com.newland.jni;

import android.util.Log;

public class Linuxc {

    static {
        try {
            // A load failure is only logged, so the class still initializes, but any later native
            // call throws UnsatisfiedLinkError.
            System.loadLibrary("uart");
            Log.i("JIN", "Trying to load libuart.so");
        } catch (UnsatisfiedLinkError ule) {
            Log.e("JIN", "WARNING:could not load libuart.so");
        }
    }

    // -------init---------//
    public static native int openUart(int port, int mode);

    public static native void closeUart(int fd);

    public static native int setUart(int fd, int baudRate);

    // -------uart---------//
    public static native int sendMsgUart(int fd, String message);

    public static native int sendMsgUartHex(int fd, String hexMessage, int length);

    public static native int sendMsgUartPrint(int fd, byte[] data, int length);

    public static native String receiveMsgUart(int fd);

    public static native String receiveMsgUartHex(int fd);

    public static native int receiveMsgUartHex(int fd, int length, byte[] buffer);

    public static native String receiveMsgUartStr(int fd);

    // -------modbus---------//
    public static native String ModBusReceiveMsgUartUts(int fd);

    public static native int ModBusSendMsgUart(int fd, String message);

}

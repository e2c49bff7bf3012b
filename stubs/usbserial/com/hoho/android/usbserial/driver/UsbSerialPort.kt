// Stand-in for the USB serial library (com.hoho.android.usbserial), which no registry here serves:
// only the members this project calls, moving bytes over Android's UsbDeviceConnection.
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbDeviceConnection

interface UsbSerialPort {
    fun open(connection: UsbDeviceConnection)
    fun close()

    /** Reads into dest; returns the byte count, 0 when nothing came, -1 once the port is closed. */
    fun read(dest: ByteArray, timeout: Int): Int
    fun write(src: ByteArray, timeout: Int)
}

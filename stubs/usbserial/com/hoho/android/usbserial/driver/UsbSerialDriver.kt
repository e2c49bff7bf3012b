// Stand-in for the USB serial library (com.hoho.android.usbserial): see UsbSerialPort.kt.
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbDevice

interface UsbSerialDriver {
    val device: UsbDevice
    val ports: List<UsbSerialPort>
}

// Stand-in for the USB serial library (com.hoho.android.usbserial): see UsbSerialPort.kt.
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.hardware.usb.UsbRequest
import java.io.IOException
import java.nio.ByteBuffer

/** Finds every attached device with an interface that has a bulk IN and a bulk OUT endpoint. */
class UsbSerialProber {
    companion object {
        fun getDefaultProber() = UsbSerialProber()
    }

    fun findAllDrivers(manager: UsbManager): List<UsbSerialDriver> =
        manager.deviceList.values.mapNotNull { d ->
            (0 until d.interfaceCount).map { d.getInterface(it) }.firstOrNull { bulk(it, UsbConstants.USB_DIR_IN) != null && bulk(it, UsbConstants.USB_DIR_OUT) != null }
                ?.let { BulkSerialDriver(d, it) }
        }
}

private fun bulk(i: UsbInterface, dir: Int): UsbEndpoint? = (0 until i.endpointCount).map { i.getEndpoint(it) }
    .firstOrNull { it.type == UsbConstants.USB_ENDPOINT_XFER_BULK && it.direction == dir }

private class BulkSerialDriver(override val device: UsbDevice, iface: UsbInterface) : UsbSerialDriver {
    override val ports: List<UsbSerialPort> = listOf(BulkSerialPort(iface))
}

/** A CDC-style port: writes go out as bulk transfers, reads come in through a UsbRequest on the IN endpoint. */
private class BulkSerialPort(private val iface: UsbInterface) : UsbSerialPort {
    private var conn: UsbDeviceConnection? = null
    private var req: UsbRequest? = null

    override fun open(connection: UsbDeviceConnection) {
        if (!connection.claimInterface(iface, true)) throw IOException("interface not claimed")
        conn = connection
        req = UsbRequest().apply { initialize(connection, bulk(iface, UsbConstants.USB_DIR_IN)) }
    }

    override fun close() {
        req?.close(); req = null
        conn?.releaseInterface(iface); conn?.close(); conn = null
    }

    override fun read(dest: ByteArray, timeout: Int): Int {
        val c = conn ?: return -1
        val r = req ?: return -1
        // One byte a request: a request returns once its buffer is full, so a larger one would
        // hold back a short line.
        val b = ByteBuffer.allocate(1)
        if (!r.queue(b)) return -1
        if (c.requestWait(timeout.toLong()) !== r) return 0
        dest[0] = b.get(0)
        return 1
    }

    override fun write(src: ByteArray, timeout: Int) {
        val c = conn ?: throw IOException("port closed")
        if (c.bulkTransfer(bulk(iface, UsbConstants.USB_DIR_OUT), src, src.size, timeout) < 0) throw IOException("write failed")
    }
}

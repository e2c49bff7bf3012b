// Stand-in for the car and its USB SLCAN adapter (a device, not rebuilt). Robolectric attaches it
// as a USB device; it answers the SLCAN open commands, plays the drive's CAN log with its spacing
// and answers ISO-TP requests per module from the drive's table. Bytes move through Robolectric's
// ShadowUsbDeviceConnection.
package stubs.car

import android.content.Context
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowUsbManager
import org.robolectric.shadows.ShadowUsbRequest

class Car(val drive: Drive) {
    /** Every frame the app sent, as (id, data hex). */
    val sent = java.util.concurrent.CopyOnWriteArrayList<Pair<Int, String>>()
    @Volatile var stopped = false
    private val out = LinkedBlockingQueue<ByteArray>()
    private val rx = LinkedBlockingQueue<Pair<Int, ByteArray>>()   // frames of an ISO-TP exchange
    @Volatile private var openedAt = 0L

    companion object {
        @Volatile var current: Car? = null

        /** Attaches the car to the USB manager as an SLCAN adapter (CANable ids). */
        fun plugIn(ctx: Context, drive: Drive): Car {
            val car = Car(drive); current = car
            val ep = arrayOf(UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0))
            val iface = UsbInterface(0, 0, "slcan", UsbConstants.USB_CLASS_CDC_DATA, 0, 0).apply { setEndpoints(ep) }
            val conf = UsbConfiguration(1, "slcan", 0, 100).apply { setInterfaces(arrayOf(iface)) }
            val dev = UsbDevice.Builder("/dev/bus/usb/001/002", 0x16d0, 0x117e, 0, 0, 0, "stand-in", "car", "1.0",
                arrayOf(conf), "0001", false, false, false, false, false).build(android.hardware.usb.IUsbSerialReader.Default())
            shadowOf(ctx.getSystemService(Context.USB_SERVICE) as UsbManager).addOrUpdateUsbDevice(dev, true)
            return car
        }
    }

    /** The USB manager's openDevice, which hands the connection that the app opened to the car. */
    @Implements(UsbManager::class)
    class Manager : ShadowUsbManager() {
        @Implementation
        override fun openDevice(device: UsbDevice): UsbDeviceConnection = super.openDevice(device).also { c -> current?.connect(c) }
    }

    fun connect(c: UsbDeviceConnection) {
        val sc = shadowOf(c)
        thread("car-write") {   // one writer keeps the incoming pipe alive
            while (!stopped) out.poll(50, TimeUnit.MILLISECONDS)?.let { sc.writeIncomingData(it); wake(c) }
        }
        thread("car-read") {
            var ins = sc.outgoingDataStream
            // The pipes stand once the app claims the interface.
            while (runCatching { ins.available() }.isFailure) { Thread.sleep(5); ins = sc.outgoingDataStream }
            val line = StringBuilder()
            val buf = ByteArray(256)
            while (!stopped) {
                val n = ins.available()
                if (n <= 0) { Thread.sleep(2); continue }
                for (i in 0 until ins.read(buf, 0, minOf(n, buf.size))) {
                    val ch = buf[i].toInt().toChar()
                    if (ch == '\r') { command(line.toString()); line.setLength(0) } else line.append(ch)
                }
            }
        }
        thread("car-ecu") { while (!stopped) rx.poll(50, TimeUnit.MILLISECONDS)?.let { ecu(it.first, it.second) } }
    }

    /**
     * Robolectric's USB request pipe does not flush, so its reader would wait up to a second for
     * each write: the flush wakes it, as a real transfer completes at once.
     */
    private fun wake(c: UsbDeviceConnection) {
        val req = Shadow.extract<ShadowUsbRequest>(c.requestWait())
        (ShadowUsbRequest::class.java.getDeclaredField("incomingDataPipedOutputStream").apply { isAccessible = true }
            .get(req) as java.io.OutputStream).flush()
    }

    private fun thread(name: String, body: () -> Unit) =
        Thread { runCatching(body) }.apply { this.name = name; isDaemon = true }.start()

    private fun command(s: String) {
        when {
            s == "O" -> { send("\r"); openedAt = System.currentTimeMillis(); thread("car-log") { play() } }
            s == "C" || s.startsWith("S") -> send("\r")
            s.startsWith("t") && s.length >= 5 -> {
                val id = s.substring(1, 4).toInt(16)
                val data = ByteArray(s.substring(4, 5).toInt(16)) { s.substring(5 + it * 2, 7 + it * 2).toInt(16).toByte() }
                sent += id to hex(data)
                send("z\r")
                rx.offer(id to data)
            }
            else -> send("\u0007")
        }
    }

    private fun play() {
        for ((ms, line) in drive.log) {
            val wait = openedAt + ms - System.currentTimeMillis()
            if (wait > 0) Thread.sleep(wait)
            if (stopped) return
            send(line + "\r")
        }
    }

    private fun send(s: String) { out.offer(s.toByteArray(Charsets.US_ASCII)) }

    private fun frame(id: Int, data: ByteArray) = send("t%03X%X".format(id, data.size) + hex(data) + "\r")

    private fun hex(b: ByteArray) = b.joinToString("") { "%02X".format(it.toInt() and 0xFF) }

    /** One ISO-TP request from the tester, reassembled, answered from the table. */
    private fun ecu(id: Int, f0: ByteArray) {
        val routed = drive.answers.keys.any { it.first == id && it.second >= 0 }
        val off = if (routed) 1 else 0
        val addr = if (routed) f0[0].toInt() and 0xFF else -1
        if (f0.size <= off) return
        val pci = f0[off].toInt() and 0xFF
        val req: ByteArray = when (pci shr 4) {
            0 -> f0.copyOfRange(off + 1, off + 1 + (pci and 0x0F))
            1 -> {
                val total = ((pci and 0x0F) shl 8) or (f0[off + 1].toInt() and 0xFF)
                val b = java.io.ByteArrayOutputStream(); b.write(f0, off + 2, minOf(6 - off, total))
                val rxId = drive.answers.entries.firstOrNull { it.key.first == id && it.key.second == addr }?.value?.first ?: return
                frame(rxId, head(addr) + byteArrayOf(0x30, 0, 0))
                while (b.size() < total) {
                    val cf = rx.poll(1000, TimeUnit.MILLISECONDS)?.second ?: return
                    b.write(cf, off + 1, minOf(7 - off, total - b.size()))
                }
                b.toByteArray()
            }
            else -> return
        }
        val (rxId, answer) = drive.answers[Triple(id, addr, hex(req))] ?: return
        val a = ByteArray(answer.length / 2) { answer.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
        if (a.size <= 7 - off) { frame(rxId, head(addr) + byteArrayOf(a.size.toByte()) + a); return }
        frame(rxId, head(addr) + byteArrayOf((0x10 or (a.size shr 8)).toByte(), a.size.toByte()) + a.copyOfRange(0, 6 - off))
        val fc = rx.poll(1000, TimeUnit.MILLISECONDS)?.second ?: return
        if ((fc[off].toInt() and 0xF0) != 0x30) return
        var i = 6 - off; var sn = 1
        while (i < a.size) {
            val n = minOf(7 - off, a.size - i)
            frame(rxId, head(addr) + byteArrayOf((0x20 or (sn and 0x0F)).toByte()) + a.copyOfRange(i, i + n))
            i += n; sn++
        }
    }

    /** The routing byte of an answer: the tester's address, as the module answers it. */
    private fun head(addr: Int) = if (addr >= 0) byteArrayOf(0xF1.toByte()) else ByteArray(0)
}

/*
 * Tests ticket printing in two ways: through Android's print system, caught by the ColaImpresion
 * shadow, and as raw bytes sent directly over a loopback TCP socket or to a paired Bluetooth
 * device. Direct printing returns at once and later answers the page with a mickkyImpresion call
 * carrying the job id, which imprimir polls for. The Bluetooth cases switch the permission and the
 * adapter on or off to reach each error message. SocketApagado replaces the socket in one test so
 * that no connection ever succeeds.
 */
package cl.zaltarex.caja

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.print.PrintAttributes
import android.provider.Settings
import android.util.Base64
import cl.zaltarex.caja.stubs.ColaImpresion
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.util.UUID
import kotlin.concurrent.thread
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ColaImpresion::class])
class ImpresionTest {
    private val mac = "00:11:22:AA:BB:CC"
    private val adaptador: BluetoothAdapter get() = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    /**
     * Values cycle from 0 to 250, so a lost, repeated or reordered chunk changes the array.
     */
    private val ticket = ByteArray(1300) { (it % 251).toByte() }

    /**
     * Sets up one bonded device at mac with the given name; the name decides whether impresoras
     * marks it as a printer (Parlante no, XP-58 yes).
     */
    private fun vincular(nombre: String): BluetoothAdapter = adaptador.also {
        shadowOf(it).setEnabled(true)
        val d = it.getRemoteDevice(mac)
        shadowOf(d).setName(nombre)
        shadowOf(it).setBondedDevices(setOf(d))
    }

    /** Sends the ticket and waits for the one answer that the page gets. */
    private fun imprimir(act: MainActivity, destino: String, id: String): JSONObject {
        // Base64.DEFAULT breaks lines every 76 characters, so the 1300 bytes arrive as 1736
        // characters plus line breaks, which the app's decoding must accept.
        act.puente.imprimirDirecto(destino, Base64.encodeToString(ticket, Base64.DEFAULT), id)
        // Up to 500 rounds of 20 ms, about 10 s, idling the main looper each time because the
        // answer shows only after main-thread work runs.
        repeat(500) {
            ShadowLooper.idleMainLooper()
            val r = act.enviado("mickkyImpresion")?.let { JSONObject(it) }
            // Matching the id skips an older answer still last in the page, such as t1's while
            // waiting for t2.
            if (r?.getString("id") == id) return r!!
            Thread.sleep(20)
        }
        throw AssertionError("la página no recibió mickkyImpresion")
    }

    @Test fun imprimeConElSistema() {
        val act = abrir().get()
        ColaImpresion.trabajos.clear()
        act.puente.imprimir("58")
        act.puente.imprimir("80")
        assertEquals(listOf(2283, 3150), ColaImpresion.trabajos.map { it.atributos!!.mediaSize!!.widthMils })
        val t = ColaImpresion.trabajos[0]
        assertEquals("Ticket Caja Almacén", t.nombre)
        assertEquals(PrintAttributes.Margins.NO_MARGINS, t.atributos!!.minMargins)
    }

    @Test fun imprimeDirectoPorRed() {
        val act = abrir().get()
        val servidor = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        var recibido = ByteArray(0)
        // readBytes reads to the end of the stream, so recibido is complete only after the app
        // closes its socket.
        val lector = thread { servidor.accept().use { recibido = it.getInputStream().readBytes() } }
        val r = imprimir(act, "red:127.0.0.1:${servidor.localPort}", "t1")
        lector.join(5000)
        servidor.close()
        assertEquals(true, r.getBoolean("ok"))
        assertArrayEquals(ticket, recibido)

        // Una impresora que no contesta.
        val cerrado = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).run { close(); localPort }
        assertEquals(false, imprimir(act, "red:127.0.0.1:$cerrado", "t2").getBoolean("ok"))
        assertEquals("Elige la impresora en Más → Impresora.", imprimir(act, "usb:1", "t3").getString("error"))
    }

    @Test fun imprimeDirectoPorBluetooth() {
        val act = abrir().get()
        vincular("PT-210")
        assertEquals("Falta el permiso de Bluetooth para la impresora.", imprimir(act, "bt:$mac", "b1").getString("error"))

        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val socket = adaptador.getRemoteDevice(mac).createRfcommSocketToServiceRecord(UUID.randomUUID())
        var llegado = ByteArray(0)
        val lector = thread { llegado = shadowOf(socket).outputStreamSink.readNBytes(ticket.size) }
        // Android accepts only uppercase Bluetooth addresses, so a lowercase MAC succeeding means
        // the app normalises it.
        assertEquals(true, imprimir(act, "bt:${mac.lowercase()}", "b2").getBoolean("ok"))
        lector.join(5000)
        assertArrayEquals(ticket, llegado)

        shadowOf(adaptador).setEnabled(false)
        assertEquals("Enciende el Bluetooth del teléfono o tablet.", imprimir(act, "bt:$mac", "b3").getString("error"))
    }

    /** Una térmica apagada: ningún socket conecta; cuenta los que se cierran. */
    @Implements(BluetoothSocket::class)
    class SocketApagado {
        @Implementation protected fun connect(): Unit = throw IOException("apagada")
        @Implementation protected fun close() { cerrados++ }
        /**
         * Static and never reset, so the count is right only while a single test uses this shadow.
         */
        companion object { var cerrados = 0 }
    }

    @Test @Config(shadows = [SocketApagado::class]) fun bluetoothSinImpresoraCierraCadaIntento() {
        val act = abrir().get()
        vincular("PT-210")
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val r = imprimir(act, "bt:$mac", "b4")
        assertEquals("No se pudo conectar con la impresora. Revisa que esté encendida, con papel y cerca del equipo.", r.getString("error"))
        // Exactly three closes for one print that never connects; changing the retries or the
        // closing changes this count.
        assertEquals(3, SocketApagado.cerrados)
    }

    @Test fun impresorasYPermiso() {
        val act = abrir().get()
        vincular("Parlante")
        // lista stays empty without BLUETOOTH_CONNECT even though a device is bonded.
        assertEquals("""{"bluetooth":true,"permiso":false,"encendido":true,"lista":[]}""", act.puente.impresoras())
        act.puente.pedirPermisoImpresora()
        assertEquals(Manifest.permission.BLUETOOTH_CONNECT, shadowOf(act).lastRequestedPermission.requestedPermissions[0])
        responder(act, false)
        assertEquals("no", act.enviado("mickkyPermisoImpresora"))
        act.puente.pedirPermisoImpresora()
        responder(act, true)
        assertEquals("si", act.enviado("mickkyPermisoImpresora"))

        val lista = JSONObject(act.puente.impresoras()).getJSONArray("lista")
        assertEquals("""[{"nombre":"Parlante","mac":"$mac","impresora":false}]""", lista.toString())
        shadowOf(adaptador.getRemoteDevice(mac)).setName("XP-58")
        assertEquals(true, JSONObject(act.puente.impresoras()).getJSONArray("lista").getJSONObject(0).getBoolean("impresora"))
        shadowOf(adaptador).setEnabled(false)
        // With the adapter off, the list empties again while permiso stays true.
        assertEquals("""{"bluetooth":true,"permiso":true,"encendido":false,"lista":[]}""", act.puente.impresoras())

        act.puente.abrirAjustesBluetooth()
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(act).nextStartedActivity.action)
    }
}

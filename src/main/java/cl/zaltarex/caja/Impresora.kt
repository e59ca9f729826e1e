package cl.zaltarex.caja

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.util.UUID
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * Impresión DIRECTA a la térmica ESC/POS por Bluetooth clásico (SPP) o red (9100).
 * La página manda los bytes ya armados; acá solo se transportan.
 *
 * Bluetooth SPP: se habla con la térmica ya vinculada al teléfono o tablet.
 * Los datos se escriben por bloques chicos con micro-pausa, y se espera a que vacíe antes de cerrar.
 */
object Impresora {
  private val SPP = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
  /**
   * Single thread, so print jobs run one after another, pauses included, and never overlap.
   */
  private val cola = Executors.newSingleThreadExecutor()   // una impresión a la vez

  /**
   * BLUETOOTH_CONNECT exists only from Android 12; earlier versions count as granted.
   */
  fun hayPermiso(ctx: Context): Boolean =
    Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
    ContextCompat.checkSelfPermission(ctx, Manifest.permission.BLUETOOTH_CONNECT) ==
      PackageManager.PERMISSION_GRANTED

  /** Vinculadas para elegir una. Devuelve también el estado del Bluetooth. */
  @SuppressLint("MissingPermission")
  fun vinculadas(ctx: Context): String {
    val o = JSONObject()
    val adaptador = (ctx.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
    o.put("bluetooth", adaptador != null)
    o.put("permiso", hayPermiso(ctx))
    o.put("encendido", adaptador?.isEnabled == true)
    val lista = JSONArray()
    if (adaptador != null && hayPermiso(ctx) && adaptador.isEnabled) {
      try {
        adaptador.bondedDevices.forEach { d ->
          // sugerir como impresora por tipo (imagen) o por nombre
          val clase = d.bluetoothClass?.majorDeviceClass ?: 0
          val nombre = d.name ?: d.address
          // Only a hint for the page, since every bonded device is listed. "58" and "80" match any
          // name containing those digits.
          val parece = clase == BluetoothClass.Device.Major.IMAGING ||
            nombre.contains(Regex("(?i)print|pos|pt-|mtp|xp-|rpp|zj|gp-|tm-|58|80|ticket|impres"))
          lista.put(JSONObject().put("nombre", nombre).put("mac", d.address)
            .put("impresora", parece))
        }
      } catch (e: SecurityException) { o.put("permiso", false) }
    }
    o.put("lista", lista)
    return o.toString()
  }

  /** @param destino "bt:XX:XX:..." | "red:IP:PUERTO" */
  fun enviar(act: MainActivity, destino: String, datos: ByteArray, id: String) {
    // Runs off the caller's thread. avisarPagina gets the same id exactly once, with ok true or an
    // error text.
    cola.execute {
      val res = JSONObject().put("id", id)
      try {
        when {
          destino.startsWith("bt:") ->
            porBluetooth(act, destino.removePrefix("bt:"), datos)
          destino.startsWith("red:") ->
            porRed(destino.removePrefix("red:"), datos)
          else -> throw IllegalArgumentException("Elige la impresora en Más → Impresora.")
        }
        res.put("ok", true)
      } catch (e: SecurityException) {
        res.put("ok", false).put("error", "Falta el permiso de Bluetooth para la impresora.")
      } catch (e: Exception) {
        res.put("ok", false).put("error", e.message ?: "No se pudo imprimir.")
      }
      act.avisarPagina("mickkyImpresion", res.toString())
    }
  }

  private fun escribir(o: OutputStream, datos: ByteArray) {
    var i = 0
    while (i < datos.size) {
      // For example, 1300 bytes go as 512, 512 and 276, with 25 ms pauses only between blocks.
      val n = minOf(512, datos.size - i)   // buffer chico de la térmica
      o.write(datos, i, n)
      o.flush()
      i += n
      if (i < datos.size) Thread.sleep(25)
    }
  }

  @SuppressLint("MissingPermission")
  private fun porBluetooth(ctx: Context, mac: String, datos: ByteArray) {
    if (!hayPermiso(ctx)) throw SecurityException("permiso")
    val adaptador = (ctx.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)
      ?.adapter ?: throw IllegalStateException("Este equipo no tiene Bluetooth.")
    if (!adaptador.isEnabled)
      throw IllegalStateException("Enciende el Bluetooth del teléfono o tablet.")
    // getRemoteDevice accepts addresses only with upper-case hex.
    val dispositivo = adaptador.getRemoteDevice(mac.uppercase())
    // Si el método seguro no conecta, probar los siguientes.
    var sock: BluetoothSocket? = null
    val intentos: List<() -> BluetoothSocket> = listOf(
      { dispositivo.createRfcommSocketToServiceRecord(SPP) },
      { dispositivo.createInsecureRfcommSocketToServiceRecord(SPP) },
      { // canal 1 a la fuerza
        val m = dispositivo.javaClass.getMethod("createRfcommSocket", Int::class.java)
        m.invoke(dispositivo, 1) as BluetoothSocket
      }
    )
    // The first socket that connects is kept. A failure moves on to the next way.
    for (crear in intentos) {
      try { sock = crear(); sock.connect(); break } catch (e: Exception) {
        try { sock?.close() } catch (_: Exception) {}
        sock = null
      }
    }
    val s = sock ?: throw IllegalStateException(
      "No se pudo conectar con la impresora. Revisa que esté encendida, con papel y cerca del equipo.")
    // The wait after writing grows with size: 6000 bytes wait 400 + 200 = 600 ms.
    try {
      escribir(s.outputStream, datos)
      // esperar a que la térmica vacíe su buffer antes de cerrar
      Thread.sleep(400L + datos.size / 30)
    } finally {
      // Close errors are ignored so they don't replace the result of the write.
      try { s.close() } catch (_: Exception) {}
    }
  }

  private fun porRed(dir: String, datos: ByteArray) {
    val partes = dir.split(":")
    val host = partes[0]
    // A missing or non-numeric port falls back to 9100.
    val puerto = partes.getOrNull(1)?.toIntOrNull() ?: 9100
    Socket().use { s ->
      s.connect(InetSocketAddress(host, puerto), 4000)
      s.soTimeout = 8000
      escribir(s.getOutputStream(), datos)
      Thread.sleep(200)
    }
  }
}

package cl.zaltarex.caja

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.webkit.JavascriptInterface
import androidx.core.app.NotificationManagerCompat

// Puente JS ⇄ nativo que usa la página de la caja para consultar la app y pedirle
// acciones nativas: versión, token push, avisos, entrada con Google, impresión y vibración.
class Puente(private val act: MainActivity) {

    // Versión de esta app.
    @JavascriptInterface fun version(): String = BuildConfigInfo.version(act)

    // Token push guardado para este teléfono.
    @JavascriptInterface fun tokenPush(): String = Preferencias.token(act)

    // ¿La app puede mostrar avisos del sistema?
    @JavascriptInterface fun avisosActivos(): Boolean = NotificationManagerCompat.from(act).areNotificationsEnabled()

    // Manda a la pantalla de Ajustes del teléfono a encender los avisos.
    @JavascriptInterface
    fun abrirAjustesAvisos() { act.runOnUiThread { act.abrirAjustesAvisos() } }

    // Entrada con Google nativa. La página le pasa el clientId.
    @JavascriptInterface
    fun entrarGoogle(clientId: String) { act.runOnUiThread { act.entrarGoogle(clientId) } }

    // Reintenta cargar la caja sin cerrar la app.
    @JavascriptInterface
    fun reintentar() { act.reintentar() }

    // ===== ticket / impresión =====

    // Imprime el ticket; `papel` indica el tipo de papel pedido por la página.
    @JavascriptInterface
    fun imprimir(papel: String) = act.imprimir(papel)

    // Impresión directa: los bytes ESC/POS llegan en base64 y se mandan a la impresora
    // indicada en `destino`. Si el base64 no se puede decodificar, se envía vacío.
    @JavascriptInterface
    fun imprimirDirecto(destino: String, base64: String, id: String) {
        // Any decoding error is caught here so no exception crosses back to the page; bad base64
        // becomes an empty byte array, and the call still goes out with no bytes.
        val bytes = try { android.util.Base64.decode(base64, android.util.Base64.DEFAULT) } catch (_: Exception) { ByteArray(0) }
        // Unlike the UI actions, this runs directly on the bridge thread that WebView uses for
        // JavaScript calls, not on the UI thread.
        Impresora.enviar(act, destino, bytes, id)
    }

    // Impresoras vinculadas, como JSON.
    @JavascriptInterface
    fun impresoras(): String = Impresora.vinculadas(act)

    /**
     * Bridge calls arrive off the UI thread, so the activity action is posted to it, as with the
     * other settings and sign-in actions.
     */
    @JavascriptInterface
    fun pedirPermisoImpresora() { act.runOnUiThread { act.pedirPermisoImpresora() } }

    // Abre los ajustes de Bluetooth del teléfono.
    @JavascriptInterface
    fun abrirAjustesBluetooth() { act.runOnUiThread { act.abrirAjustesBluetooth() } }

    // ===== vida diaria de la caja =====

    // Vibra `ms` milisegundos (entre 50 y 3000 en Android 8 o superior).
    @JavascriptInterface
    fun vibrar(ms: Int) { (act.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator)?.also { v ->
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) v.vibrate(VibrationEffect.createOneShot(ms.toLong().coerceIn(50, 3000), VibrationEffect.DEFAULT_AMPLITUDE))
        else @Suppress("DEPRECATION") v.vibrate(ms.toLong()) } }

    // Muestra un aviso de prueba para oír cómo suena un pedido online.
    @JavascriptInterface
    fun probarAviso() {
        // Title and text are fixed here; the page can only trigger this notice, not change its
        // content.
        Avisos.mostrar(act, "🔔 Prueba de aviso", "Así te sonará cuando llegue un pedido online.", null, "prueba")
    }

    // Bandera para la página: esta app siempre ofrece impresión directa.
    @JavascriptInterface
    fun impresoraDirecta(): Boolean = true
}

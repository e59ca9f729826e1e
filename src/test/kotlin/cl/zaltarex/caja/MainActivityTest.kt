/*
 * Checks MainActivity's shell around the WebView: what loads at start or from a notice's url,
 * which links stay inside, the offline page and retry, back navigation, the page's camera access
 * and small bridge calls. Robolectric's WebView shadow records the loads and the registered
 * clients, whose callbacks the tests invoke by hand with pedido requests. Permission dialogs are
 * answered with responder.
 */
package cl.zaltarex.caja

import android.Manifest
import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Vibrator
import android.view.WindowManager
import android.webkit.PermissionRequest
import android.webkit.WebResourceError
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test fun abreLaCajaEnInicio() {
        val ctl = abrir()
        val act = ctl.get()
        assertEquals(MainActivity.INICIO, act.pagina.lastLoadedUrl)
        assertTrue(act.web.settings.javaScriptEnabled && act.web.settings.domStorageEnabled)
        assertTrue(act.web.settings.userAgentString.endsWith(" CajaAlmacen/1.0"))
        assertTrue(act.pagina.getJavascriptInterface("MickkyApp") is Puente)
        assertTrue(act.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        // The literal is a Long because it exceeds Int's range; toInt keeps the same ARGB bits.
        assertEquals(0xFF0F2A1C.toInt(), ((act.web.parent as SwipeRefreshLayout).background as ColorDrawable).color)
        // Un estado guardado se restaura en vez de volver a cargar.
        assertNull(ctl.recreate().get().pagina.lastLoadedUrl)
    }

    @Test fun abreLaSeccionDeUnAvisoSoloSiEsSegura() {
        val seccion = "https://caja.tienda.example/pedidos?id=7"
        assertEquals(seccion, abrir(seccion).get().pagina.lastLoadedUrl)
        // A url on another host falls back to INICIO instead of loading.
        assertEquals(MainActivity.INICIO, abrir("https://otro.example/").get().pagina.lastLoadedUrl)

        val ctl = abrir()
        // newIntent reaches the activity that is already running, which must load the section too.
        ctl.newIntent(Intent(app, MainActivity::class.java).putExtra("url", seccion))
        assertEquals(seccion, ctl.get().pagina.lastLoadedUrl)
        // Each is refused: plain http, the host used as the start of another domain, a name that
        // merely ends in tienda.example, and user info before an otherwise correct host.
        for (mala in listOf("http://www.tienda.example/", "https://tienda.example.otro.example/",
                "https://falsatienda.example/", "https://x@www.tienda.example/")) {
            ctl.newIntent(Intent(app, MainActivity::class.java).putExtra("url", mala))
            // The message names the failing URL; the page stays on seccion rather than going to
            // INICIO.
            assertEquals(mala, seccion, ctl.get().pagina.lastLoadedUrl)
        }
    }

    @Test fun navegaDentroYFuera() {
        val act = abrir().get()
        val cliente = act.pagina.webViewClient
        // false lets the WebView load a same-site link itself.
        assertFalse(cliente.shouldOverrideUrlLoading(act.web, pedido("https://www.tienda.example/caja/ventas")))
        // true means the app took the link; it leaves through ACTION_VIEW to an outside app.
        assertTrue(cliente.shouldOverrideUrlLoading(act.web, pedido("https://pagos.example/x")))
        val fuera = shadowOf(act).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, fuera.action)
        assertEquals("https://pagos.example/x", fuera.dataString)

        val tirar = act.web.parent as SwipeRefreshLayout
        tirar.isRefreshing = true
        cliente.onPageFinished(act.web, MainActivity.INICIO)
        // Finishing a page load ends the pull-to-refresh spinner.
        assertFalse(tirar.isRefreshing)
    }

    @Test fun sinConexionMuestraLaPaginaYReintenta() {
        val act = abrir().get()
        val error = object : WebResourceError() {
            override fun getErrorCode() = android.webkit.WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "sin red"
        }
        // principal false marks a subresource; its failure leaves the page alone.
        act.pagina.webViewClient.onReceivedError(act.web, pedido("https://www.tienda.example/logo.png", false), error)
        assertEquals(MainActivity.INICIO, act.pagina.lastLoadedUrl)
        act.pagina.webViewClient.onReceivedError(act.web, pedido(MainActivity.INICIO), error)
        // A main-frame failure, unlike the one above, swaps in the bundled offline page.
        assertEquals("file:///android_asset/sin-conexion.html", act.pagina.lastLoadedUrl)
        val html = act.assets.open("sin-conexion.html").bufferedReader().readText()
        // The offline page's retry calls back into the bridge, which reloads INICIO.
        assertTrue(html.contains("MickkyApp.reintentar()"))
        act.puente.reintentar()
        assertEquals(MainActivity.INICIO, act.pagina.lastLoadedUrl)
    }

    @Test fun atrasRecorreElHistorialYLuegoCierra() {
        val act = abrir().get()
        act.pagina.setCanGoBack(true)
        act.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, act.pagina.goBackInvocations)
        assertFalse(act.isFinishing)
        act.pagina.setCanGoBack(false)
        act.onBackPressedDispatcher.onBackPressed()
        // Without web history, back finishes the activity.
        assertTrue(act.isFinishing)
    }

    /**
     * Records the answer as text, so grant and deny differ and a grant shows which resources were
     * given.
     */
    private class Pedido(private val recursos: Array<String>) : PermissionRequest() {
        var respuesta: String? = null
        override fun getOrigin() = android.net.Uri.parse("https://www.tienda.example")
        override fun getResources() = recursos
        override fun grant(r: Array<String>) { respuesta = "dado:" + r.joinToString() }
        override fun deny() { respuesta = "negado" }
    }

    @Test fun camaraParaLaPagina() {
        val act = abrir().get()
        val chrome = act.pagina.webChromeClient
        val video = arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE)

        val sinCamara = Pedido(arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE)).also { chrome.onPermissionRequest(it) }
        // Audio alone, without video, is denied at once.
        assertEquals("negado", sinCamara.respuesta)

        val negado = Pedido(video).also { chrome.onPermissionRequest(it) }
        // A video request first asks for CAMERA; the grant below then covers audio as well.
        assertEquals(Manifest.permission.CAMERA, shadowOf(act).lastRequestedPermission.requestedPermissions[0])
        responder(act, false)
        assertEquals("negado", negado.respuesta)

        val aceptado = Pedido(video).also { chrome.onPermissionRequest(it) }
        responder(act, true)
        assertEquals("dado:" + video.joinToString(), aceptado.respuesta)

        // Already granted: no dialog appears, so the grant must come straight from
        // onPermissionRequest.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val yaDado = Pedido(video).also { chrome.onPermissionRequest(it) }
        assertEquals("dado:" + video.joinToString(), yaDado.respuesta)
    }

    @Test fun vibraVersionYBandera() {
        val p = abrir().get().puente
        val vibrador = shadowOf(app.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator)
        p.vibrar(10)
        // Durations are clamped: 10 ms becomes 50 and 60000 becomes 3000.
        assertEquals(50, vibrador.milliseconds)
        p.vibrar(60000)
        assertEquals(3000, vibrador.milliseconds)
        assertEquals("1.0", p.version())
        assertTrue(p.impresoraDirecta())
    }
}

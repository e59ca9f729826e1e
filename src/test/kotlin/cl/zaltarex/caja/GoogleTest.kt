package cl.zaltarex.caja

import android.util.Base64
import cl.zaltarex.caja.stubs.Anfitrion
import cl.zaltarex.caja.stubs.ProveedorGoogle
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class GoogleTest {
    private val clientId = "123-caja.apps.googleusercontent.com"

    @Before fun conGoogle() = Anfitrion.conGoogle(app)
    @After fun sinCuenta() { ProveedorGoogle.cuenta = null; ProveedorGoogle.cancelar = false }

    /** What the page gets: the function called and its value. */
    private fun entrar(): Pair<String, String> {
        val act = abrir().get()
        act.puente.entrarGoogle(clientId)
        ShadowLooper.idleMainLooper()
        val js = act.pagina.lastEvaluatedJavascript
        val funcion = js.substringAfter("window.").substringBefore(" ")
        return funcion to JSONArray("[" + js.substringAfter("$funcion(").removeSuffix(")") + "]").getString(0)
    }

    @Test fun entraConGoogle() {
        ProveedorGoogle.cuenta = "cajera@tienda.example"
        val (funcion, token) = entrar()
        assertEquals("mickkyGoogle", funcion)
        val datos = JSONObject(String(Base64.decode(token.split(".")[1], Base64.URL_SAFE)))
        assertEquals(clientId, datos.getString("aud"))
        assertEquals("cajera@tienda.example", datos.getString("sub"))
    }

    @Test fun cancelarYFallar() {
        ProveedorGoogle.cuenta = "cajera@tienda.example"
        ProveedorGoogle.cancelar = true
        assertEquals("mickkyGoogleError" to "", entrar())
        ProveedorGoogle.cuenta = null
        ProveedorGoogle.cancelar = false
        assertEquals("mickkyGoogleError" to "No se pudo entrar con Google. Intenta de nuevo.", entrar())
    }
}

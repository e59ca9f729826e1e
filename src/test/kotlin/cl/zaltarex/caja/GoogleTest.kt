/*
 * Checks Google sign-in from the page: entrarGoogle goes through Credential Manager to
 * ProveedorGoogle, and enviado reads the answer the page got. The provider's flags are static, so
 * @After resets them.
 */
package cl.zaltarex.caja

import android.util.Base64
import cl.zaltarex.caja.stubs.Anfitrion
import cl.zaltarex.caja.stubs.ProveedorGoogle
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

    private fun entrar() = abrir().get().also {
        it.puente.entrarGoogle(clientId)
        // The answer arrives asynchronously; idling lets it reach the page before enviado reads.
        ShadowLooper.idleMainLooper()
    }

    @Test fun entraConGoogle() {
        ProveedorGoogle.cuenta = "cajera@tienda.example"
        val token = entrar().enviado("mickkyGoogle")!!
        // The middle part of the token is URL-safe Base64 JSON; aud and sub show that the clientId
        // and the account went through unchanged.
        val datos = JSONObject(String(Base64.decode(token.split(".")[1], Base64.URL_SAFE)))
        assertEquals(clientId, datos.getString("aud"))
        assertEquals("cajera@tienda.example", datos.getString("sub"))
    }

    @Test fun cancelarYFallar() {
        ProveedorGoogle.cuenta = "cajera@tienda.example"
        ProveedorGoogle.cancelar = true
        // A user cancel gives the page an empty error, while a missing account gives the message
        // below.
        assertEquals("", entrar().enviado("mickkyGoogleError"))
        ProveedorGoogle.cuenta = null
        ProveedorGoogle.cancelar = false
        assertEquals("No se pudo entrar con Google. Intenta de nuevo.", entrar().enviado("mickkyGoogleError"))
    }
}

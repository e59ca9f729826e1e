/*
 * Drives push notices under Robolectric: Bundle-built messages go straight into a Mensajes
 * service, and what it posts is read back through the shadow NotificationManager. The page side is
 * reached by calling Puente methods directly. Firebase keeps its apps process-wide, so the token
 * test sets it up only after its no-Firebase half, and the @After clears it for the tests that
 * follow.
 */
package cl.zaltarex.caja

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import android.provider.Settings
import cl.zaltarex.caja.stubs.Anfitrion
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class AvisosTest {
    private val nm get() = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    /**
     * Each read builds and creates a new Mensajes service, so nothing kept in one instance carries
     * from one message to the next.
     */
    private val mensajes get() = Robolectric.buildService(Mensajes::class.java).create().get()
    private fun mensaje(vararg datos: Pair<String, String>) =
        RemoteMessage(Bundle().apply { datos.forEach { (k, v) -> putString(k, v) } })
    private val Notification.titulo get() = extras.getString(Notification.EXTRA_TITLE)
    private val Notification.texto get() = extras.getString(Notification.EXTRA_TEXT)

    @After fun sinFirebase() = FirebaseApp.clearInstancesForTest()

    @Test fun unMensajePushMuestraElAviso() {
        val url = "https://www.tienda.example/caja/pedidos/9"
        // titulo and cuerpo become title and text, url rides in the tap intent, and etiqueta is
        // the tag that the replacement below depends on.
        mensajes.onMessageReceived(mensaje("titulo" to "Pedido online", "cuerpo" to "Mesa 3", "url" to url, "etiqueta" to "p9"))
        val canal = nm.getNotificationChannel(Avisos.CANAL)
        assertEquals(NotificationManager.IMPORTANCE_HIGH, canal.importance)
        assertEquals("android.resource://cl.zaltarex.caja/${R.raw.timbre}", canal.sound.toString())
        assertTrue(canal.shouldVibrate())
        // Reading one byte proves the sound file ships in the resources, not just that the channel
        // names it.
        assertTrue(app.resources.openRawResource(R.raw.timbre).use { it.read() } >= 0)
        val n = shadowOf(nm).allNotifications.single()
        assertEquals(Avisos.CANAL, n.channelId)
        assertEquals(R.drawable.ic_aviso, n.smallIcon.resId)
        assertEquals("Pedido online", n.titulo)
        assertEquals("Mesa 3", n.texto)
        // savedIntent is the Intent inside the PendingIntent: a tap opens MainActivity with url as
        // an extra, the same extra that abrir uses.
        val abre = shadowOf(n.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, abre.component!!.className)
        assertEquals(url, abre.getStringExtra("url"))

        // La misma etiqueta reemplaza el aviso anterior.
        mensajes.onMessageReceived(mensaje("titulo" to "Pedido listo", "etiqueta" to "p9"))
        // single() would throw had the second post been added beside the first.
        assertEquals("Pedido listo", shadowOf(nm).allNotifications.single().titulo)
    }

    @Test fun sinDatosUsaLaNotificacionYLuegoLoFijo() {
        // With gcm.n.e set to 1, Firebase reads the message as having a notification part, whose
        // title and body are used when titulo and cuerpo are absent.
        mensajes.onMessageReceived(mensaje("gcm.n.e" to "1", "gcm.n.title" to "Hola", "gcm.n.body" to "Del aviso", "etiqueta" to "a"))
        mensajes.onMessageReceived(mensaje("etiqueta" to "b"))
        // Tags a and b differ, so both notices stay; a title-to-text map makes the check
        // independent of posting order.
        val avisos = shadowOf(nm).allNotifications.associate { it.titulo to it.texto }
        assertEquals(mapOf("Hola" to "Del aviso", "Caja Almacén" to ""), avisos)
    }

    @Test fun avisosDesdeLaPagina() {
        val act = abrir(avisos = false).get()
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(act).lastRequestedPermission.requestedPermissions[0])
        act.puente.probarAviso()
        assertEquals("🔔 Prueba de aviso", shadowOf(nm).allNotifications.single().titulo)
        assertTrue(act.puente.avisosActivos())
        // The permission was never answered, yet avisosActivos was true above: it follows the
        // manager's enabled flag, which this switches off.
        shadowOf(nm).setNotificationsEnabled(false)
        assertFalse(act.puente.avisosActivos())
        act.puente.abrirAjustesAvisos()
        val ajustes = shadowOf(act).nextStartedActivity
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, ajustes.action)
        assertEquals("cl.zaltarex.caja", ajustes.getStringExtra(Settings.EXTRA_APP_PACKAGE))
    }

    @Test fun tokenPush() {
        val sinFirebase = abrir().get()
        assertEquals("", sinFirebase.puente.tokenPush())
        assertNull(sinFirebase.pagina.lastEvaluatedJavascript)
        // The bridge then reports this token, so the service and the already-open activity share
        // the place where it is kept.
        mensajes.onNewToken("renovado")
        assertEquals("renovado", sinFirebase.puente.tokenPush())

        Anfitrion.conFirebase(app)
        val act = abrir().get()
        ShadowLooper.idleMainLooper()
        val token = FirebaseMessaging.getInstance().token.result!!
        // The token comes from FuentePush, which makes its own, so it replaces the one stored by
        // onNewToken.
        assertTrue(token.isNotEmpty() && token != "renovado")
        assertEquals(token, act.puente.tokenPush())
        assertEquals("window.mickkyPush && window.mickkyPush(\"$token\")", act.pagina.lastEvaluatedJavascript)
    }
}

// The host's part, done by the tests and the start, never by the app: a Firebase app set up (as a
// google-services config would) with FuentePush as its token source, and Credential Manager falling
// back to ProveedorGoogle, since Robolectric's framework service never answers.
package cl.zaltarex.caja.stubs

import android.content.Context
import android.content.pm.ServiceInfo
import android.os.Bundle
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.components.ComponentDiscoveryService
import com.google.firebase.components.ComponentRegistrar
import com.google.firebase.installations.FirebaseInstallationsRegistrar
import com.google.firebase.messaging.FirebaseMessagingRegistrar
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager

object Anfitrion {
    private fun servicio(ctx: Context, nombre: String, datos: Map<String, String>) =
        shadowOf(ctx.packageManager).addOrUpdateService(ServiceInfo().apply {
            packageName = ctx.packageName
            name = nombre
            metaData = Bundle().apply { datos.forEach { (k, v) -> putString(k, v) } }
        })

    fun conFirebase(ctx: Context) {
        servicio(ctx, ComponentDiscoveryService::class.java.name,
            listOf(FirebaseMessagingRegistrar::class.java, FirebaseInstallationsRegistrar::class.java, FuentePushRegistrar::class.java)
                .associate { "com.google.firebase.components:${it.name}" to ComponentRegistrar::class.java.name })
        // Fixed options, whereas a google-services config gives the project's own IDs and API key.
        FirebaseApp.initializeApp(ctx, FirebaseOptions.Builder()
            .setApplicationId("1:100:android:caja").setApiKey("sin-clave").setProjectId("caja-almacen")
            .setGcmSenderId("100").build())
    }

    fun conGoogle(ctx: Context) {
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
        servicio(ctx, ProveedorGoogle::class.java.name,
            mapOf("androidx.credentials.CREDENTIAL_PROVIDER_KEY" to ProveedorGoogle::class.java.name))
    }
}

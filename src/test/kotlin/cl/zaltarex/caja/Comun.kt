/*
 * Gives the tests one way into MainActivity: a start through the whole lifecycle, shortcuts to the
 * WebView's shadow and its MickkyApp bridge, and helpers that read what the app sent the page,
 * answer permission dialogs and build WebView requests. All of it works over Robolectric shadows.
 */
package cl.zaltarex.caja

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.webkit.WebResourceRequest
import org.json.JSONArray
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowWebView

/**
 * A getter, so each use gets the running test's application, not one captured earlier.
 */
val app get() = RuntimeEnvironment.getApplication()

/** Starts MainActivity; with avisos, POST_NOTIFICATIONS is granted already, so the start asks nothing. */
fun abrir(url: String? = null, avisos: Boolean = true): ActivityController<MainActivity> {
    if (avisos) shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    val i = Intent(app, MainActivity::class.java).apply { if (url != null) putExtra("url", url) }
    // setup runs create through resume; idling then finishes main-thread work posted while
    // starting, before the test looks.
    return Robolectric.buildActivity(MainActivity::class.java, i).setup().also { ShadowLooper.idleMainLooper() }
}

val MainActivity.pagina: ShadowWebView get() = shadowOf(web)
val MainActivity.puente get() = pagina.getJavascriptInterface("MickkyApp") as Puente

/** The value that the page's last call from the app handed to window.<funcion>; null for another call. */
fun MainActivity.enviado(funcion: String): String? {
    // The trailing " &&" keeps mickkyGoogle from matching mickkyGoogleError. Only the last script
    // counts, so any later evaluation hides this call.
    val js = pagina.lastEvaluatedJavascript?.takeIf { it.startsWith("window.$funcion &&") } ?: return null
    // For window.f && window.f("ok"), the text after f( without the closing paren is "ok", and
    // parsing it inside [ ] as JSON gives ok, undoing any escapes.
    return JSONArray("[" + js.substringAfter("$funcion(").removeSuffix(")") + "]").getString(0)
}

/** The user answers the last permission request that the activity made. */
fun responder(act: Activity, si: Boolean) {
    val p = shadowOf(act).lastRequestedPermission.requestedPermissions
    // Granting on the app too keeps later permission checks in line with the reported answer.
    if (si) shadowOf(app).grantPermissions(*p)
    val r = IntArray(p.size) { if (si) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }
    shadowOf(act).receiveResult(act.packageManager.buildRequestPermissionsIntent(p), Activity.RESULT_OK, Intent()
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, p).putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, r))
    ShadowLooper.idleMainLooper()
}

fun pedido(url: String, principal: Boolean = true) = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = principal
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}

package cl.zaltarex.caja

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.print.PrintAttributes
import android.print.PrintManager
import android.provider.Settings
import android.view.WindowManager
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.lifecycle.lifecycleScope
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging

import kotlinx.coroutines.launch

import org.json.JSONObject

// Caja Almacén: envoltorio web. Carga la Caja dentro de un WebView y le pasa desde aquí lo que
// el WebView no trae solo: avisos push, impresión, pantalla siempre encendida, cámara y
// entrada con Google.
class MainActivity : AppCompatActivity() {

    lateinit var web: WebView
    private lateinit var tirar: SwipeRefreshLayout
    private var permisoCamara: PermissionRequest? = null

    /**
     * Runs when the system camera dialog closes. The page's pending request gets all the resources
     * it asked for, or a denial.
     */
    private val pedirCamara = registerForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        permisoCamara?.let { if (ok) it.grant(it.resources) else it.deny() }
        // Cleared so that a later answer never reaches a request that was already settled.
        permisoCamara = null
    }

    // Permiso para avisos (Android 13+). Si lo niegan, seguimos igual.
    private val pedirAvisos = registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    // Permiso para la impresora térmica de ticket (Bluetooth). La respuesta se la pasamos a la página.
    private val pedirBluetooth = registerForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        avisarPagina("mickkyPermisoImpresora", if (ok) "si" else "no")
    }

    override fun onCreate(estado: Bundle?) {
        super.onCreate(estado)
        Avisos.crearCanal(this)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        web = WebView(this)

        tirar = SwipeRefreshLayout(this).apply {
            addView(web)
            setOnRefreshListener { web.reload() }
            // Returning true means the WebView can still scroll up, so the pull gesture only
            // starts at the very top.
            setOnChildScrollUpCallback { _, _ -> web.scrollY > 0 } // tirar solo arriba del todo
        }

        setContentView(tirar)
        tirar.setBackgroundColor(0xFF0F2A1C.toInt())

        // Márgenes: la app queda bajo la barra de estado y por sobre los botones de abajo
        // (y el teclado), para que nada quede tapado.
        ViewCompat.setOnApplyWindowInsetsListener(tirar) { v, ins ->
            val m = ins.getInsets(
                WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout() or WindowInsetsCompat.Type.ime()
            )
            // The padding goes on the parent and includes the keyboard, so the WebView shrinks to
            // fit above it.
            v.setPadding(m.left, m.top, m.right, m.bottom)
            // Consumed here so the WebView does not apply the same insets a second time.
            WindowInsetsCompat.CONSUMED
        }
        // Íconos claros en las barras del sistema, sobre el fondo oscuro de la app
        WindowInsetsControllerCompat(window, tirar).apply {
            isAppearanceLightStatusBars = false
            isAppearanceLightNavigationBars = false
        }

        web.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            mediaPlaybackRequiresUserGesture = false
            // Marcamos el WebView para que la Caja sepa que corre dentro de la app de Android
            userAgentString = "$userAgentString CajaAlmacen/${BuildConfigInfo.version(this@MainActivity)}"
        }
        // La Caja habla con la app y la app le habla a la Caja a través de este puente
        web.addJavascriptInterface(Puente(this), "MickkyApp")

        web.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val uri = request.url
                // Lo del almacén se queda en la app; lo ajeno se abre fuera
                if (uri.scheme == "https" && uri.host in PROPIOS) return false
                // If no app can open the link, the error is swallowed. Returning true still keeps
                // the WebView from loading it.
                try { startActivity(Intent(Intent.ACTION_VIEW, uri)) } catch (_: Exception) {}
                return true
            }
            // Stops the pull-to-refresh spinner after every finished page load.
            override fun onPageFinished(view: WebView, url: String?) { tirar.isRefreshing = false }
            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                // Only a failed main page swaps in the offline page. A failed image or script
                // leaves the page as it is.
                if (request.isForMainFrame) view.loadUrl("file:///android_asset/sin-conexion.html")
            }
        }

        // Cámara del teléfono: pedimos permiso al sistema y recién ahí le damos paso a la página.
        web.webChromeClient = object : WebChromeClient() {
            override fun onPermissionRequest(request: PermissionRequest) {
                runOnUiThread {
                    // Anything that does not include the camera is denied. Once the camera is
                    // included, every resource the page requested is granted.
                    if (!request.resources.contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE)) {
                        request.deny(); return@runOnUiThread
                    }
                    if (ContextCompat.checkSelfPermission(this@MainActivity, Manifest.permission.CAMERA)
                        == PackageManager.PERMISSION_GRANTED
                    ) {
                        request.grant(request.resources)
                    } else {
                        // Only one pending request is kept. A new request replaces the earlier
                        // one, which then never gets an answer.
                        permisoCamara = request
                        pedirCamara.launch(Manifest.permission.CAMERA)
                    }
                }
            }
        }

        // "Atrás" recorre el historial de la Caja; sin más, cierra la app
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() { if (web.canGoBack()) web.goBack() else finish() }
        })

        // Avisos del almacén (push)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) pedirAvisos.launch(Manifest.permission.POST_NOTIFICATIONS)
        prepararAvisos()

        // A restored state brings back the page history. Otherwise the first page load runs after
        // onCreate has returned.
        if (estado != null) web.restoreState(estado)
        else web.post {
            // Abrir en una parte puntual de la Caja si se pidió
            val parte = urlSegura(intent?.getStringExtra("url"))
            web.loadUrl(parte ?: INICIO)
        }
    }

    // Un aviso abre la app ya en la sección justa
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // An address that fails urlSegura is ignored, and the current page stays.
        urlSegura(intent.getStringExtra("url"))?.let { web.loadUrl(it) }
    }

    override fun onSaveInstanceState(estado: Bundle) { super.onSaveInstanceState(estado); web.saveState(estado) }

    // Trae el token de avisos de este teléfono y lo guarda. También se lo pasamos a la página.
    private fun prepararAvisos() {
        // With no Firebase app set up, FirebaseMessaging.getInstance would throw.
        if (FirebaseApp.getApps(this).isEmpty()) return // sin proyecto Firebase -> Caja sin avisos
        // The token arrives asynchronously. If the page has no mickkyPush yet, the call does
        // nothing, but the token is still saved.
        FirebaseMessaging.getInstance().token.addOnSuccessListener { t ->
            Preferencias.guardarToken(this, t)
            avisarPagina("mickkyPush", t)
        }
    }

    // Manda un texto a la Caja llamando a window.<funcion>, si la página la tiene
    fun avisarPagina(funcion: String, valor: String) {
        runOnUiThread {
            // The "window.f &&" guard turns a missing function into a no-op. quote makes the value
            // a JS string literal, so a"b becomes "a\"b".
            web.evaluateJavascript("window.$funcion && window.$funcion(${JSONObject.quote(valor)})", null)
        }
    }

    // Tocan "Reintentar" en la página sin conexión
    fun reintentar() { runOnUiThread { web.loadUrl(INICIO) } }

    // Imprime el ticket con la impresión del sistema. "papel" trae el ancho del papel:
    // "58" para 58 mm; cualquier otro valor, 80 mm.
    fun imprimir(papel: String) {
        runOnUiThread {
            try {
                val pm = getSystemService(PRINT_SERVICE) as PrintManager
                // MediaSize is in thousandths of an inch. 58 mm is 2.283 in, giving 2283; 80 mm
                // gives 3150; 11000 is an 11 in strip.
                val tamano = if (papel == "58")
                    PrintAttributes.MediaSize("ticket58", "Ticket 58 mm", 2283, 11000)
                else
                    PrintAttributes.MediaSize("ticket80", "Ticket 80 mm", 3150, 11000)
                val attrs = PrintAttributes.Builder()
                    .setMediaSize(tamano)
                    .setMinMargins(PrintAttributes.Margins.NO_MARGINS) // sin márgenes que coman la tira
                    .build()
                // Prints what the WebView is showing at this moment.
                pm.print("Ticket Caja Almacén", web.createPrintDocumentAdapter("ticket"), attrs)
            } catch (_: Exception) { /* si no se puede imprimir, no hacemos nada */ }
        }
    }

    // La Caja quiere saber si podemos usar la impresora térmica de ticket del celular.
    // Pedimos el permiso de conexión Bluetooth; la respuesta la agarra el lanzador de arriba
    // y de ahí vuelve a la página. Si no hace falta pedirlo o ya estaba dado, respondemos que sí.
    fun pedirPermisoImpresora() {
        // BLUETOOTH_CONNECT is a runtime permission only from API 31 on. Below that the answer is
        // "si" right away.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !Impresora.hayPermiso(this)) {
            pedirBluetooth.launch(Manifest.permission.BLUETOOTH_CONNECT)
        } else {
            avisarPagina("mickkyPermisoImpresora", "si")
        }
    }

    // Abre los ajustes de Bluetooth para que el usuario empareje la impresora.
    fun abrirAjustesBluetooth() {
        try { startActivity(Intent(Settings.ACTION_BLUETOOTH_SETTINGS)) } catch (_: Exception) {}
    }

    // "Entrar con Google": la Caja levanta la ventanita de Google en Android y nos avisa al
    // terminar. Google nos entrega un idToken y se lo pasamos a la Caja. Si falla, mandamos
    // "" si lo cancelaron, o un aviso corto.
    fun entrarGoogle(clientId: String) {
        lifecycleScope.launch {
            try {
                val opcion = GetSignInWithGoogleOption.Builder(clientId).build()
                val pedido = GetCredentialRequest.Builder().addCredentialOption(opcion).build()
                val cm = CredentialManager.create(this@MainActivity)
                val res = cm.getCredential(this@MainActivity, pedido)
                val cred = res.credential
                // Only a Google ID token credential is accepted. Any other credential type gets
                // the error text.
                if (cred is CustomCredential &&
                    cred.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
                ) {
                    val g = GoogleIdTokenCredential.createFrom(cred.data)
                    avisarPagina("mickkyGoogle", g.idToken)
                } else {
                    avisarPagina("mickkyGoogleError", "No se pudo leer tu cuenta de Google.")
                }
            } catch (e: Exception) {
                // Cancellation is recognised by an exception class name containing "Cancel". The
                // page then gets "" so it can stay silent.
                val cancel = e.javaClass.simpleName.contains("Cancel")
                avisarPagina("mickkyGoogleError", if (cancel) "" else "No se pudo entrar con Google. Intenta de nuevo.")
            }
        }
    }

    // Abre los ajustes del sistema justo en los avisos de esta app, para encenderlos a mano.
    // Si no se puede, abre los detalles de la app.
    fun abrirAjustesAvisos() {
        val i = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
        // If no screen handles the notification settings, the app details screen opens instead.
        try { startActivity(i) } catch (_: Exception) {
            startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName")))
        }
    }

    companion object {
        /**
         * Used for the first load, for Reintentar, and whenever a requested address is rejected.
         */
        const val INICIO = "https://www.tienda.example/superapp/caja/?app=android&rubro=almacen"
        private val PROPIOS = setOf("www.tienda.example", "tienda.example") // lo que SÍ es el almacén
        // Direcciones viejas: se reescriben a la dirección actual.
        private val ANTIGUOS = setOf(
                "www.tienda.example", "tienda.example",
                "www.tienda.example", "tienda.example")

        // Un aviso puede traer una dirección para abrir la Caja en una parte puntual. Solo la
        // aceptamos si es https y apunta al propio almacén (o a una dirección vieja, que se
        // reescribe). Si no es segura, devolvemos null y se abre el inicio de siempre.
        private fun urlSegura(u: String?): String? {
            if (u.isNullOrBlank()) return null
            val uri = try { Uri.parse(u) } catch (_: Exception) { return null }
            val host = uri.host?.lowercase() ?: return null
            // Any user part before "@" is rejected, even when the host itself would pass.
            if (uri.scheme != "https" || uri.userInfo != null) return null
            // The leading dot lets subdomains through but not look-alike hosts. The original
            // string is returned unchanged, without lowercasing.
            if (PROPIOS.any { host == it || host.endsWith(".$it") }) return u
            if (host in ANTIGUOS) return uri.buildUpon().authority("www.tienda.example").build().toString()
            return null
        }
    }
}

package cl.zaltarex.caja

import android.content.Context

// Guardamos aquí el token de avisos de este teléfono.
object Preferencias {
    private const val ARCHIVO = "mickky"

    fun guardarToken(ctx: Context, t: String) {
        // apply writes asynchronously, and each new token overwrites the previous one.
        ctx.getSharedPreferences(ARCHIVO, Context.MODE_PRIVATE).edit().putString("fcm", t).apply()
    }

    /**
     * Returns an empty string when no token has been stored yet.
     */
    fun token(ctx: Context): String =
        ctx.getSharedPreferences(ARCHIVO, Context.MODE_PRIVATE).getString("fcm", "") ?: ""
}

/*
 * Posts high-priority alerts that open MainActivity, optionally with a "url" extra. mostrar first
 * ensures the channel exists through crearCanal, then builds the PendingIntent and the
 * notification. Both are keyed by the hash of etiqueta, or of titulo when etiqueta is null. Sound
 * and vibration are set on the channel and on the builder.
 */
package cl.zaltarex.caja

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

/**
 * Avisos importantes: notificaciones de ALTA prioridad con sonido y vibración.
 */
object Avisos {
  const val CANAL = "avisos_caja"

  /**
   * Runs before every alert; re-creating an existing channel id does not change its sound or
   * vibration.
   */
  fun crearCanal(ctx: Context) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    val sonido: Uri = Uri.parse("android.resource://${ctx.packageName}/${R.raw.timbre}")
    val canal = NotificationChannel(
      CANAL, ctx.getString(R.string.canal_avisos), NotificationManager.IMPORTANCE_HIGH
    ).apply {
      description = ctx.getString(R.string.canal_avisos_desc)
      setSound(sonido, AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
      // Durations in milliseconds alternate pause and buzz: 0 wait, 400 buzz, 200 pause, 400 buzz,
      // 200 pause, 600 buzz.
      enableVibration(true)
      // patrón vibratorio
      vibrationPattern = longArrayOf(0, 400, 200, 400, 200, 600)
      lockscreenVisibility = android.app.Notification.VISIBILITY_PUBLIC
      enableLights(true)
    }
    (ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
      .createNotificationChannel(canal)
  }

  fun mostrar(ctx: Context, titulo: String, cuerpo: String, url: String?, etiqueta: String?) {
    crearCanal(ctx)
    val intent = Intent(ctx, MainActivity::class.java).apply {
      // SINGLE_TOP hands the intent to a MainActivity already on top instead of stacking a new
      // one.
      flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
      if (!url.isNullOrBlank()) putExtra("url", url)
    }
    // Equal keys share one PendingIntent, and FLAG_UPDATE_CURRENT overwrites its extras. For
    // example, etiqueta null with titulo "Pedido" uses "Pedido".hashCode().
    val pending = PendingIntent.getActivity(
      ctx, (etiqueta ?: titulo).hashCode(), intent,
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )
    val sonido: Uri = Uri.parse("android.resource://${ctx.packageName}/${R.raw.timbre}")
    val n = NotificationCompat.Builder(ctx, CANAL)
      .setSmallIcon(R.drawable.ic_aviso)
      .setColor(0xFF1F8A4C.toInt())
      .setContentTitle(titulo)
      .setContentText(cuerpo)
      .setStyle(NotificationCompat.BigTextStyle().bigText(cuerpo))
      .setPriority(NotificationCompat.PRIORITY_MAX)   // heads-up: aparece emergente
      .setCategory(NotificationCompat.CATEGORY_CALL)  // trata al aviso con la urgencia de una llamada/alerta
      .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
      .setSound(sonido)
      .setVibrate(longArrayOf(0, 400, 200, 400, 200, 600))
      .setAutoCancel(true)
      .setContentIntent(pending)
      .build()
    try {
      // Same id as the request code, so a later alert with an equal key replaces the one shown.
      NotificationManagerCompat.from(ctx).notify((etiqueta ?: titulo).hashCode(), n)
    } catch (e: SecurityException) {
      // sin permiso POST_NOTIFICATIONS (Android 13+)
    }
  }
}

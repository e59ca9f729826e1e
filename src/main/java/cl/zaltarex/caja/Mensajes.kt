package cl.zaltarex.caja

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

// Recibe los avisos push y los muestra; guarda el token cuando Firebase lo renueva.
class Mensajes : FirebaseMessagingService() {

    override fun onMessageReceived(m: RemoteMessage) {
        // Título y cuerpo salen de "data"; si no vienen, de la notificación.
        val d = m.data
        // Values from "data" win over the notification's own fields. The last fallbacks are a
        // fixed title and an empty body.
        val titulo = d["titulo"] ?: m.notification?.title ?: "Caja Almacén"
        val cuerpo = d["cuerpo"] ?: m.notification?.body ?: ""
        // url and etiqueta may be null when the message's data lacks them.
        Avisos.mostrar(this, titulo, cuerpo, d["url"], d["etiqueta"])
    }

    // Firebase nos renueva el token de avisos de vez en cuando -> lo guardamos
    override fun onNewToken(token: String) { Preferencias.guardarToken(this, token) }
}

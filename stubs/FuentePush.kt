// Stand-in: the push service's token source (what Google's servers hand a phone). The real
// firebase-messaging asks it for the token through its FirebaseInstanceIdInternal component.
// Each instance makes up its own token.
package cl.zaltarex.caja.stubs

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.components.Component
import com.google.firebase.components.ComponentRegistrar
import com.google.firebase.iid.internal.FirebaseInstanceIdInternal
import java.util.UUID

class FuentePush : FirebaseInstanceIdInternal {
    private val id = UUID.randomUUID().toString()
    private var token = nuevoToken()

    private fun nuevoToken() = "$id:" + UUID.randomUUID().toString().replace("-", "")

    override fun getId(): String = id
    override fun getToken(): String = token
    override fun getTokenTask(): Task<String> = Tasks.forResult(token)
    override fun deleteToken(senderId: String, scope: String) { token = nuevoToken() }
    /**
     * Drops the listener, unlike Firebase's own instance ID, which calls its listeners when the
     * token changes.
     */
    override fun addNewTokenListener(oyente: FirebaseInstanceIdInternal.NewTokenListener) {}
}

/** Firebase finds the token source through this registrar, named in ComponentDiscoveryService. */
class FuentePushRegistrar : ComponentRegistrar {
    override fun getComponents(): List<Component<*>> =
        listOf(Component.of(FuentePush(), FirebaseInstanceIdInternal::class.java))
}

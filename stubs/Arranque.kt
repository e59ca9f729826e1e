// The app's start on this machine: MainActivity under Robolectric, the host, with the host's part
// (Anfitrion) done first. Run by the README's start command; not part of the test run.
package cl.zaltarex.caja.stubs

import org.robolectric.RuntimeEnvironment
import cl.zaltarex.caja.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class Arranque {
    @Test fun abrir() {
        Anfitrion.conFirebase(RuntimeEnvironment.getApplication())
        Anfitrion.conGoogle(RuntimeEnvironment.getApplication())
        val act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper()
        println("${act.title} abierta en ${shadowOf(act.web).lastLoadedUrl}")
    }
}

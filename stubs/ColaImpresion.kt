// Stand-in: Android's print spooler, as a Robolectric shadow of PrintManager. It keeps each job it
// is handed (name, document adapter, attributes) where a printer would take it. The adapter may be
// null: Robolectric's WebView has no renderer to make one.
package cl.zaltarex.caja.stubs

import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintJob
import android.print.PrintManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(PrintManager::class)
class ColaImpresion {
    class Trabajo(val nombre: String, val adaptador: PrintDocumentAdapter?, val atributos: PrintAttributes?)

    companion object { val trabajos = mutableListOf<Trabajo>() }

    @Implementation
    protected fun print(nombre: String, adaptador: PrintDocumentAdapter?, atributos: PrintAttributes?): PrintJob? {
        trabajos += Trabajo(nombre, adaptador, atributos)
        // Returns null, unlike Android's PrintManager, which shows its print dialog and returns a
        // PrintJob.
        return null
    }
}

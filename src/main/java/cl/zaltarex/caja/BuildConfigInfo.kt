/*
 * Reads the installed version name, falling back to "1" on null or failure.
 */
package cl.zaltarex.caja

import android.content.Context

object BuildConfigInfo {
  fun version(ctx: Context): String = try {
    ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: "1"
  } catch (e: Exception) { "1" }
}

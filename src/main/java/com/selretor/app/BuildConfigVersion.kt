/*
 * Looks up the installed package's version name, giving "?" if it is null or the lookup throws.
 */
package com.selretor.app

import android.content.Context

// Reads versionName at runtime.
object BuildConfigVersion {
    fun name(ctx: Context): String = try {
        ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: "?"
    } catch (e: Exception) { "?" }
}

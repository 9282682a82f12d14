package com.selretor.app

import android.content.Context

/**
 * Starts the licence server stand-in (stubs/LicenseServer.java) once per test JVM and points the
 * app's `apiBase` preference at it, as the README's start command does.
 */
object LicenseStub {
    private val base: String
        get() = System.getProperty("licenseStub.base") ?: synchronized(System.getProperties()) {
            System.getProperty("licenseStub.base") ?: run {
                val java = System.getProperty("java.home") + "/bin/java"
                val server = ProcessBuilder(java, "stubs/LicenseServer.java", "0").redirectErrorStream(true).start()
                Runtime.getRuntime().addShutdownHook(Thread { server.destroy() })
                val line = server.inputStream.bufferedReader().readLine() ?: error("licence stand-in did not start")
                ("http://127.0.0.1:" + line.removePrefix("listening on ")).also { System.setProperty("licenseStub.base", it) }
            }
        }

    fun use(ctx: Context, address: String = base) {
        ctx.getSharedPreferences("selretor", Context.MODE_PRIVATE).edit().putString("apiBase", address).commit()
    }
}

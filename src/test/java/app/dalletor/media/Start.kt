/*
 * Drives the update channel the way the Dart app would and prints each reply. dart() routes a call
 * through the stub messenger, and runningApp rewrites the installed package's version and signers.
 * Start reads system properties: apk is required, while installed and installer are optional.
 */
package app.dalletor.media

import android.content.pm.PackageManager
import android.content.pm.PackageManager.GET_SIGNING_CERTIFICATES
import android.content.pm.Signature
import android.content.pm.SigningInfo
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The Dart side: sends `method` on the update channel and gives the reply. */
fun MainActivity.dart(method: String, path: String? = null): Any? {
    // The stub messenger calls the handler synchronously, so reply is set before the return; a
    // handler that answers later leaves it null.
    var reply: Any? = null
    flutterEngine!!.dartExecutor.binaryMessenger.fromDart("app.dalletor.media/update",
        MethodCall(method, path?.let { mapOf("path" to it) }), object : MethodChannel.Result {
            override fun success(result: Any?) { reply = result }
            // Errors become a string that starts with "error" and the code, so callers can compare
            // it as text.
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { reply = "error $errorCode: $errorMessage" }
            override fun notImplemented() { reply = "notImplemented" }
        })
    return reply
}

/**
 * Edits the PackageInfo that Robolectric keeps for the app, so later lookups see this version and
 * these signers.
 */
fun runningApp(pm: PackageManager, versionCode: Long, signers: Array<Signature>) =
    shadowOf(pm).getInternalMutablePackageInfo("app.dalletor.media").apply {
        longVersionCode = versionCode
        signingInfo = SigningInfo().also { shadowOf(it).setSignatures(signers) }
    }

/** The start: the host's part and the Dart side's. */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() {
        val app = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val pm = app.packageManager
        System.getProperty("installed")?.let { pm.getPackageArchiveInfo(it, GET_SIGNING_CERTIFICATES)!! }
            ?.let { runningApp(pm, it.longVersionCode, it.signingInfo!!.apkContentsSigners) }
        // The same package name fills both install-source arguments.
        System.getProperty("installer")?.let { shadowOf(pm).setInstallSourceInfo(app.packageName, it, it) }
        val apk = File(System.getProperty("apk")).copyTo(File(app.cacheDir, "update.apk"), true).path
        fun send(method: String, path: String? = null) {
            println("$method: ${app.dart(method, path)}")
            // nextStartedActivity removes the intent it returns, so each launch is printed once.
            shadowOf(app).nextStartedActivity?.let { println("  started: $it ${it.data}") }
        }
        send("status")
        send("verifyApk", apk)
        send("install", apk)
        send("openInstallSettings")
        shadowOf(pm).setCanRequestPackageInstalls(true)
        send("install", apk)
    }
}

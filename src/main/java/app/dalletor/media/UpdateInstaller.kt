/*
 * Android side of a Flutter method channel: handle dispatches four named calls from Dart and turns
 * every result or thrown error into a channel reply. status and verifyApk both read the running
 * package with the same signing flags, so that versions and signer hashes from the installed app
 * and a downloaded archive can be compared directly. The signer comparison relies on
 * currentSignerHashes returning a sorted list. install checks only that the file exists and that
 * install permission is granted; package, version and signer checks happen only in verifyApk.
 */
package app.dalletor.media

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.security.MessageDigest

/**
 * Self-update installer: reports the install status of the running app,
 * verifies a downloaded APK's package, version and signer, and hands it to the
 * system installer.
 *
 * Every call runs through a guarded try/catch so a failure surfaces as a
 * normal Dart [MethodChannel] error.
 */
class UpdateInstaller(private val activity: Activity) {

    /**
     * Re-read from the activity on every access instead of being cached.
     */
    private val pm: PackageManager get() = activity.packageManager

    /**
     * A missing path argument becomes an empty string, which is never a file, so it ends as
     * "missing" or "failed" rather than as an exception.
     */
    fun handle(call: MethodCall, result: MethodChannel.Result) {
        try {
            when (call.method) {
                "status" -> result.success(status())
                "openInstallSettings" -> result.success(openInstallSettings())
                "verifyApk" -> result.success(verifyApk(call.argument<String>("path") ?: ""))
                "install" -> result.success(install(call.argument<String>("path") ?: ""))
                else -> result.notImplemented()
            }
        } catch (e: Throwable) {
            // Exceptions with a null message still return readable text, such as
            // "IllegalArgumentException".
            result.error("update_failed", e.message ?: e.javaClass.simpleName, null)
        }
    }

    /** What the running app looks like: installer origin + install capability + its own signer. */
    private fun status(): Map<String, Any> {
        val pi = pm.getPackageInfo(activity.packageName, signingFlags())
        val installer = installerPackage()
        // The per-app unknown-sources permission exists only from API 26, so older devices report
        // true.
        val canInstall = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            pm.canRequestPackageInstalls()
        } else true
        // fromPlay compares the exact installer package; an unknown installer (null) gives false
        // and an empty installerPackage.
        return mapOf(
            "fromPlay" to (installer == PLAY_STORE),
            "canInstall" to canInstall,
            "installerPackage" to (installer ?: ""),
            "versionCode" to versionCodeOf(pi),
            "versionName" to (pi.versionName ?: ""),
            "signatureSha256" to (currentSignerHashes(pi).firstOrNull() ?: ""),
        )
    }

    private fun verifyApk(path: String): Map<String, Any?> {
        val file = File(path)
        // A zero-length file, such as an empty download, is also reported as missing.
        if (!file.isFile || file.length() <= 0) {
            return mapOf("ok" to false, "reason" to "missing")
        }
        val apk = archiveInfo(file) ?: return mapOf("ok" to false, "reason" to "unreadable")
        val current = pm.getPackageInfo(activity.packageName, signingFlags())

        val apkVersionCode = versionCodeOf(apk)
        val curVersionCode = versionCodeOf(current)
        val downloadedHashes = currentSignerHashes(apk)
        val installedHashes = currentSignerHashes(current)
        // Once the archive parses, these diagnostics are added to every result, so Dart can show
        // both hashes on a mismatch.
        val diag = mapOf(
            "apkVersionCode" to apkVersionCode,
            "apkVersionName" to (apk.versionName ?: ""),
            "signerSha256" to (downloadedHashes.firstOrNull() ?: ""),
            "expectedSignerSha256" to (installedHashes.firstOrNull() ?: ""),
        )

        // The checks run in order and the first failure decides the reason.
        if (apk.packageName != activity.packageName) {
            return diag + mapOf("ok" to false, "reason" to "wrong_package")
        }
        // Equal codes are rejected too: an APK with code 5 over an installed 5 gives "not_newer".
        if (apkVersionCode <= curVersionCode) {
            return diag + mapOf("ok" to false, "reason" to "not_newer")
        }
        // The isEmpty guard is needed because two empty lists would compare equal. List equality
        // needs the same hashes in the same order, which sorting guarantees.
        if (downloadedHashes.isEmpty() || downloadedHashes != installedHashes) {
            return diag + mapOf("ok" to false, "reason" to "signer_mismatch")
        }
        return diag + mapOf("ok" to true, "reason" to "")
    }

    private fun install(path: String): String {
        val file = File(path)
        if (!file.isFile) return "failed"
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !pm.canRequestPackageInstalls()) {
            return "need_permission"
        }
        // The authority must match a declared FileProvider whose paths cover the file; otherwise
        // getUriForFile throws, and handle reports "update_failed".
        val uri = FileProvider.getUriForFile(
            activity,
            activity.packageName + ".diagnostics",
            file,
        )
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, APK_MIME)
            // Lets the installer read the content URI. NEW_TASK lets the installer start in its
            // own task.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        activity.startActivity(intent)
        // "opened" only means the installer screen was launched, not that the install succeeded.
        return "opened"
    }

    private fun openInstallSettings(): Boolean =
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) false
        else runCatching {
            activity.startActivity(
                Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:" + activity.packageName),
                ),
            )
            true
        }.getOrDefault(false)

    /**
     * Any failure, including an unknown package name, yields null.
     */
    private fun installerPackage(): String? = runCatching {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            pm.getInstallSourceInfo(activity.packageName).installingPackageName
        } else {
            @Suppress("DEPRECATION")
            pm.getInstallerPackageName(activity.packageName)
        }
    }.getOrNull()

    /** PackageManager flags that include the signing material. */
    private fun signingFlags(): Int =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            PackageManager.GET_SIGNING_CERTIFICATES
        } else {
            @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
        }

    /** Parse `file` as an APK, including its signing material, or null. */
    private fun archiveInfo(file: File): PackageInfo? =
        pm.getPackageArchiveInfo(file.absolutePath, signingFlags())

    private fun versionCodeOf(pi: PackageInfo): Int =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Narrowed to Int so both branches return the same type for comparison.
            pi.longVersionCode.toInt()
        } else {
            @Suppress("DEPRECATION") pi.versionCode
        }

    /** Sorted SHA-256 (lowercase hex) of each current signing cert; empty when unreadable. */
    private fun currentSignerHashes(pi: PackageInfo): List<String> {
        val certs: List<Signature> = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val signing = pi.signingInfo ?: return emptyList()
            // With one signer, the last entry in the history is the current certificate after any
            // key rotation.
            if (signing.hasMultipleSigners()) signing.apkContentsSigners.toList()
            else listOf(signing.signingCertificateHistory.last())
        } else {
            @Suppress("DEPRECATION")
            pi.signatures?.toList() ?: return emptyList()
        }
        return certs.map { sha256Hex(it.toByteArray()) }.sorted()
    }

    private fun sha256Hex(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    private companion object {
        const val PLAY_STORE = "com.android.vending"
        const val APK_MIME = "application/vnd.android.package-archive"
    }
}

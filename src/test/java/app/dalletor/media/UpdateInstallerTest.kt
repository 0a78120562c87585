/*
 * Checks each update-channel method through MainActivity, with Robolectric's package manager faked
 * per test. Replies are maps for status and verifyApk and strings for install. verifyApk is
 * expected to reject an empty file, non-APK bytes, another package, an APK not newer than the
 * running app, and one with other signers.
 */
package app.dalletor.media

import android.content.Intent
import android.content.pm.PackageManager.GET_SIGNING_CERTIFICATES
import android.content.pm.Signature
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class UpdateInstallerTest {
    private val app = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val pm = shadowOf(app.packageManager)

    private fun file(name: String, bytes: ByteArray) = File(app.cacheDir, name).apply { writeBytes(bytes) }.path
    private fun apk(name: String) = file(name, javaClass.getResource("/$name")!!.readBytes())
    /**
     * verifyApk replies with a map, and only its reason key is read here.
     */
    private fun reason(path: String) = (app.dart("verifyApk", path) as Map<*, *>)["reason"]

    @Test
    fun startsWithNormalThemeAndAnswersUnknownMethods() {
        assertEquals(R.style.NormalTheme, app.themeResId)
        assertEquals("notImplemented", app.dart("upgrade"))
    }

    @Test
    fun status() {
        // status is expected to report version code 1 from runningApp, Play as the source from the
        // installer name, and install permission from the shadow flag.
        runningApp(app.packageManager, 1, arrayOf(Signature("0102")))
        pm.setInstallSourceInfo(app.packageName, null, "com.android.vending")
        pm.setCanRequestPackageInstalls(true)
        val hash = "a12871fee210fb8619291eaea194581cbd2531e4b23759d225f6806923f63222"
        assertEquals(mapOf("fromPlay" to true, "canInstall" to true, "installerPackage" to "com.android.vending",
            "versionCode" to 1, "versionName" to "1.0", "signatureSha256" to hash), app.dart("status"))
    }

    @Test
    fun openInstallSettings() {
        assertEquals(true, app.dart("openInstallSettings"))
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, intent.action)
        assertEquals("package:app.dalletor.media", intent.dataString)
    }

    @Test
    fun verifyApk() {
        // A zero-byte file counts as missing, and non-APK bytes count as unreadable.
        assertEquals("missing", reason(file("empty.apk", ByteArray(0))))
        assertEquals("unreadable", reason(file("junk.apk", "junk".toByteArray())))
        assertEquals("wrong_package", reason(apk("other.apk")))
        val update = apk("update.apk")
        // Takes update.apk's own signers so the running app can be made to match them or not.
        val signers = app.packageManager.getPackageArchiveInfo(update, GET_SIGNING_CERTIFICATES)!!.signingInfo!!.apkContentsSigners
        // A running version of 2 equals the update's version code, which the success case reads as
        // 2, so an equal version counts as not newer.
        runningApp(app.packageManager, 2, signers)
        assertEquals("not_newer", reason(update))
        runningApp(app.packageManager, 1, arrayOf(Signature("0102")))
        assertEquals("signer_mismatch", reason(update))
        runningApp(app.packageManager, 1, signers)
        val ok = app.dart("verifyApk", update) as Map<*, *>
        assertEquals(listOf(true, 2, ok["expectedSignerSha256"]), listOf(ok["ok"], ok["apkVersionCode"], ok["signerSha256"]))
    }

    @Test
    fun install() {
        // A missing file makes install answer failed rather than raise an error.
        assertEquals("failed", app.dart("install", File(app.cacheDir, "none.apk").path))
        val update = apk("update.apk")
        pm.setCanRequestPackageInstalls(false)
        assertEquals("need_permission", app.dart("install", update))
        pm.setCanRequestPackageInstalls(true)
        assertEquals("opened", app.dart("install", update))
        val intent = shadowOf(app).nextStartedActivity
        // The update is handed over as a content URI under updates/, with read permission granted,
        // rather than as a file path.
        assertEquals(listOf(Intent.ACTION_VIEW, "content://app.dalletor.media.diagnostics/updates/update.apk",
            "application/vnd.android.package-archive", Intent.FLAG_GRANT_READ_URI_PERMISSION),
            listOf(intent.action, intent.dataString, intent.type, intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION))
        // A file in filesDir, unlike the cached update, ends in the channel error update_failed;
        // only the code part of the reply is compared.
        val outside = File(app.filesDir, "x.apk").apply { writeText("x") }.path
        assertEquals("error update_failed", (app.dart("install", outside) as String).substringBefore(":"))
    }

    @Test
    fun everyRFieldNamesAPackagedResource() {
        // Looks up every field of each R inner class by its id, checking that the packaged
        // resources resolve to the same type and name.
        for (type in R::class.java.classes) for (field in type.fields)
            assertEquals("app.dalletor.media:${type.simpleName}/${field.name}", app.resources.getResourceName(field.getInt(null)))
    }
}

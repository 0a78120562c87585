/*
 * Robolectric shadows that let tests parse real APK files. SigningInfo answers from shadow state
 * once a test has set signers, and otherwise runs the framework's own code, so archives parsed by
 * getPackageArchiveInfo keep their real certificates.
 */
package app.dalletor.media

import android.content.pm.Signature
import android.content.pm.SigningInfo
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow.directlyOn
import org.robolectric.shadows.ShadowSigningInfo
import java.io.FileDescriptor

/** Where no signers were set, answers from the real SigningInfo of a parsed APK. */
@Implements(SigningInfo::class)
class ShadowApkSigningInfo : ShadowSigningInfo() {
    /**
     * The SigningInfo this shadow stands for, injected by Robolectric so that directlyOn can run
     * the real method on it.
     */
    @RealObject lateinit var real: SigningInfo

    /**
     * value is computed before the check, so the shadow's getter always runs; method must name a
     * SigningInfo method that takes no arguments.
     */
    private fun <T> own(value: T, method: String): T =
        if (super.getApkContentsSigners() != null) value else directlyOn(real, SigningInfo::class.java, method)

    @Implementation
    override fun hasMultipleSigners() = own(super.hasMultipleSigners(), "hasMultipleSigners")

    @Implementation
    override fun getSigningCertificateHistory(): Array<Signature>? = own(super.getSigningCertificateHistory(), "getSigningCertificateHistory")

    @Implementation
    override fun getApkContentsSigners(): Array<Signature>? = own(super.getApkContentsSigners(), "getApkContentsSigners")
}

/** Makes the framework read an APK from its file instead of mapping it. */
@Implements(className = "android.os.incremental.IncrementalManager", isInAndroidSdk = false)
class ShadowIncrementalManager {
    companion object {
        @JvmStatic @Implementation
        fun isIncrementalFileFd(fd: FileDescriptor?) = true
    }
}

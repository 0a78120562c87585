// Stand-in for the Flutter engine: on create, takes the NormalTheme that the manifest names,
// then makes an engine and lets the app configure it.
package io.flutter.embedding.android

import android.app.Activity
import android.content.pm.PackageManager
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {
    var flutterEngine: FlutterEngine? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        val meta = packageManager.getActivityInfo(componentName, PackageManager.GET_META_DATA).metaData
        setTheme(meta.getInt("io.flutter.embedding.android.NormalTheme"))
        super.onCreate(savedInstanceState)
        flutterEngine = FlutterEngine().also { configureFlutterEngine(it) }
    }

    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}
}

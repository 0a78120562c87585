/*
 * Exposes the update logic to Dart: when the engine is configured, every call on the update
 * channel goes to one UpdateInstaller tied to this activity.
 */
package app.dalletor.media

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

class MainActivity : FlutterActivity() {
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val installer = UpdateInstaller(this)
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "app.dalletor.media/update")
            .setMethodCallHandler(installer::handle)
    }
}

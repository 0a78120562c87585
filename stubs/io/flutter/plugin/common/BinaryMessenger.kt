// Stand-in for the Flutter engine: keeps each channel's handler; fromDart plays the Dart side.
package io.flutter.plugin.common

class BinaryMessenger {
    internal val handlers = HashMap<String, MethodChannel.MethodCallHandler?>()

    fun fromDart(channel: String, call: MethodCall, result: MethodChannel.Result) =
        handlers.getValue(channel)!!.onMethodCall(call, result)
}

// Stand-in for the Flutter engine: a method name and its arguments, a map.
package io.flutter.plugin.common

class MethodCall(@JvmField val method: String, @JvmField val arguments: Any?) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as Map<String, *>?)?.get(key) as T?
}

// Stand-in for Flutter's MethodCall, which can't be had here: a method name and its arguments' map.
package io.flutter.plugin.common

class MethodCall(@JvmField val method: String, @JvmField val arguments: Map<String, Any?> = emptyMap()) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = arguments[key] as T?
}

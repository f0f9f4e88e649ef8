// Stand-in for the part of androidx.window's embedding that DeviceMethodHandler calls: the served
// library keeps EmbeddingCompat internal and has no member `a`.
package androidx.window.embedding

class EmbeddingCompat {
    companion object {
        // Hands the split-info list on to the callback.
        @JvmStatic
        fun a(callback: EmbeddingInterfaceCompat.EmbeddingCallbackInterface, embeddingCompat: EmbeddingCompat, splitInfo: List<*>) {
            callback.onSplitInfoChanged(splitInfo)
        }
    }
}

interface EmbeddingInterfaceCompat {
    interface EmbeddingCallbackInterface {
        fun onSplitInfoChanged(splitInfo: List<*>)
    }
}

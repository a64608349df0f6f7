// Stands in for CameraX's androidx.camera.lifecycle.ProcessCameraProvider (members called only), for the same
// reason as CameraSelector: the served CameraX (1.5.3/1.6.1, Kotlin 2.0) can't link with our kotlin-stdlib 1.7.22.
// One provider per application; what a camera user binds is closed again by unbindAll.
package androidx.camera.lifecycle

import android.content.Context
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import java.util.WeakHashMap

class ProcessCameraProvider private constructor() {

    private val bound = LinkedHashMap<Any, () -> Unit>()

    /** Binds [user] to the camera; [onUnbind] runs when it is unbound. */
    internal fun bind(user: Any, onUnbind: () -> Unit) {
        bound[user] = onUnbind
    }

    internal fun unbind(user: Any) {
        bound.remove(user)?.invoke()
    }

    fun unbindAll() {
        val all = bound.values.toList()
        bound.clear()
        all.forEach { it() }
    }

    companion object {
        private val providers = WeakHashMap<Context, ProcessCameraProvider>()

        @JvmStatic
        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> = synchronized(providers) {
            Futures.immediateFuture(providers.getOrPut(context.applicationContext) { ProcessCameraProvider() })
        }
    }
}

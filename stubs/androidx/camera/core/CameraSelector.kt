// Stands in for CameraX's androidx.camera.core.CameraSelector (members called only). CameraX is served only at
// 1.5.3/1.6.1, built with Kotlin 2.0 (its classes call kotlin.enums.EnumEntries, missing from our pinned
// kotlin-stdlib 1.7.22) and asking newer coroutines and annotation libraries; it can't link here.
package androidx.camera.core

class CameraSelector private constructor(val lensFacing: Int?) {

    class Builder {
        private var lensFacing: Int? = null

        fun requireLensFacing(lensFacing: Int): Builder = apply { this.lensFacing = lensFacing }

        fun build(): CameraSelector = CameraSelector(lensFacing)
    }

    companion object {
        const val LENS_FACING_FRONT = 0
        const val LENS_FACING_BACK = 1
    }
}

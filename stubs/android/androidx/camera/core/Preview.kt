// Stand-in for CameraX (the camera is a device; none is here): the preview use case; no frames are drawn.
package androidx.camera.core

import android.util.Size

class Preview private constructor() : UseCase() {
    interface SurfaceProvider

    fun setSurfaceProvider(provider: SurfaceProvider?) {}

    class Builder {
        fun setTargetRotation(rotation: Int) = this
        fun setTargetResolution(resolution: Size) = this
        fun build() = Preview()
    }
}

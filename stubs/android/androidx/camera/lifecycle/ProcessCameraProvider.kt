// Stand-in for CameraX (the camera is a device; none is here): binds at once to a camera whose zoom and exposure are kept.
package androidx.camera.lifecycle

import android.content.Context
import android.util.Range
import androidx.camera.core.Camera
import androidx.camera.core.CameraControl
import androidx.camera.core.CameraInfo
import androidx.camera.core.CameraSelector
import androidx.camera.core.DoneFuture
import androidx.camera.core.ExposureState
import androidx.camera.core.UseCase
import androidx.camera.core.ZoomState
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.common.util.concurrent.ListenableFuture

class ProcessCameraProvider private constructor() {
    fun bindToLifecycle(owner: LifecycleOwner, selector: CameraSelector, vararg useCases: UseCase?): Camera = StandInCamera()

    fun unbindAll() {}

    companion object {
        private val instance = ProcessCameraProvider()

        @JvmStatic
        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> = DoneFuture(instance)
    }
}

private class StandInCamera : Camera, CameraControl, CameraInfo, ZoomState, ExposureState {
    override val cameraControl: CameraControl get() = this
    override val cameraInfo: CameraInfo get() = this

    // The state object stays the same; its fields read the current values.
    override val zoomState: LiveData<ZoomState> = MutableLiveData<ZoomState>(this)
    override val exposureState: ExposureState get() = this

    @Volatile private var zoom = 1f
    @Volatile private var exposure = 0
    override val zoomRatio get() = zoom
    override val maxZoomRatio = 8f
    override val isExposureCompensationSupported = true
    override val exposureCompensationRange: Range<Int> = Range(-12, 12)
    override val exposureCompensationIndex get() = exposure

    override fun setZoomRatio(ratio: Float): ListenableFuture<Void?> {
        // as a real camera does, a ratio outside its range is refused and the zoom stays as it was
        if (ratio in 1f..maxZoomRatio) zoom = ratio
        return DoneFuture(null)
    }

    override fun setExposureCompensationIndex(value: Int): ListenableFuture<Int> {
        exposure = value.coerceIn(exposureCompensationRange.lower, exposureCompensationRange.upper)
        return DoneFuture(exposure)
    }
}

// Stand-in for CameraX (the camera is a device; none is here): the camera handle and its controls.
package androidx.camera.core

import android.util.Range
import androidx.lifecycle.LiveData
import com.google.common.util.concurrent.ListenableFuture

interface Camera {
    val cameraControl: CameraControl
    val cameraInfo: CameraInfo
}

interface CameraControl {
    fun setZoomRatio(ratio: Float): ListenableFuture<Void?>
    fun setExposureCompensationIndex(value: Int): ListenableFuture<Int>
}

interface CameraInfo {
    val zoomState: LiveData<ZoomState>
    val exposureState: ExposureState
}

interface ZoomState {
    val zoomRatio: Float
    val maxZoomRatio: Float
}

interface ExposureState {
    val isExposureCompensationSupported: Boolean
    val exposureCompensationRange: Range<Int>
    val exposureCompensationIndex: Int
}

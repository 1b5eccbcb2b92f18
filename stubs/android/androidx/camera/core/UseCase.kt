// Stand-in for CameraX (the camera is a device; none is here): what can be bound to a camera.
package androidx.camera.core

abstract class UseCase

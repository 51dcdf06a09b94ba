package cn.rw.classroom.features.student

import android.content.Context
import android.graphics.Bitmap

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

/**
 * Usable wherever a () -> Unit callback is expected; both launchers and pendingCamera go unchanged
 * to openCamera on every call.
 */
internal class OpenCameraAction(
    private val context: Context,
    private val cameraLauncher: ManagedActivityResultLauncher<Void?, Bitmap?>,
    private val cameraPermission: ManagedActivityResultLauncher<String, Boolean>,
    private val pendingCamera: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        openCamera(context, cameraLauncher, cameraPermission, pendingCamera)
    }
}

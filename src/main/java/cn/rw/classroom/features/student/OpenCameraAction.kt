package cn.rw.classroom.features.student

import android.content.Context
import android.graphics.Bitmap
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

internal class OpenCameraAction(
    private val context: Context,
    private val cameraLauncher: ManagedActivityResultLauncher<Void?, Bitmap?>,
    private val cameraPermission: ManagedActivityResultLauncher<String, Boolean>,
    private val pendingCamera: MutableState<Boolean>,
) : () -> Unit {
    /**
     * All four captured values go to studentBoardScreenOpenCamera on every call; this class
     * decides nothing itself.
     */
    override fun invoke() {
        studentBoardScreenOpenCamera(context, cameraLauncher, cameraPermission, pendingCamera)
    }
}

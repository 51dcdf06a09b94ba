/*
 * Passes CameraX frames to an ML Kit barcode scanner and gives only the first non-empty raw value
 * to onCode. After that, frames are closed unscanned.
 */
package cn.rw.classroom.features.student

import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.common.InputImage

/** ML Kit 扫描 + rawValue 回调（单次消费后置状态避免多次识别同一码） */
internal class QrAnalyzer(private val onCode: (String) -> Unit) : ImageAnalysis.Analyzer {
    private val scanner = BarcodeScanning.getClient()
    private var emitted = false

    /** Releases the scanner's detector once the camera no longer feeds this analyzer. */
    fun close() = scanner.close()

    @androidx.camera.core.ExperimentalGetImage
    override fun analyze(proxy: ImageProxy) {
        if (emitted) {
            proxy.close()
            return
        }
        val media = proxy.image ?: run { proxy.close(); return }
        val image = InputImage.fromMediaImage(media, proxy.imageInfo.rotationDegrees)
        scanner.process(image)
            .addOnSuccessListener { barcodes ->
                val code = barcodes.firstOrNull()?.rawValue
                // Checking emitted again stops a second call when several scans were started
                // before the first match returned.
                if (!code.isNullOrEmpty() && !emitted) {
                    emitted = true
                    onCode(code)
                }
            }
            .addOnCompleteListener {
                // Closing on completion keeps the frame valid while ML Kit reads it, and then lets
                // CameraX deliver the next frame.
                proxy.close()
            }
    }
}

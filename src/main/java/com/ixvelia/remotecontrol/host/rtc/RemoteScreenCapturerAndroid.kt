/*
 * Feeds screen content into WebRTC. A MediaProjection built from the stored permission result
 * renders into a virtual display backed by the SurfaceTextureHelper's surface, and the helper
 * hands each frame back through onFrame to the capturer observer. initialize must run before
 * startCapture, which sets up the projection, the display and listening. stopCapture tears them
 * down on the helper thread. Resize and recreate change the display size either in place or by
 * replacing the display, and both block until the helper thread finishes or a timeout passes.
 */
package com.ixvelia.remotecontrol.host.rtc

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Handler
import android.os.Looper
import android.view.Surface
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.webrtc.CapturerObserver
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoCapturer
import org.webrtc.VideoFrame
import org.webrtc.VideoSink

class RemoteScreenCapturerAndroid(
    private val mediaProjectionPermissionResultData: Intent,
    private val mediaProjectionCallback: MediaProjection.Callback,
) : VideoCapturer, VideoSink {
    private var surfaceTextureHelper: SurfaceTextureHelper? = null
    private var capturerObserver: CapturerObserver? = null

    private var virtualDisplay: VirtualDisplay? = null
    private var mediaProjectionManager: MediaProjectionManager? = null
    private var width = 0
    private var height = 0

    /**
     * Makes stopCapture stop listening and notify the observer only once per started capture.
     */
    private var captureStarted = false
    /**
     * dispose only sets this flag. After that, initialize, startCapture, stopCapture and both
     * resize methods throw, so resources must be released before disposing.
     */
    private var isDisposed = false

    var mediaProjection: MediaProjection? = null
        private set

    override fun initialize(
        surfaceTextureHelper: SurfaceTextureHelper,
        applicationContext: Context,
        capturerObserver: CapturerObserver,
    ) {
        checkNotDisposed()
        this.surfaceTextureHelper = surfaceTextureHelper
        this.capturerObserver = capturerObserver
        // The safe cast makes a missing or wrongly typed service throw here rather than fail later
        // in startCapture.
        mediaProjectionManager =
            applicationContext.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as? MediaProjectionManager
                ?: throw IllegalStateException("MediaProjectionManager unavailable")
    }

    @Synchronized
    override fun startCapture(width: Int, height: Int, ignoredFramerate: Int) {
        checkNotDisposed()
        val helper = surfaceTextureHelper ?: throw IllegalStateException("Capturer not initialized")
        val observer = capturerObserver ?: throw IllegalStateException("Capturer observer missing")
        val projectionManager = mediaProjectionManager ?: throw IllegalStateException("MediaProjectionManager missing")

        this.width = width
        this.height = height
        // The saved permission intent is replayed with RESULT_OK, and a null projection throws
        // before any display exists.
        mediaProjection = projectionManager.getMediaProjection(
            Activity.RESULT_OK,
            mediaProjectionPermissionResultData,
        ) ?: throw IllegalStateException("MediaProjection unavailable")

        // Projection callbacks are delivered on the helper's thread, the same thread that
        // stopCapture tears down on.
        mediaProjection?.registerCallback(mediaProjectionCallback, helper.handler)
        createVirtualDisplay(helper)
        // The observer learns that capture has started before the helper begins forwarding frames
        // into onFrame.
        observer.onCapturerStarted(true)
        helper.startListening(this)
        captureStarted = true
    }

    /**
     * The framerate and the boolean result are both dropped; the call does nothing if no display
     * exists yet.
     */
    override fun changeCaptureFormat(width: Int, height: Int, ignoredFramerate: Int) {
        resizeVirtualDisplay(width, height)
    }

    @Synchronized
    override fun stopCapture() {
        checkNotDisposed()
        val helper = surfaceTextureHelper ?: return
        // Teardown waits up to HELPER_THREAD_TIMEOUT_MS. On timeout this method returns while the
        // teardown is still queued.
        runOnHelperThreadBlocking(helper.handler) {
            val observer = capturerObserver
            if (captureStarted) {
                helper.stopListening()
                observer?.onCapturerStopped()
                captureStarted = false
            }
            virtualDisplay?.release()
            virtualDisplay = null

            val projection = mediaProjection
            if (projection != null) {
                // Failures here are swallowed so that projection.stop still runs.
                try {
                    projection.unregisterCallback(mediaProjectionCallback)
                } catch (_: Exception) {
                }
                projection.stop()
            }
            mediaProjection = null
        }
    }

    /**
     * Returns false when not initialized, when no display exists, or when the helper thread did
     * not finish within the timeout. The stored size is updated before that wait.
     */
    fun resizeVirtualDisplay(width: Int, height: Int, densityDpi: Int = VIRTUAL_DISPLAY_DPI): Boolean {
        checkNotDisposed()
        val helper = surfaceTextureHelper ?: return false
        val display = virtualDisplay ?: return false
        this.width = width
        this.height = height
        return runOnHelperThreadBlocking(helper.handler) {
            // The surface buffer and the helper texture are both set to the new size before the
            // display itself is resized.
            helper.surfaceTexture.setDefaultBufferSize(width, height)
            helper.setTextureSize(width, height)
            display.resize(width, height, densityDpi)
            try {
                helper.forceFrame()
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Builds a new display on the same projection and swaps it in. Returns true only if creation
     * succeeded before the wait ended, so a timeout reports false even if the swap completes
     * later.
     */
    fun recreateVirtualDisplay(width: Int, height: Int, densityDpi: Int = VIRTUAL_DISPLAY_DPI): Boolean {
        checkNotDisposed()
        val helper = surfaceTextureHelper ?: return false
        val projection = mediaProjection ?: return false
        if (virtualDisplay == null) return false
        this.width = width
        this.height = height
        var recreated = false
        runOnHelperThreadBlocking(helper.handler) {
            helper.surfaceTexture.setDefaultBufferSize(width, height)
            helper.setTextureSize(width, height)
            val display = projection.createVirtualDisplay(
                VIRTUAL_DISPLAY_NAME,
                width,
                height,
                densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                Surface(helper.surfaceTexture),
                null,
                null,
            )
            if (display != null) {
                // The new display is stored before the old one is released, so virtualDisplay is
                // never null during the swap.
                val old = virtualDisplay
                virtualDisplay = display
                old?.release()
                recreated = true
                try {
                    helper.forceFrame()
                } catch (_: Exception) {
                }
            }
        }
        return recreated
    }

    override fun isScreencast(): Boolean = true

    @Synchronized
    override fun dispose() {
        isDisposed = true
    }

    /**
     * Called by the helper after startListening, with each texture frame rendered from the virtual
     * display.
     */
    override fun onFrame(frame: VideoFrame) {
        capturerObserver?.onFrameCaptured(frame)
    }

    private fun checkNotDisposed() {
        if (isDisposed) throw IllegalStateException("capturer is disposed")
    }

    private fun createVirtualDisplay(helper: SurfaceTextureHelper) {
        helper.setTextureSize(width, height)
        // startCapture assigned mediaProjection a non-null value just before this call.
        mediaProjection!!.let { projection ->
            virtualDisplay = projection.createVirtualDisplay(
                VIRTUAL_DISPLAY_NAME,
                width,
                height,
                VIRTUAL_DISPLAY_DPI,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                Surface(helper.surfaceTexture),
                null,
                null,
            ) ?: throw IllegalStateException("Unable to create remote capture virtual display")
        }
    }

    // Runs the task on the handler's thread and waits for it; false if posting failed or the wait timed out.
    private fun runOnHelperThreadBlocking(handler: Handler, task: () -> Unit): Boolean {
        // When already on the helper looper, the task runs inline, because posting and then
        // waiting would block until the timeout.
        if (Looper.myLooper() == handler.looper) {
            task()
            return true
        }
        val latch = CountDownLatch(1)
        if (!handler.post { runActionAndCountDown(task, latch) }) {
            return false
        }
        return latch.await(HELPER_THREAD_TIMEOUT_MS, TimeUnit.MILLISECONDS)
    }

    /**
     * countDown sits in finally, so a throwing action still releases the waiting caller instead of
     * leaving it to time out.
     */
    private fun runActionAndCountDown(action: () -> Unit, latch: CountDownLatch) {
        try {
            action()
        } finally {
            latch.countDown()
        }
    }

    companion object {
        private const val VIRTUAL_DISPLAY_NAME = "WebRTC_RemoteScreenCapture"
        private const val VIRTUAL_DISPLAY_DPI = 400
        private const val HELPER_THREAD_TIMEOUT_MS = 5_000L
    }
}

// Stand-in for the camera device under Robolectric. Used only by tests and the app's start runner; no app code knows
// it. FakeCamera.install registers a back ("0") and a front ("1") camera; FakeSession plays the camera HAL (answers
// CameraX's capture requests, posts frames), FakeSurfaceImage fills the frames with a gradient and FakeSurfaceView gives
// PreviewView its surface. Enable with @Config(shadows = [FakeSession::class, FakeSurfaceImage::class,
// FakeSurfaceView::class]) and drive it with FakeCamera.pump.
package stubs.camera

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.*
import android.hardware.camera2.*
import android.hardware.camera2.CameraCaptureSession.CaptureCallback
import android.hardware.camera2.CameraCharacteristics as CC
import android.media.ImageReader
import android.os.*
import android.util.*
import android.view.*
import androidx.camera.lifecycle.ProcessCameraProvider
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.*
import org.robolectric.config.ConfigurationRegistry
import org.robolectric.shadows.*
import org.robolectric.util.ReflectionHelpers.getField
import org.robolectric.util.ReflectionHelpers.setField
import java.awt.GradientPaint
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.util.concurrent.*
import java.util.concurrent.atomic.AtomicLong
import javax.imageio.ImageIO

object FakeCamera {
    /** Registers the cameras and camera features, then shuts down the (process-wide) ProcessCameraProvider so that
     *  the next getInstance() sees them. Call once per test, before the app first asks for the provider. */
    fun install(context: Context, backHasFlash: Boolean = true) {
        check(ConfigurationRegistry.get(GraphicsMode.Mode::class.java) == GraphicsMode.Mode.LEGACY) { "FakeCamera needs LEGACY graphics (ShadowImageReader)" }
        FakeSession.reset()
        val features = shadowOf(context.packageManager)
        listOf(PackageManager.FEATURE_CAMERA_ANY, PackageManager.FEATURE_CAMERA, PackageManager.FEATURE_CAMERA_FRONT).forEach { features.setSystemFeature(it, true) }
        features.setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, backHasFlash)
        val cameras = shadowOf(context.getSystemService(CameraManager::class.java))
        cameras.addCamera("0", characteristics(CC.LENS_FACING_BACK, 90, backHasFlash))
        cameras.addCamera("1", characteristics(CC.LENS_FACING_FRONT, 270, false))
        val old = ProcessCameraProvider.getInstance(context)
        check(pump(10_000) { old.isDone }) { "ProcessCameraProvider did not initialise" }
        val down = old.get().shutdownAsync()
        check(pump(10_000) { down.isDone }) { "ProcessCameraProvider did not shut down" }
    }

    /** Idles the main looper and plays a camera frame every ~20 ms until [until] holds (true) or [ms] pass (false). */
    fun pump(ms: Long, until: () -> Boolean = { false }): Boolean {
        val end = System.currentTimeMillis() + ms
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (until()) return true
            if (System.currentTimeMillis() > end) return false
            FakeSession.frame()
            Thread.sleep(20)
        }
    }

    private fun characteristics(facing: Int, orientation: Int, flash: Boolean) = ShadowCameraCharacteristics.newCameraCharacteristics().also {
        val s = shadowOf(it)
        s.set(CC.LENS_FACING, facing); s.set(CC.SENSOR_ORIENTATION, orientation); s.set(CC.FLASH_INFO_AVAILABLE, flash)
        s.set(CC.INFO_SUPPORTED_HARDWARE_LEVEL, CC.INFO_SUPPORTED_HARDWARE_LEVEL_FULL)
        s.set(CC.REQUEST_AVAILABLE_CAPABILITIES, intArrayOf(CC.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE))
        s.set(CC.SENSOR_INFO_ACTIVE_ARRAY_SIZE, Rect(0, 0, 4000, 3000)); s.set(CC.SENSOR_INFO_PIXEL_ARRAY_SIZE, Size(4000, 3000))
        s.set(CC.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 8f); s.set(CC.CONTROL_ZOOM_RATIO_RANGE, Range(1f, 8f))
        s.set(CC.CONTROL_AE_AVAILABLE_MODES, if (flash) intArrayOf(0, 1, 2, 3) else intArrayOf(0, 1))
        s.set(CC.CONTROL_AF_AVAILABLE_MODES, intArrayOf(0, 1, 3, 4)) // OFF, AUTO, CONTINUOUS_VIDEO/PICTURE
        s.set(CC.CONTROL_AWB_AVAILABLE_MODES, intArrayOf(0, 1))
        s.set(CC.CONTROL_MAX_REGIONS_AE, 1); s.set(CC.CONTROL_MAX_REGIONS_AF, 1); s.set(CC.CONTROL_MAX_REGIONS_AWB, 1)
        s.set(CC.CONTROL_AE_COMPENSATION_RANGE, Range(-12, 12)); s.set(CC.CONTROL_AE_COMPENSATION_STEP, Rational(1, 6))
        s.set(CC.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, arrayOf(Range(15, 30), Range(30, 30)))
        s.set(CC.LENS_INFO_MINIMUM_FOCUS_DISTANCE, 10f)
        val map = StreamConfigurationMapBuilder.newBuilder()
        for (size in listOf(Size(4000, 3000), Size(1920, 1080), Size(1280, 720), Size(640, 480), Size(320, 240)))
            for (format in intArrayOf(ImageFormat.PRIVATE, ImageFormat.YUV_420_888, 0x21 /* HAL BLOB = JPEG */)) map.addOutputSize(format, size)
        s.set(CC.SCALER_STREAM_CONFIGURATION_MAP, map.build())
    }
}

/** Plays the camera HAL: keeps CameraX's requests; frame() answers them with capture results and ImageReader frames. */
@Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl", isInAndroidSdk = false)
class FakeSession {
    @RealObject lateinit var real: CameraCaptureSession
    private class Request(val session: CameraCaptureSession, val req: CaptureRequest, val cb: CaptureCallback?, val ex: Executor?, val h: Handler?)

    companion object {
        @Volatile private var repeating: Request? = null
        private val pending = ConcurrentLinkedQueue<Request>()
        private val frameNo = AtomicLong()
        @Volatile private var afScanning = 0 // results left reporting ACTIVE_SCAN after an AF trigger; then FOCUSED_LOCKED
        fun reset() { repeating = null; pending.clear(); afScanning = 0 }
        /** One sensor frame: answers the pending single captures, then the repeating request. */
        fun frame() { while (true) answer(pending.poll() ?: break); repeating?.let(::answer) }

        private fun answer(r: Request) {
            val n = frameNo.incrementAndGet()
            // an ImageReader image's timestamp is its reader's image count: the result must carry the same one
            val ts = r.req.targets.maxOf { post(it) }.takeIf { it > 0 } ?: (1_000_000_000L + n)
            if (r.req.get(CaptureRequest.CONTROL_AF_TRIGGER) == CaptureRequest.CONTROL_AF_TRIGGER_START) afScanning = 2
            val af = if (afScanning-- > 0) CaptureResult.CONTROL_AF_STATE_ACTIVE_SCAN else CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED
            val b = TotalCaptureResultBuilder.newBuilder().setSequenceId(n.toInt()).set(CaptureResult.SENSOR_TIMESTAMP, ts)
                .set(CaptureResult.CONTROL_AF_STATE, af).set(CaptureResult.CONTROL_AE_STATE, CaptureResult.CONTROL_AE_STATE_CONVERGED)
                .set(CaptureResult.CONTROL_AWB_STATE, CaptureResult.CONTROL_AWB_STATE_CONVERGED).set(CaptureResult.FLASH_STATE, CaptureResult.FLASH_STATE_READY)
            fun <T> echo(q: CaptureRequest.Key<T>, s: CaptureResult.Key<T>) { r.req.get(q)?.let { b.set(s, it) } }
            echo(CaptureRequest.CONTROL_ZOOM_RATIO, CaptureResult.CONTROL_ZOOM_RATIO); echo(CaptureRequest.FLASH_MODE, CaptureResult.FLASH_MODE)
            echo(CaptureRequest.CONTROL_AF_MODE, CaptureResult.CONTROL_AF_MODE); echo(CaptureRequest.CONTROL_AE_MODE, CaptureResult.CONTROL_AE_MODE)
            val result = b.build()
            setField(CaptureResult::class.java, result, "mRequest", r.req)
            setField(CaptureResult::class.java, result, "mFrameNumber", n)
            val deliver = Runnable { r.cb?.run { onCaptureStarted(r.session, r.req, ts, n); onCaptureCompleted(r.session, r.req, result)
                onCaptureSequenceCompleted(r.session, n.toInt(), n) } }
            when { r.ex != null -> r.ex.execute(deliver); r.h != null -> r.h.post(deliver); else -> deliver.run() }
        }

        /** Posts a frame to a Robolectric ImageReader surface and returns its timestamp; other surfaces (a preview) get 0. */
        private fun post(surface: Surface): Long {
            if (!surface.javaClass.name.endsWith("FakeSurface")) return 0
            surface.unlockCanvasAndPost(surface.lockCanvas(null))
            return getField<AtomicLong>(getField<ShadowImageReader>(surface, "this$0"), "imageCount").get()
        }
    }

    private fun keep(r: CaptureRequest, cb: CaptureCallback?, ex: Executor?, h: Handler?, repeat: Boolean) =
        Request(real, r, cb, ex, h).let { if (repeat) repeating = it else pending += it; 1 }
    @Implementation protected fun setRepeatingRequest(r: CaptureRequest, cb: CaptureCallback?, h: Handler?) = keep(r, cb, null, h, true)
    @Implementation protected fun setSingleRepeatingRequest(r: CaptureRequest, ex: Executor, cb: CaptureCallback?) = keep(r, cb, ex, null, true)
    @Implementation protected fun setRepeatingBurstRequests(rs: List<CaptureRequest>, ex: Executor, cb: CaptureCallback?) = keep(rs.last(), cb, ex, null, true)
    @Implementation protected fun capture(r: CaptureRequest, cb: CaptureCallback?, h: Handler?) = keep(r, cb, null, h, false)
    @Implementation protected fun captureSingleRequest(r: CaptureRequest, ex: Executor, cb: CaptureCallback?) = keep(r, cb, ex, null, false)
    @Implementation protected fun captureBurst(rs: List<CaptureRequest>, cb: CaptureCallback?, h: Handler?) = rs.sumOf { keep(it, cb, null, h, false) }
    @Implementation protected fun captureBurstRequests(rs: List<CaptureRequest>, ex: Executor, cb: CaptureCallback?) = rs.sumOf { keep(it, cb, ex, null, false) }
    @Implementation protected fun stopRepeating() { repeating = null }
    @Implementation protected fun abortCaptures() { pending.clear() }
    @Implementation protected fun close() {
        if (repeating?.session === real) repeating = null
        getField<CameraCaptureSession.StateCallback>(real, "mStateCallback").onClosed(real)
    }
}

/** Gives Robolectric's ImageReader images real planes: a gradient JPEG, or a gradient YUV_420_888 (I420, pixel stride 1). */
@Implements(className = "android.media.ImageReader\$SurfaceImage")
class FakeSurfaceImage : ShadowImageReader.ShadowSurfaceImage() {
    @RealObject lateinit var image: Any
    companion object {
        private val jpegs = ConcurrentHashMap<Size, ByteArray>()
        private fun jpeg(w: Int, h: Int) = jpegs.getOrPut(Size(w, h)) {
            val img = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
            img.createGraphics().run { paint = GradientPaint(0f, 0f, java.awt.Color.RED, w.toFloat(), h.toFloat(), java.awt.Color.BLUE); fillRect(0, 0, w, h); dispose() }
            ByteArrayOutputStream().also { ImageIO.write(img, "jpg", it) }.toByteArray()
        }
    }

    @Implementation protected fun nativeCreatePlanes(numPlanes: Int, readerFormat: Int, usage: Long): Any {
        val reader = getField<ImageReader>(image, "this$0")
        val w = reader.width; val h = reader.height
        val planeClass = Class.forName("android.media.ImageReader\$SurfaceImage\$SurfacePlane")
        val newPlane = planeClass.getDeclaredConstructor(image.javaClass, Int::class.java, Int::class.java, ByteBuffer::class.java).apply { isAccessible = true }
        fun plane(rowStride: Int, size: Int, value: (Int) -> Int) = newPlane.newInstance(image, rowStride, 1,
            ByteBuffer.allocateDirect(size).apply { for (i in 0 until size) put(value(i).toByte()); rewind() })
        val planes = java.lang.reflect.Array.newInstance(planeClass, numPlanes)
        for (i in 0 until numPlanes) java.lang.reflect.Array.set(planes, i, when {
            reader.imageFormat == ImageFormat.JPEG -> newPlane.newInstance(image, 0, 0, ByteBuffer.wrap(jpeg(w, h)))
            i == 0 -> plane(w, w * h) { 255 * (it % w + it / w) / (w + h) } // luma: diagonal gradient
            else -> plane(w / 2, w * h / 4) { if (i == 1) 90 else 240 }     // chroma: constant (reddish)
        })
        return planes
    }
}

/** A SurfaceView (PreviewView's default) whose holder hands out a Surface of the size asked for, as a real one would. */
@Implements(SurfaceView::class)
class FakeSurfaceView : ShadowSurfaceView() {
    private val holder = object : FakeSurfaceHolder() {
        private var surface: Surface? = null
        override fun getSurface() = surface
        override fun setFixedSize(width: Int, height: Int) {
            surface = Surface(SurfaceTexture(0).apply { setDefaultBufferSize(width, height) })
            callbacks.forEach { it.surfaceCreated(this) }
            emitSurfaceChanged(PixelFormat.RGBA_8888, width, height)
        }
    }
    @Implementation override fun getHolder(): SurfaceHolder = holder
}

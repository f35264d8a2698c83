/*
 * Runs a CameraX capture screen. It asks for camera and storage permission, then binds preview,
 * still capture and frame analysis to the activity lifecycle, and offers zoom and
 * screen-brightness seek bars plus tap-to-focus. startCamera fills mImageCapture and
 * mCameraControl only after the provider future completes and binding succeeds, so takePhoto and
 * zoom do nothing before that. A capture saves a PNG in the app's external files directory, and
 * PhotoSaveCallback then compresses it and opens DisplayPicActivity. With the scan_status extra,
 * the screen shows a looping animation, hides the switch and bottom controls, and takes one photo
 * automatically about two seconds after the camera provider is ready.
 */
package com.ralterix.bc.camera

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Point
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.KeyEvent
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.Toast
import android.content.Intent
import android.content.pm.PackageManager

import androidx.camera.core.CameraControl
import androidx.camera.core.CameraInfo
import androidx.camera.core.CameraSelector
import androidx.camera.core.FocusMeteringAction
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat

import com.airbnb.lottie.LottieAnimationView
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.ralrobex.scanlibrary.R
import com.ralrobex.scanlibrary.camera.utils.FileUtil
import com.ralrobex.scanlibrary.camera.view.CameraXPreviewViewTouchListener
import com.ralrobex.scanlibrary.camera.view.FocusImageView
import com.ralrobex.scanlibrary.dialog.CameraPremissDialog
import com.ralrobex.scanlibrary.utils.SharePreferenceUtils

import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

import imaging.PicRepository
import imaging.YuvToRgbConverter
import loader.GlideOptions
import permission.PermissionCallback
import permission.PermissionRequester
import tips.PermissionTipDialog
import utils.PathUtils

/**
 * Most camera fields start null and are filled by startCamera; view fields are filled in onCreate
 * before any listener that reads them is installed.
 */
class CameraWenDangActivity : BaseCameraActivity() {
    /**
     * Only startCamera's provider callback sets this; takePhoto returns without capturing while it
     * is null.
     */
    private var mImageCapture: ImageCapture? = null
    /**
     * Stays null until binding succeeds; the tap listener that dereferences it with !! is
     * installed only after it is set.
     */
    private var mCameraControl: CameraControl? = null
    private var mCameraInfo: CameraInfo? = null
    private var mFocusView: FocusImageView? = null
    /**
     * Checked by the analyzer on every frame; when false, frames arrive but infer is not called.
     */
    private var inferenceEnabled = true
    /**
     * Taken from the first analyzed frame only; later frames do not update it.
     */
    private var rotation = 0
    private var captureMode = ImageCapture.CAPTURE_MODE_ZERO_SHUTTER_LAG
    private var photoViewButton: ImageButton? = null
    private var linear_zoom: SeekBar? = null
    private var light_zoom: SeekBar? = null
    private var viewFinder: PreviewView? = null
    /**
     * The switch button toggles this, and startCamera reads it only at bind time, so a change
     * takes effect only after startCamera runs again.
     */
    private var cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA
    /**
     * Persisted under its key, but onCreate also checks the live CAMERA permission, so a stale
     * true cannot skip the request.
     */
    private var hasGetPermission by SharePreferenceUtils("ISHASCAMERAPERMISS", false)
    /**
     * Set to true on any denial or on cancel in the consent dialog, and never reset to false in
     * this class.
     */
    private var hasRefusePermission by SharePreferenceUtils("isGetCameraPremiss", false)
    private lateinit var cameraExecutor: ExecutorService
    /**
     * Allocated once from the first frame's width and height, then reused for every later frame.
     */
    private lateinit var bitmapBuffer: Bitmap
    private lateinit var converter: YuvToRgbConverter
    private var viewFromType = 0
    private var text = ""
    private var scanAnimation: LottieAnimationView? = null
    private var scanStatus = false
    private var bottomScanLayout: RelativeLayout? = null

    companion object {
        /**
         * Kept in the companion, so all instances share it; toPremiss requests exactly these
         * entries.
         */
        private var permissions = arrayOf(
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA)
    }

    /**沉浸式状态栏*/
    private fun immersionStatusBar() {
        // Layout flags let content draw under the status bar, and
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is required for statusBarColor to take effect, here
        // transparent.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        val decorView = window.decorView
        val option = (View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_LAYOUT_STABLE)
        decorView.systemUiVisibility = option
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = Color.TRANSPARENT
    }


    /**
     * Converts the received frame into bitmapBuffer and positions the box_prediction view.
     */
    private fun infer(image: ImageProxy) {
        // First frame only: records its rotation and sizes the shared buffer to it.
        if (!::bitmapBuffer.isInitialized){
            //设置缓冲区Bitmap
            rotation = image.imageInfo.rotationDegrees
            Log.d("测试", "方向：$rotation")
            bitmapBuffer = Bitmap.createBitmap(
                image.width, image.height, Bitmap.Config.ARGB_8888)
        }


        // use closes the ImageProxy after conversion; with KEEP_ONLY_LATEST the analyzer receives
        // no further frames until each one is closed.
        image.use {
            // The !! throws if the proxy has no underlying Image.
            converter.yuvToRgb(image.image!!, bitmapBuffer)
        }


        // The box values are fixed pixels and do not depend on the converted frame, so every frame
        // writes the same geometry.
        val overlayView = findViewById<View>(R.id.box_prediction)
        val layoutParams = overlayView.layoutParams as ViewGroup.MarginLayoutParams
        //设置框位置
        layoutParams.topMargin = 20
        layoutParams.leftMargin = 30
        layoutParams.width = 400
        layoutParams.height = 500
        //20-520 30-430

    }

    /**初始化聚焦事件：*/
    private fun initCameraListener() {
        // Only click does anything; zoom, double click and long press are left empty, so pinch
        // zoom is handled only by the seek bar.
        val cameraXPreviewViewTouchListener = CameraXPreviewViewTouchListener(this)
        cameraXPreviewViewTouchListener.setCustomTouchListener(object: CameraXPreviewViewTouchListener.CustomTouchListener {
            override fun zoom(delta: Float) {

            }

            override fun click(x: Float, y: Float) {
                Log.d("CameraMagnifygActivity", "单击")
                // The factory maps view coordinates to sensor coordinates; if viewFinder is null,
                // point is null and the !! below throws.
                val factory = viewFinder?.meteringPointFactory
                val point =  factory?.createPoint(x, y)
                // Autofocus only; after 3 seconds the focus lock is cancelled and the camera
                // returns to its own focusing.
                val action = FocusMeteringAction.Builder(point!!, FocusMeteringAction.FLAG_AF)
                    .setAutoCancelDuration(3, TimeUnit.SECONDS)
                    .build()
                // The indicator starts before the result is known, and the listener below switches
                // it to success or failure.
                mFocusView!!.startFocus(Point(x.toInt(), y.toInt()))
                val future =
                    mCameraControl!!.startFocusAndMetering(action)
                // Runs on the main executor because it touches the focus view; get() does not
                // block here because the future has already completed, and an exception, such as a
                // cancelled request, is only logged.
                future.addListener({
                    try {
                        val result = future.get()
                        if (result.isFocusSuccessful) {
                            mFocusView!!.onFocusSuccess()
                        } else {
                            mFocusView!!.onFocusFailed()
                        }
                    } catch (e: java.lang.Exception) {
                        Log.e("CameraMagnifygActivity", e.toString())
                    }
                }, ContextCompat.getMainExecutor(this@CameraWenDangActivity))

            }

            override fun doubleClick(x: Float, y: Float) {

            }

            override fun longPress(dx: Float, dy: Float) {

            }

        })
        viewFinder?.setOnTouchListener(cameraXPreviewViewTouchListener)

    }

    private fun initListener(){
        findViewById<View>(R.id.back)?.setOnClickListener {
            finish()
        }

        light_zoom?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Maps progress to a 0..1 window brightness, assuming the bar's max is 255; for
                // example, 128 gives about 0.502.
                setWindowBrightness((progress / 255.toDouble()).toFloat())
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {

            }

        })



        linear_zoom?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Maps progress to CameraX linear zoom in 0..1; for example, 50 gives 0.5. Before
                // binding, mCameraControl is null and the call does nothing.
                val current = (progress / 100.toDouble()).toFloat()

                Log.e("CameraMagnifygActivity", "onProgressChanged: progress:$progress, current:$current, mCameraControl: $mCameraControl")

                mCameraControl?.setLinearZoom(current)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {

            }

        })

        //拍照
        findViewById<ImageButton>(R.id.camera_capture_button).setOnClickListener { takePhoto() }

        //镜头切换
        findViewById<ImageButton>(R.id.camera_switch_button).setOnClickListener {
            // Any selector other than front becomes front, so starting from the back camera each
            // press alternates; startCamera then rebinds every use case.
            cameraSelector = if (CameraSelector.DEFAULT_FRONT_CAMERA == cameraSelector) {
                CameraSelector.DEFAULT_BACK_CAMERA
            }else{
                CameraSelector.DEFAULT_FRONT_CAMERA
            }
            startCamera()
        }
    }

    /**
     * Reassigns the shared companion array with the same three permissions.
     */
    private fun initPremissList(){
        permissions = arrayOf(
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA)
    }

    /**
     * Changes brightness only for this window while it is shown; attributes must be assigned back
     * for the change to apply.
     */
    private fun setWindowBrightness(brightness: Float){
        val lp = window.attributes
        lp.screenBrightness = brightness
        window.attributes = lp
    }

    private fun startCamera() {
        // The listener below runs on the main thread once the provider is ready, and all binding
        // happens inside it.
        val cameraProviderFuture = ProcessCameraProvider.getInstance(this)



        cameraProviderFuture.addListener({
            // 相机生命周期提供器
            val cameraProvider = cameraProviderFuture.get()

            // 初始化预览
            val preview = Preview.Builder()
                .build()
                .apply {
                    // Connects the preview to the PreviewView; if viewFinder is null, no surface
                    // is provided.
                    setSurfaceProvider(viewFinder?.surfaceProvider)
                }

            // 构建静态拍摄
            val imageCapture = ImageCapture.Builder()
                .setCaptureMode(captureMode)
                .setTargetRotation(Surface.ROTATION_90)
                .build()
            // Kept in a field so takePhoto can reach the bound capture use case.
            mImageCapture = imageCapture


            // 相机分析
            val imageAnalysis = ImageAnalysis.Builder()
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .setTargetRotation(Surface.ROTATION_0)
                .build()
                .also {
                    // Analysis runs on the main executor, so infer can call findViewById, but each
                    // conversion also runs on the UI thread.
                    it.setAnalyzer(ContextCompat.getMainExecutor(this)) { image ->
                        if (inferenceEnabled) {
                            infer(image)
                        }
                    }
                }

            // unbindAll comes first so a repeat call, after a camera switch or a permission grant,
            // replaces the old use cases instead of conflicting with them. If binding throws, the
            // error is only logged, and on a first call the control fields stay null.
            try {
                // 重新分配用例之前先取消绑定所有用例
                cameraProvider.unbindAll()
                // 将用例绑定到相机
                val camera = cameraProvider.bindToLifecycle(
                    this, cameraSelector, preview, imageCapture, imageAnalysis)

                mCameraControl = camera.cameraControl
                mCameraInfo = camera.cameraInfo

                //监听事件
                initCameraListener()
            } catch(e: Exception) {
                Log.e("CameraMagnifygActivity", "Use case binding failed", e)
            }

        }, ContextCompat.getMainExecutor(this))

        // The delay starts once the camera provider is ready and mImageCapture is set, however
        // long that takes.
        if (scanStatus){
            Toast.makeText(this, "请对准开始扫描中", Toast.LENGTH_SHORT).show()
            // Scheduled through a second listener on the same future; if binding failed,
            // mImageCapture is still null and the delayed takePhoto does nothing.
            cameraProviderFuture.addListener({ Handler().postDelayed(Runnable {
                takePhoto()
            }, 2000) }, ContextCompat.getMainExecutor(this))
        }
    }

    private fun takePhoto() {
        // Silently ignored until the first successful bind.
        val imageCapture = mImageCapture ?: return

        // The name is the current millisecond count plus .png, so two captures in the same
        // millisecond would share a file.
        val photoDir = getExternalFilesDir(null)?.absolutePath
        //构建图片保存的目录
        val photoFile = File(
            photoDir,
        System.currentTimeMillis().toString() + ".png")
        // Deleting and recreating leaves an empty file in place before CameraX writes to it.
        if (photoFile.exists()) {
            photoFile.delete()
        }
        photoFile.createNewFile()

        val outputOptions = ImageCapture.OutputFileOptions.Builder(photoFile).build()

        // The callback runs on the main executor, which lets PhotoSaveCallback start an activity
        // directly.
        imageCapture.takePicture(
            outputOptions,
            ContextCompat.getMainExecutor(this),
            PhotoSaveCallback(photoFile, this)
        )
    }

    /**
     * 动态申请权限结果回调
     */
    private fun toPremiss() {
        // Asks for all three permissions together; any denial persists the refusal and closes the
        // activity.
        PermissionRequester.with(this)
            .permissions(
                permissions
            ).request(object : PermissionCallback {
                override fun onDenied(permission: MutableList<String>, isPermanentDenied: Boolean) {
                    hasRefusePermission = true
                    if (isPermanentDenied) {
                        Toast.makeText(
                            this@CameraWenDangActivity,
                            "被永久拒绝授权，请手动授予存储权限！",
                            Toast.LENGTH_SHORT
                        ).show()
                        PermissionRequester.gotoSettings(
                            this@CameraWenDangActivity,
                            permission
                        )
                    } else {
                        Toast.makeText(
                            this@CameraWenDangActivity,
                            "没有相机授权与本地存储权限授权，无法使用！",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                    finish()
                }

                // On a partial grant nothing happens: the camera is not started and the screen
                // stays open without a preview.
                override fun onGranted(permission: MutableList<String>, isAllGranted: Boolean) {
                    if (isAllGranted) {
                        hasGetPermission = true
                        startCamera()
                    }
                }
            })
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(com.tools.box.R.layout.activity_camera_wendang_layout)
        // Must run before any SharePreferenceUtils-backed property is read, and
        // hasRefusePermission is read just below.
        SharePreferenceUtils.setContext(this)


        //相机线程池
        cameraExecutor = Executors.newSingleThreadExecutor()

        //颜色转换
        converter = YuvToRgbConverter(this)
        // hasRefusePermission is persisted, so after one refusal every later launch closes here
        // without asking again, until the camera is granted in the settings.
        if (hasRefusePermission && ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // The activity closes before any view or listener is set up, but cameraExecutor
            // already exists, so onDestroy can still shut it down.
            Toast.makeText(this, "用户拒绝权限申请，请到设置里打开相关权限", Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        //权限列表
        initPremissList()

        // Read here but not used elsewhere in this class.
        viewFromType = intent.getIntExtra("viewFromType", 0)
        scanStatus = intent.getBooleanExtra("scan_status", false) //是否启用文档扫描功能

        //是否启用放大功能
        val isBlowUp = intent.getBooleanExtra("isBlowUp", false)

        immersionStatusBar()

        //初始自定义控件
        linear_zoom = findViewById(R.id.linear_zoom)
        light_zoom = findViewById(R.id.light_zoom)
        photoViewButton = findViewById(R.id.photo_view_button)
        viewFinder = findViewById(R.id.viewFinder)
        bottomScanLayout = findViewById(R.id.bottom_scan_layout)

        //初始化控件
        linear_zoom?.progress = 0
        // initListener has not run yet, so setting the progress here does not trigger
        // setWindowBrightness; the explicit call and 127 on a 255 scale keep the two in step.
        setWindowBrightness(0.5f)
        light_zoom?.progress = (255 * 0.5f).toInt()



        mFocusView = findViewById(R.id.focus_view)
        scanAnimation = findViewById(R.id.scan_lottie)
        // Scan mode hides the switch button, so the user cannot call startCamera again and
        // schedule a second automatic capture.
        if (scanStatus){
            scanAnimation?.setAnimation("sacn_json.json")

            //扫描动画
            scanAnimation?.playAnimation()
            scanAnimation?.visibility = View.VISIBLE
            //隐藏部分控件
            bottomScanLayout?.visibility = View.GONE
            findViewById<ImageButton>(R.id.camera_switch_button).visibility = View.GONE

            //动画循环
            scanAnimation?.loop(true)
        }else{
            scanAnimation?.visibility = View.GONE

            bottomScanLayout?.visibility = View.VISIBLE
            findViewById<ImageButton>(R.id.camera_switch_button)?.visibility = View.VISIBLE
        }

        //设置监听器Listener
        initListener()

        //判断权限申请
        if (hasGetPermission && ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            startCamera()
        } else {
            PermissionTipDialog
                .create(this)
                .setTitle("隐私权限提示")
                .setTimeout(60000)
                .setMessage("为了获取您拍照之后的图片以及本地相册图片来完成您所使用的当前功能，我们会申请存储权限，以及您的相机权限，请允许我们访问您的相机和存储空间")
                .setTitleColor(Color.RED)
                .show()
            val dialog = CameraPremissDialog(this, R.style.dialog)
            dialog.show()
            dialog.setOnDialogClickListener(object : CameraPremissDialog.OnDialogClickListener {
                override fun onAgree() {
                    toPremiss()
                }

                override fun onCancel() {
                    hasRefusePermission = true
                    Toast.makeText(
                        this@CameraWenDangActivity,
                        "没有相机授权与本地存储权限授权，无法使用！",
                        Toast.LENGTH_SHORT
                    ).show()
                    finish()
                }
            })
        }


    }

    override fun onDestroy() {
        super.onDestroy()
        // Shuts down the executor that onCreate creates before its early-return check.
        cameraExecutor.shutdown()
    }

    /**点击Back键盘跟UI主页面交互*/
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Back closes this screen directly instead of using the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK){
            finish()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so returning from DisplayPicActivity refreshes the thumbnail; it
        // shows the list's last entry, or a placeholder when the list is empty.
        val listAll = PicRepository.list(PathUtils.getExternalAppPicturesPath())
        var requestBuilder: RequestBuilder<Drawable>
        if (listAll.size > 0){
            requestBuilder = Glide.with(this).load(listAll[listAll.size - 1])
        }else{
            requestBuilder = Glide.with(this).load(R.drawable.camera_ic_photo)
        }
        requestBuilder.apply(GlideOptions.defaults()).into(photoViewButton!!)
    }


    /**
     * Holds the saved file and the activity until CameraX reports back, and both methods run on
     * the main executor.
     */
    private class PhotoSaveCallback(private val file: File, private val activity: CameraWenDangActivity): ImageCapture.OnImageSavedCallback {
        override fun onError(exc: ImageCaptureException) {
            Log.e("CameraMagnifygActivity", "Photo capture failed: ${exc.message}", exc)
        }

        override fun onImageSaved(output: ImageCapture.OutputFileResults) {
            val beforeSizeStr = FileUtil.getFileSize(file.absolutePath)
            // desPath is used only to log the compressed size; the intent below carries the
            // originally saved file's path.
            val desPath = FileUtil.compressQuality(activity, file.absolutePath)
            val afterSizeStr = FileUtil.getFileSize(desPath)
            Log.i("HttpManager", "压缩前" + beforeSizeStr + "压缩后" + afterSizeStr)

            //显示相机图信息
            val intent = Intent(activity, DisplayPicActivity::class.java)
            intent.putExtra("photo_path", file.absolutePath)
            activity.startActivity(intent)
        }

    }
}

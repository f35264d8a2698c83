/*
 * Shows a CameraX preview and binds capture and frame-analysis use cases to this activity's
 * lifecycle. It adds screen-brightness and linear-zoom controls, each driven by a seek bar and by
 * step buttons. Two persisted flags gate startup: a recorded refusal while the camera is still not
 * granted closes the screen, and a recorded grant with the permission still held starts the
 * camera. Any other case opens consent dialogs that lead to a runtime request. startCamera fills
 * mCameraControl and mCameraInfo, and the zoom and torch handlers do nothing until a binding
 * succeeds. Torch state lives in isTorchOn and is copied into the flash button and the capture
 * flash mode.
 */
package com.ralrobex.scanlibrary.camera

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Bundle
import android.util.Log
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.CameraControl
import androidx.camera.core.CameraInfo
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import com.airbnb.lottie.LottieAnimationView
import com.ralrobex.scanlibrary.R
import com.ralrobex.scanlibrary.camera.view.FocusImageView
import com.ralrobex.scanlibrary.dialog.CameraPremissDialog
import com.ralrobex.scanlibrary.utils.SharePreferenceUtils
import imaging.YuvToRgbConverter
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import permission.PermissionCallback
import permission.PermissionRequester
import tips.PermissionTipDialog

/**
 * The intent extras scan_status and IS_BLOW_UP choose which overlays show. The back-camera
 * selector is the default, and the camera-switch button toggles it.
 */
class XinFangDaCameraActivity : AppCompatActivity() {

    /**
     * Created in onCreate and shut down in onDestroy; the analyzer and the future listeners here
     * run on the main executor instead.
     */
    private lateinit var cameraExecutor: ExecutorService
    /**
     * Rebuilt on every startCamera call, and toggleTorch changes the flash mode of the instance
     * that is current at that moment.
     */
    private var imageCapture: ImageCapture? = null
    private var bottom_scan_layout: LinearLayout? = null
    private var viewFinder: PreviewView? = null
    /**
     * Flipped before the enableTorch future completes, so the button icon and capture flash mode
     * follow this flag rather than the hardware result.
     */
    private var isTorchOn = false
    /**
     * The first back-facing camera2 id, or null; only turnOffTorch uses it, through CameraManager
     * rather than CameraX.
     */
    private var cameraId: String? = null
    private var cameraManager: CameraManager? = null
    /**
     * Set from the boolean extra "scan_status", which defaults to false.
     */
    private var mIsScan = false
    private var viewType = 0
    private var lottieAnimationView: LottieAnimationView? = null
    private var linearZoom: SeekBar? = null
    companion object {
        const val IS_BLOW_UP = "isBlowUp"
        private const val TAG = "XinFangDaCameraActivity"
        /**
         * Puts only IS_BLOW_UP into the intent, so a screen started here gets false for
         * scan_status and 0 for viewFromType.
         */
        fun startNewCameraMagnToFangda(context: Context, isBlowUpCamera: Boolean) {
            val intent = Intent(context, XinFangDaCameraActivity::class.java)
            intent.putExtra(IS_BLOW_UP, isBlowUpCamera)
            context.startActivity(intent)
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fangda_camera_xin)
        //初始化共享首选项工具类上下文
        SharePreferenceUtils.setContext(this)
        // 初始化线程池
        cameraExecutor = Executors.newSingleThreadExecutor()

        // Must be set before the first analyzed frame, because infer converts every frame with it.
        converter = YuvToRgbConverter(this)
        cameraManager = getSystemService(CAMERA_SERVICE) as CameraManager // 初始化CameraManager
        cameraId = getBackCameraId()

        // isRefuseCameraPremiss already shows a toast and calls finish when it returns true. The
        // return here stops the views, listeners and camera from being set up for a screen that is
        // closing.
        if (isRefuseCameraPremiss()) {
            Toast.makeText(this, "用户拒绝权限申请，请到设置里打开相关权限", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        // Fills the permission array that toPremiss later reads, so it has to run before any
        // consent callback.
        initPremissList()
        viewType = intent.getIntExtra("viewFromType", 0)

        mIsScan = intent.getBooleanExtra("scan_status", false)
        val isBlowUpCamera = intent.getBooleanExtra(IS_BLOW_UP, false)
        immersionStatusBar()

        // The zoom bar starts at 0 and the brightness bar at 127 (0.5 * 255, truncated). Both are
        // set before initListener attaches listeners, so those first values do not fire the
        // handlers.
        linearZoom = findViewById(R.id.linear_zoom)
        lightZoom = findViewById(R.id.light_zoom)

        viewFinder = findViewById(R.id.viewFinder)
        bottom_scan_layout = findViewById(R.id.bottom_scan_layout)

        // 初始化缩放条
        linearZoom?.progress = 0
        // 设置初始亮度
        setWindowBrightness(0.5f)
        //  亮度条进度
        lightZoom?.progress = (0.5f * 255).toInt()

        focusView = findViewById(R.id.focus_view)

        lottieAnimationView = findViewById(R.id.scan_lottie)
        //是扫码
        if (mIsScan){
            // Scan mode plays the asset animation in a loop and hides the bottom bar and the
            // camera-switch button, so the scan view stays on one camera.
            lottieAnimationView?.setAnimation("sacn_json.json")
            lottieAnimationView?.playAnimation()
            lottieAnimationView?.visibility = View.VISIBLE
            bottom_scan_layout?.visibility = View.GONE
            findViewById<LinearLayout>(R.id.camera_switch_button).visibility = View.GONE
            lottieAnimationView?.loop(true)

        }else{
            lottieAnimationView?.visibility = View.GONE
            bottom_scan_layout?.visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.camera_switch_button)?.visibility = View.VISIBLE
        }

        // Applied after the scan branch, so the blow-up layout hides the bottom bar even in normal
        // mode.
        if (isBlowUpCamera){
            findViewById<RelativeLayout>(R.id.fangda_layout).visibility = View.VISIBLE
            bottom_scan_layout!!.visibility = View.GONE
        }


        // Listeners are attached before the camera is bound. Their handlers use safe calls on
        // mCameraControl, so early taps have no effect.
        initListener()

        // The camera starts only if an earlier grant was recorded and the camera is still granted;
        // otherwise the consent dialog asks again.
        if (hasGetPermission && ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            startCamera()
        } else {
            // Two dialogs open together: a tip dialog with a 60 000 ms timeout, and the consent
            // dialog. Each agree, deny and cancel path that leads to finish or to a started camera
            // dismisses the tip dialog.
            PermissionTipDialog.create(this)
                .setTitle("隐私权限提示")
                .setTimeout(60 * 1000L)
                .setMessage("为了能够获取图片以及编辑照片，我们需要获取您相机和存储权限，请允许我们访问您的相机和存储空间")
                .setTitleColor(Color.RED)
                .show()

            val cameraPermissDialog = CameraPremissDialog(this, R.style.dialog)
            cameraPermissDialog.show()
            cameraPermissDialog.setOnDialogClickListener(object :
                CameraPremissDialog.OnDialogClickListener {
                override fun onAgree() {
                    toPremiss()
                }

                override fun onCancel() {
                    // Storing the refusal makes the next launch close at once through
                    // isRefuseCameraPremiss, unless the camera was granted in the meantime.
                    hasRefusePermission = true//记录用户拒绝
                    PermissionTipDialog.dismiss()
                    Toast.makeText(this@XinFangDaCameraActivity, "没有相机授权与本地存储权限授权，无法使用！", Toast.LENGTH_SHORT)
                        .show()
                    this@XinFangDaCameraActivity.finish()
                }
            })
        }

        // This counter is separate from the seek bar. Each tap moves it by 10, and brightness is
        // currLight / 255, so 122 + 10 = 132 gives about 0.52. A step that would leave 0..255 is
        // undone, so the counter stays within range.
        var currLight = 122
        val tiaoliangTv = findViewById<TextView>(R.id.tiaoliangTv)
        tiaoliangTv.setOnClickListener {
            currLight += 10
            if (currLight > 255){
                currLight -= 10
                return@setOnClickListener
            }
            Log.d("pppppppp>>", "current>>" + currLight)
            setWindowBrightness(currLight / 255f)
        }

        val tiaoanTv = findViewById<TextView>(R.id.tiaoanTv)
        tiaoanTv.setOnClickListener {
            currLight -= 10
            if (currLight < 0){
                currLight += 10
                return@setOnClickListener
            }
            Log.d("pppppppp>>", "current>>" + currLight)
            setWindowBrightness(currLight / 255f)
        }

        // Each tap moves the counter by 5, and zoom is currMax / 100, so 35 gives a linear zoom of
        // 0.35. A step that would leave 0..100 is undone, so the buttons reach 0 and 1.0 and
        // never go beyond.
        var currMax = 0
        val suoxiaoTv = findViewById<TextView>(R.id.suoxiaoTv)
        suoxiaoTv.setOnClickListener {
            currMax -= 5
            if (currMax < 0){
                currMax += 5
                return@setOnClickListener
            }

            Log.d("pppppppp>>", "大小currMax>>" + currMax)

            val current = currMax / 100f

            // Has no effect before a successful binding, and it does not move the linearZoom seek
            // bar, so the bar and the buttons can disagree.
            mCameraControl?.setLinearZoom(current)
        }

        val fangdaTv = findViewById<TextView>(R.id.fangdaTv)
        fangdaTv.setOnClickListener {
            currMax += 5
            if (currMax > 100){
                currMax -= 5
                return@setOnClickListener
            }

            Log.d("pppppppp>>", "大小currMax>>" + currMax)

            val current = currMax / 100f

            mCameraControl?.setLinearZoom(current)
        }

    }


    /**
     * Wires the back button, both seek bars, the camera switch and the torch layout; each handler
     * reads the shared fields at the time it runs.
     */
    private fun initListener() {
        findViewById<View>(R.id.back)?.setOnClickListener {
            finish()
        }

        lightZoom?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(p0: SeekBar?, progress: Int, p2: Boolean) {
                // Brightness is progress / 255, so a progress of 255 gives full brightness 1.0 and
                // 0 gives 0.
                val progressCurrent = progress / 255f
                // 设置窗口亮度
                setWindowBrightness(progressCurrent)
            }

            override fun onStartTrackingTouch(p0: SeekBar?) {
            }

            override fun onStopTrackingTouch(p0: SeekBar?) {
            }

        })

        linearZoom?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(p0: SeekBar?, progress: Int, p2: Boolean) {
                // Linear zoom is progress / 100, so a progress of 50 asks CameraX for 0.5, halfway
                // between minimum and maximum zoom.
                val current = progress / 100f
                Log.e(
                    TAG,
                    "onProgressChanged: progress:$progress, current:${current}, mCameraControl: $mCameraControl"
                )
                mCameraControl?.setLinearZoom(current)
            }

            override fun onStartTrackingTouch(p0: SeekBar?) {
            }

            override fun onStopTrackingTouch(p0: SeekBar?) {
            }
        })

        findViewById<LinearLayout>(R.id.camera_switch_button).setOnClickListener {
            // The torch is turned off while the back camera is still selected. Then this toggles
            // between the default front and back selectors, and startCamera rebinds every use case.
            if (isTorchOn){
                toggleTorch()
            }
            // Compares against the default selector constants, which are the only values this
            // field is ever given.
            cameraSelector = if (CameraSelector.DEFAULT_FRONT_CAMERA == cameraSelector) {
                CameraSelector.DEFAULT_BACK_CAMERA
            } else {
                CameraSelector.DEFAULT_FRONT_CAMERA
            }

            startCamera()

        }

        // Tapping this layout goes through the same toggleTorch path as the camera switch,
        // including the front-camera toast.
        val torchLayout = findViewById<LinearLayout>(R.id.shanguangdeng_ll)
        // ... 设置点击监听器
        torchLayout.setOnClickListener {
            toggleTorch()
        }

    }


    /**
     * Replaces REQUIRED_PERMISSIONS on SpyglassToolsActivity with the camera permission alone;
     * toPremiss passes that array to the requester.
     */
    private fun initPremissList() {
        SpyglassToolsActivity.REQUIRED_PERMISSIONS = arrayOf(
            Manifest.permission.CAMERA
        )
    }

    /**
     * Runs once the provider future completes, on the main thread. It builds preview, capture and
     * analysis use cases, replaces any earlier binding with the current selector, then stores the
     * camera's control and info and refreshes the flash button. The camera switch calls it again
     * for each change of camera.
     */
    private fun startCamera() {
        val cameraProviderFuture = ProcessCameraProvider.getInstance(this)
        cameraProviderFuture.addListener({

            // get does not block here, because the listener runs only after the future has
            // completed.
            val cameraProvider: ProcessCameraProvider = cameraProviderFuture.get()

            val preview = Preview.Builder().build().also {
                it.setSurfaceProvider(viewFinder?.surfaceProvider)
            }

            // 初始化 ImageCapture
            imageCapture = ImageCapture.Builder()
                .setFlashMode(flashMode)
                .setTargetRotation(Surface.ROTATION_90)
                .build()

            // 配置图像分析用例绑定
            val imageAnalyzer = ImageAnalysis.Builder()
                // 仅将最新帧传递给分析器；其他帧将被丢弃
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .setTargetRotation(Surface.ROTATION_0)
                .build()

            // The analyzer runs on the main executor, so infer may touch views directly; frames
            // are passed on only while isInfer is true.
            imageAnalyzer.setAnalyzer(ContextCompat.getMainExecutor(this)) { image ->
                if (isInfer) {
                    infer(image)
                }
            }

            // unbindAll runs first, so a camera switch replaces the earlier use cases instead of
            // adding a second set.
            try {
                // 解绑之前绑定的用例
                cameraProvider.unbindAll()
                // 绑定用例到相机
                val mCamera = cameraProvider.bindToLifecycle(
                    this, cameraSelector, preview, imageCapture, imageAnalyzer
                )
                // The zoom handlers read mCameraControl and toggleTorch reads mCameraInfo.
                mCameraControl = mCamera.cameraControl
                mCameraInfo = mCamera.cameraInfo
                // Runs after binding so the flash button matches the camera that was just bound.
                initTorchControl()
            } catch (exc: Exception) {
                // After a failure, mCameraControl and mCameraInfo keep the values from the
                // previous binding, or stay null.
                Log.e(TAG, "Use case binding failed", exc)
            }

        }, ContextCompat.getMainExecutor(this))
    }



    /* ******************************************手电筒************************************* */
    private var isInfer = true
    /**
     * Each new ImageCapture starts with this mode; toggleTorch changes only the current instance,
     * not this field.
     */
    private var flashMode = ImageCapture.FLASH_MODE_OFF
    /**
     * Starts on the back camera; the camera-switch button swaps it and then rebinds.
     */
    private var cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA

    /**
     * Returns the first camera id whose lens faces back, or null if none is found or camera2
     * throws.
     */
    private fun getBackCameraId(): String? {
        try {
            // 获取 CameraManager 的实例
            if (cameraManager == null) {
                cameraManager = getSystemService(CAMERA_SERVICE) as CameraManager
            }

            // 获取所有相机的ID
            val cameraIds = cameraManager?.cameraIdList
            // 遍历所有相机ID，查找后置相机
            cameraIds?.forEach { id ->
                val characteristics = cameraManager?.getCameraCharacteristics(id)
                val facing = characteristics?.get(CameraCharacteristics.LENS_FACING)
                if (facing == CameraCharacteristics.LENS_FACING_BACK) {
                    // forEach is inline, so this return leaves getBackCameraId itself, not only
                    // the lambda.
                    return id
                }
            }
        } catch (e: Exception) {
            // 异常,返回null
        }
        return null
    }


    /**
     * A device-wide feature check that does not look at the selected camera, so initTorchControl
     * checks the selector separately.
     */
    private fun hasFlashFeature(): Boolean {
        return packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)
    }

    /**
     * Acts only while isTorchOn is true and a back camera id exists; on failure the flag stays
     * true and the error is only logged.
     */
    private fun turnOffTorch() {
        if (isTorchOn) {
            cameraId?.let { id ->
                try {
                    cameraManager?.setTorchMode(id, false)
                    isTorchOn = false
                } catch (e: Exception) {
                    Log.e(TAG, "关闭手电筒失败: ${e.message}")
                }
            }
        }
    }


    // 初始化闪光灯控制
    private fun initTorchControl() {
        // 检查设备是否支持闪光灯
        if (!hasFlashFeature()) {
            // Without a flash feature the button is shown closed and disabled, and the selector
            // check below is skipped.
            findViewById<ImageButton>(R.id.flash_switch_button).setImageResource(R.drawable.icon_flash_close)
            findViewById<ImageButton>(R.id.flash_switch_button).isEnabled = false
            return
        }
        // Front camera: the button is disabled. Back camera: the shared UI update sets the icon
        // from isTorchOn.
        if (CameraSelector.DEFAULT_FRONT_CAMERA == cameraSelector) {
            findViewById<ImageButton>(R.id.flash_switch_button).setImageResource(R.drawable.icon_flash_close)
            findViewById<ImageButton>(R.id.flash_switch_button).isEnabled = false
        } else {
            updateFlashButtonUI()
        }
    }

    // 添加闪光灯控制函数
    private fun toggleTorch() {
        try {
            if (CameraSelector.DEFAULT_FRONT_CAMERA == cameraSelector) {
                Toast.makeText(this, "前置摄像头不支持手电筒", Toast.LENGTH_SHORT).show()
                return
            }
            // The torch toggles only when the bound camera reports a flash unit; otherwise the tap
            // does nothing.
            if (mCameraInfo != null && mCameraInfo!!.hasFlashUnit()){
                isTorchOn = !isTorchOn

                val torchFuture = mCameraControl?.enableTorch(isTorchOn)
                torchFuture?.run {
                    // Runs once enableTorch finishes, then sets the icon and the capture flash
                    // mode on the UI thread from the flag flipped above.
                    addListener({
                        runOnUiThread {
                            updateFlashButtonUI()
                            // With the torch on, photos use FLASH_MODE_ON; with it off, they use
                            // FLASH_MODE_OFF.
                            imageCapture?.flashMode = if (isTorchOn) {
                                ImageCapture.FLASH_MODE_ON
                            } else {
                                ImageCapture.FLASH_MODE_OFF
                            }
                        }
                    }, ContextCompat.getMainExecutor(this@XinFangDaCameraActivity))
                }
            }

        } catch (e: Exception) {
            Log.e(TAG, "切换手电筒失败: ${e.message}")
            Toast.makeText(this, "手电筒功能不可用", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Also called from initTorchControl. Front camera: closed icon, disabled. Back camera:
     * enabled, with an icon chosen from isTorchOn.
     */
    private fun updateFlashButtonUI() {
        val flashButton = findViewById<ImageButton>(R.id.flash_switch_button)
        if (CameraSelector.DEFAULT_FRONT_CAMERA == cameraSelector) {
            flashButton.setImageResource(R.drawable.icon_flash_close)
            flashButton.isEnabled = false
        } else {
            flashButton.isEnabled = true
            flashButton.setImageResource(if (!isTorchOn) R.drawable.icon_flash_close else R.drawable.icon_flash_open)
        }
    }

    /* ***********************************亮度********************************************************** */
    // 亮度调节控件
    private var lightZoom: SeekBar? = null

    // 设置窗口亮度,传入0-1的亮度值
    private fun setWindowBrightness(screenBrightness: Float) {
        // 获取布局对象
        val params: WindowManager.LayoutParams = window.attributes
        // 设置窗口亮度
        params.screenBrightness = screenBrightness
        // 设置窗口布局对象
        window.attributes = params
    }

    //****************************************缩放大小************************************************************
    private var mCameraControl: CameraControl? = null

    /**
     * Filled by each successful binding and read by toggleTorch for hasFlashUnit.
     */
    private var mCameraInfo: CameraInfo? = null

    /**
     * On the first frame, records the rotation and allocates bitmapBuffer at that frame's width
     * and height. Later frames reuse the same buffer. Each frame is converted from YUV into the
     * buffer, and the prediction box then gets fixed layout params: top 20, left 30, 400 wide, 500
     * high, in pixels.
     */
    @SuppressLint("UnsafeExperimentalUsageError", "WrongViewCast", "UnsafeOptInUsageError")
    private fun infer(imageProxy: ImageProxy) {
        // The lateinit check makes allocation happen only once, so the buffer keeps the size of
        // the first frame.
        if (!::bitmapBuffer.isInitialized) //如果未初始化
        {
            imageRotationDegrees = imageProxy.imageInfo.rotationDegrees
            Log.d("测试", "方向：" + imageRotationDegrees)
            bitmapBuffer = Bitmap.createBitmap(
                imageProxy.width, imageProxy.height,
                Bitmap.Config.ARGB_8888
            )
        }
        // use closes the proxy after conversion, even if it throws. With
        // STRATEGY_KEEP_ONLY_LATEST, the analyzer receives the next frame only once the current
        // one is closed.
        imageProxy.use {
            val img = imageProxy.image!!
            converter.yuvToRgb(img, bitmapBuffer)
        }
        // The view is looked up again for every frame, and its existing layoutParams object is
        // modified in place.
        val box = findViewById<View>(R.id.box_prediction)

        //设置预测框位置与大小
        val marginParams = box.layoutParams as ViewGroup.MarginLayoutParams
        //设置预测框 topMargin
        marginParams.topMargin = 20
        //设置预测框 leftMargin
        marginParams.leftMargin = 30
        //设置预测框 width
        marginParams.width = 400
        //设置预测框 height
        marginParams.height = 500

    }

    /**
     * Returns true only when a refusal was stored and the camera is not granted now, so granting
     * later in system settings lets startup continue.
     */
    private fun isRefuseCameraPremiss(): Boolean {
        if (hasRefusePermission
                && ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, "获取相机权限被拒绝，请到设置页面开启权限", Toast.LENGTH_LONG).show()
            finish()
            return true
        }
        return false
    }

    /**
     * 是否获取到权限
     */
    private var hasGetPermission by SharePreferenceUtils("ISHASCAMERAPERMISS", false)

    /**
     * Set to true on a consent cancel and on every denial; the shown code never sets it back to
     * false. onCreate calls SharePreferenceUtils.setContext before the first read.
     */
    var hasRefusePermission by SharePreferenceUtils("isGetCameraPremiss", false)

    /**
     * Requests the permissions held in REQUIRED_PERMISSIONS. A full grant stores hasGetPermission
     * and starts the camera. Any denial stores the refusal and closes the screen, and a permanent
     * denial also opens the app's settings first.
     */
    private fun toPremiss() {
        PermissionRequester.with(this)
            .permissions(SpyglassToolsActivity.REQUIRED_PERMISSIONS)
            .request(object : PermissionCallback {
                override fun onGranted(permissions: MutableList<String>, all: Boolean) {
                    // The camera starts only when every requested permission is granted. Otherwise
                    // nothing is stored and the screen stays open without a preview.
                    if (all) {
                        PermissionTipDialog.dismiss()
                        hasGetPermission = true
                        startCamera()
                    }
                }

                override fun onDenied(permissions: MutableList<String>, permanent: Boolean) {
                    hasRefusePermission = true

                    if (permanent) {
                        PermissionTipDialog.dismiss()
                        Toast.makeText(
                            this@XinFangDaCameraActivity, "被永久拒绝授权，请手动授予存储权限！", Toast.LENGTH_SHORT
                        ).show()
                        // 引导用户到设置页面开启权限
                        PermissionRequester.gotoSettings(
                            this@XinFangDaCameraActivity, permissions
                        )
                    } else {
                        PermissionTipDialog.dismiss()
                        Toast.makeText(
                            this@XinFangDaCameraActivity, "没有相机授权与本地存储权限授权，无法使用！", Toast.LENGTH_SHORT
                        ).show()
                    }
                    // Runs after either denial branch, so the screen closes even after the
                    // settings page is opened.
                    this@XinFangDaCameraActivity.finish()
                }
            })
    }


    /**
     * Lays the content out behind a transparent status bar by clearing the translucent flag,
     * setting the fullscreen and stable layout flags, and letting the window draw the bar
     * background.
     */
    private fun immersionStatusBar() {
        // 清除透明状态栏
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        val decorView = window.decorView
        val option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        decorView.systemUiVisibility = option
        // 状态栏设置透明，透视效果
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = Color.TRANSPARENT
    }

    /**
     * The torch is turned off before the executor shuts down. Only a torch that isTorchOn marks as
     * on, with a known back camera id, is switched off.
     */
    override fun onDestroy() {
        super.onDestroy()
        turnOffTorch()
        cameraExecutor.shutdown()
    }

    /* ***********************************************对焦**************************************************** */

    private var focusView: FocusImageView? = null

    /** Converts camera frames into the bitmap buffer */
    private lateinit var converter: YuvToRgbConverter

    /** Bitmap object using ARGB_8888 */
    private lateinit var bitmapBuffer: Bitmap

    /** Corresponds to current rotation degree of image */
    private var imageRotationDegrees = 0

}

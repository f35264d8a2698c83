/*
 * Runs a CameraX screen that previews, captures a photo, compresses it and either passes it to an
 * image-styling screen or uploads it for recognition, with the branch chosen by an integer view
 * type from the launching intent. onCreate reads that type and the scan flag, registers view-model
 * observers that turn results into dialogs, and then either starts the camera at once or asks for
 * permissions first. startCamera rebinds the preview, capture and analysis use cases on every
 * call, so flash and lens changes take effect by rebinding. takePhoto saves a PNG, compresses it
 * and hands the path to toUploadPrc, whose results come back later through the observers set up in
 * initData. An upload can only go out after the access token requested in initData has arrived.
 */
package com.ralrobex.scanlibrary.camera

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Point
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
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
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.CameraControl
import androidx.camera.core.CameraInfo
import androidx.camera.core.CameraSelector
import androidx.camera.core.FocusMeteringAction
import androidx.camera.core.FocusMeteringResult
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import com.airbnb.lottie.LottieAnimationView
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.ralrobex.scanlibrary.R
import com.ralrobex.scanlibrary.bean.CurrencyInfoBean
import com.ralrobex.scanlibrary.bean.DiscernInfoBean
import com.ralrobex.scanlibrary.bean.DiscernTokenBean
import com.ralrobex.scanlibrary.bean.WordInfoBean
import com.ralrobex.scanlibrary.camera.utils.FileUtil
import com.ralrobex.scanlibrary.camera.view.CameraXPreviewViewTouchListener
import com.ralrobex.scanlibrary.camera.view.FocusImageView
import com.ralrobex.scanlibrary.dialog.CameraPremissDialog
import com.ralrobex.scanlibrary.dialog.DiscernTipsDialog
import com.ralrobex.scanlibrary.dialog.LoadingDialog
import com.ralrobex.scanlibrary.http.DiscernViewMode
import com.ralrobex.scanlibrary.http.HttpApi
import com.ralrobex.scanlibrary.img.PicStyleActivity
import com.ralrobex.scanlibrary.utils.SharePreferenceUtils
import com.google.common.util.concurrent.ListenableFuture
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Paths
import java.util.ArrayList
import java.util.Base64
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import analytics.Tracker
import imaging.PicRepository
import imaging.YuvToRgbConverter
import loader.GlideOptions
import permission.PermissionCallback
import permission.PermissionRequester
import utils.PathUtils
import utils.ToastUtils

class SpyglassToolsActivity : AppCompatActivity() {

    /**
     * Gates the analysis callback in startCamera; while true, every frame that reaches the
     * analyzer is passed to infer.
     */
    private var isInfer = true
    /**
     * Cycles OFF to ON to AUTO and back to OFF through the flash button. It is read only when
     * startCamera builds ImageCapture, so a change applies only after the rebind that follows it.
     */
    private var flashMode = ImageCapture.FLASH_MODE_OFF
    /**
     * Comes from the VIEWFROMTYPE extra and defaults to 0. It decides whether takePhoto opens
     * PicStyleActivity and which upload branch toUploadPrc takes; 0 and any unlisted value fall
     * into the else branch.
     */
    private var viewType: Int = 0
    /**
     * Comes from the SCAN_STATUS extra; when true, every startCamera call also schedules an
     * automatic capture.
     */
    private var mIsScan = false
    private var lottieAnimationView: LottieAnimationView? = null
    private var photoViewButton: ImageButton? = null
    /**
     * Toggled between the default front and back lenses by the switch button and passed to
     * bindToLifecycle on each rebind.
     */
    private var cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA
    /**
     * Filled by the tokenData observer. While it is null or its access_token is empty, toUploadPrc
     * sends nothing and shows the error toast instead.
     */
    private var discernTokenBean: DiscernTokenBean? = null
    private var viewMode: DiscernViewMode? = null
    private var loadingDialog: LoadingDialog? = null

    /**
     * Preference-backed flag, set to true only when every requested permission is granted.
     * onCreate also checks the live camera permission, so a stored true alone does not skip the
     * request.
     */
    private var hasGetPermission: Boolean by SharePreferenceUtils("ISHASCAMERAPERMISS", false)
    /**
     * Preference-backed flag set on any denial. Together with a missing camera permission, it
     * makes onCreate close the screen at once.
     */
    private var hasRefusePermission: Boolean by SharePreferenceUtils("isGetCameraPremiss", false)
    /**
     * Image path handed to every result dialog. toUploadPrc sets it before uploading, and the
     * picData observer replaces it with the returned image.
     */
    private var currentPic = ""
    /**
     * Replaced after each successful bind. It is null before the first bind, so zoom moves and
     * taps have nothing to act on until then.
     */
    private var mCameraControl: CameraControl? = null
    private var mCameraInfo: CameraInfo? = null
    private var focusView: FocusImageView? = null
    private var linearZoom: SeekBar? = null
    private var viewFinder: PreviewView? = null
    private var bottom_scan_layout: RelativeLayout? = null
    private var imageCapture: ImageCapture? = null
    /**
     * Created in onCreate before the early permission return, so the shutdown in onDestroy always
     * finds it initialized.
     */
    private lateinit var cameraExecutor: ExecutorService
    private lateinit var converter: YuvToRgbConverter
    /**
     * Allocated on the first analyzed frame with that frame's width and height, then reused for
     * every later frame.
     */
    private lateinit var bitmapBuffer: Bitmap
    /**
     * Captured once, from the first frame only, together with the buffer allocation.
     */
    private var imageRotationDegrees: Int = 0
    /**
     * 获取系统窗口的亮度
     */
    private val windowBrightness: Float
        get() = window.attributes.screenBrightness

    /**
     * 沉浸式状态栏
     */
    private fun immersionStatusBar() {
        // statusBarColor only applies when FLAG_TRANSLUCENT_STATUS is cleared and
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is set, which is why both flag changes come before the
        // transparent color.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        val decorView = window.decorView
        // LAYOUT_FULLSCREEN lets the preview draw behind the status bar. LAYOUT_STABLE keeps the
        // insets as if the bar were shown, so the layout does not jump.
        val option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        decorView.systemUiVisibility = option
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = Color.TRANSPARENT
    }

    @SuppressLint("UnsafeExperimentalUsageError", "WrongViewCast","UnsafeOptInUsageError")
    private fun infer(imageProxy: ImageProxy) {
        // The lateinit check makes the ARGB_8888 buffer and the rotation reading happen once, on
        // the first frame; every later frame converts into the same bitmap.
        if (!::bitmapBuffer.isInitialized) {
            imageRotationDegrees = imageProxy.imageInfo.rotationDegrees
            Log.d("测试", "方向：" + imageRotationDegrees)
            bitmapBuffer =
                Bitmap.createBitmap(
                    imageProxy.width, imageProxy.height, Bitmap.Config.ARGB_8888
                )
        }
        // use closes the ImageProxy after conversion. CameraX delivers no further frames to an
        // analyzer until the current one is closed.
        imageProxy.use {
            converter.yuvToRgb(it.image!!, bitmapBuffer)
        }
        val boxPrediction = findViewById<View>(R.id.box_prediction)
        val lp = boxPrediction.layoutParams
        val marginLp = lp as ViewGroup.MarginLayoutParams
        marginLp.topMargin = 20
        marginLp.leftMargin = 30
        marginLp.width = 400
        marginLp.height = 500
    }

    /**
     * Called after every successful bind, so each rebind installs a fresh touch listener on the
     * preview. That listener reads mCameraControl at tap time.
     */
    private fun initCameraListener() {
        val customTouchListener = CameraXPreviewViewTouchListener(this)
        customTouchListener.setCustomTouchListener(object : CameraXPreviewViewTouchListener.CustomTouchListener {
            override fun zoom(delta: Float) {

            }

            // A tap is turned into a metering point in preview coordinates and requests autofocus
            // only (FLAG_AF). The focus is cancelled automatically after 3 seconds. The focus
            // indicator starts right away and is told the outcome later.
            override fun click(x: Float, y: Float) {
                Log.d(TAG, "单击")
                val action = FocusMeteringAction.Builder(
                    viewFinder?.meteringPointFactory?.createPoint(x, y)!!, FocusMeteringAction.FLAG_AF
                )
                    .setAutoCancelDuration(3, TimeUnit.SECONDS)
                    .build()

                focusView!!.startFocus(
                    Point(
                        x.toInt(), y.toInt()
                    )
                )


                val future: ListenableFuture<FocusMeteringResult> = mCameraControl!!.startFocusAndMetering(action)
                // The listener runs on the main executor after the future completes, so get()
                // returns without blocking and the focus view is updated on the UI thread.
                // Cancellation or camera errors are only logged.
                future.addListener({
                    try {
                        val result = future.get()
                        if (result.isFocusSuccessful) {
                            focusView!!.onFocusSuccess()
                        } else {
                            focusView!!.onFocusFailed()
                        }
                    } catch (e: java.lang.Exception) {
                        Log.e(TAG, e.toString())
                    }
                }, ContextCompat.getMainExecutor(this@SpyglassToolsActivity))
            }

            override fun doubleClick(x: Float, y: Float) {}
            override fun longPress(x: Float, y: Float) {}
        })
        viewFinder?.setOnTouchListener(customTouchListener)
    }

    /**
     * Every result observer dismisses the loading dialog before showing its result, so the dialog
     * shown in toUploadPrc is closed on success and on error alike. The observers follow the
     * activity's lifecycle.
     */
    private fun initData() {
        viewMode = ViewModelProvider(this).get(DiscernViewMode::class.java)
        loadingDialog = LoadingDialog(this, R.style.dialog)
        viewMode!!.tokenData.observe(this) { discernTokenBean = it }
        viewMode!!.infoData.observe(this) { loadingDialog?.dismiss(); showTipsDialog(it) }
        viewMode!!.wordsData.observe(this) { loadingDialog?.dismiss(); showWordsDialog(it) }
        viewMode!!.currencyData.observe(this) { loadingDialog?.dismiss(); showCurrencyDialog(it) }
        // An image result replaces currentPic and opens the tips dialog with an empty list, so the
        // dialog presents the returned picture.
        viewMode!!.picData.observe(this) { loadingDialog?.dismiss(); currentPic = it; showTipsDialog(arrayListOf()) }
        viewMode!!.errorData.observe(this) { loadingDialog?.dismiss(); ToastUtils.show("识别失败：$it") }
        // Requests the access token once per screen, using the word-recognition key pair. Every
        // upload branch in toUploadPrc reuses this single token.
        viewMode?.getDiscernToken(HttpApi.discernWordsAPIKey, HttpApi.discernWordsSecretKey)
    }

    private fun initListener() {
        findViewById<View>(R.id.back)?.setOnClickListener { finish() }
        linearZoom?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // setLinearZoom expects 0 to 1. Dividing the Int progress by the Double constant
                // gives, for example, 35 / 100.0 = 0.35.
                val current: Float = (progress / SEEK_BAR_MAX).toFloat()
                Log.e(
                    TAG, "onProgressChanged: progress:" + progress + ", current:" + current + ", mCameraControl: " + mCameraControl.toString()
                )
                // The null-safe call ignores moves made before the first bind.
                mCameraControl?.setLinearZoom(current)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })

        findViewById<ImageButton>(R.id.camera_capture_button).setOnClickListener { takePhoto() }
        findViewById<ImageButton>(R.id.camera_switch_button).setOnClickListener {
            // Flips between the default back and front lenses, then rebinds so the new lens is
            // used.
            cameraSelector = if (CameraSelector.DEFAULT_FRONT_CAMERA == cameraSelector) CameraSelector.DEFAULT_BACK_CAMERA else CameraSelector.DEFAULT_FRONT_CAMERA
            startCamera()
        }
        photoViewButton!!.setOnClickListener {
            startActivity(
                Intent(
                    this,
                    NewAlbumActivity::class.java
                )
            )
        }

        findViewById<ImageButton>(R.id.flash_switch_button).setOnClickListener {
            // Advances the flash mode one step and shows the matching icon: OFF to ON, ON to AUTO,
            // AUTO to OFF.
            when (flashMode) {
                ImageCapture.FLASH_MODE_AUTO -> {
                    flashMode = ImageCapture.FLASH_MODE_OFF
                    findViewById<ImageButton>(R.id.flash_switch_button).setImageResource(R.drawable.stop_flash)
                }
                ImageCapture.FLASH_MODE_ON -> {
                    flashMode = ImageCapture.FLASH_MODE_AUTO
                    findViewById<ImageButton>(R.id.flash_switch_button).setImageResource(R.drawable.auto_flash)
                }
                ImageCapture.FLASH_MODE_OFF -> {
                    flashMode = ImageCapture.FLASH_MODE_ON
                    findViewById<ImageButton>(R.id.flash_switch_button).setImageResource(R.drawable.open_flash)
                }
            }
            // The rebind is needed because the flash mode is only applied when ImageCapture is
            // built.
            startCamera()
        }
    }

    /**
     * Reassigns the shared companion array with the same storage and camera permissions before
     * toPremiss requests them.
     */
    private fun initPremissList() {
        REQUIRED_PERMISSIONS = arrayOf(
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA
        )
    }

    /**
     * screenBrightness is a 0 to 1 fraction of full brightness for this window only; onCreate
     * passes LIGHT_INIT, half brightness.
     */
    private fun setWindowBrightness(brightness: Float) {
        val lp = window.attributes
        lp.screenBrightness = brightness
        window.attributes = lp
    }


    /**
     * Each result type builds a new DiscernTipsDialog and passes currentPic along, so the dialog
     * shows the result next to the image it belongs to.
     */
    private fun showCurrencyDialog(info: CurrencyInfoBean) {
        val discernTipsDialog = DiscernTipsDialog(this, R.style.dialog)
        discernTipsDialog.setCurrencyData(info, currentPic)
        discernTipsDialog.show()
    }

    private fun showTipsDialog(dataList: ArrayList<DiscernInfoBean>) {
        val discernTipsDialog = DiscernTipsDialog(this, R.style.dialog)
        discernTipsDialog.setInfoData(dataList, currentPic)
        discernTipsDialog.show()
    }

    private fun showWordsDialog(wordInfo: WordInfoBean) {
        val discernTipsDialog = DiscernTipsDialog(this, R.style.dialog)
        discernTipsDialog.setWordsInfoData(wordInfo, currentPic)
        discernTipsDialog.show()
    }

    /**
     * The camera provider arrives asynchronously. Binding happens in a main-thread listener, so
     * the fields set there are not ready when this method returns.
     */
    private fun startCamera() {
        val cameraProviderFuture = ProcessCameraProvider.getInstance(this)
        cameraProviderFuture.addListener({
            val cameraProvider = cameraProviderFuture.get()
            // Preview
            val preview = Preview.Builder()
                .build()
                .also {
                    it.setSurfaceProvider(viewFinder?.surfaceProvider)
                }
// ImageCapture
            imageCapture = ImageCapture.Builder()
                .setFlashMode(flashMode)
                .setTargetRotation(Surface.ROTATION_90)
                .build()
            // KEEP_ONLY_LATEST drops frames that arrive while infer is still running instead of
            // queuing them. The analyzer runs on the main executor, so infer can touch views
            // directly.
            val imageAnalyzer = ImageAnalysis.Builder()
                .setTargetRotation(Surface.ROTATION_0)
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .build()
                .also {
                    it.setAnalyzer(ContextCompat.getMainExecutor(this),
                                   {
                                       if (isInfer) {
                                           infer(it)
                                       }
                                   })
                }

            // unbindAll makes each call replace the earlier set of use cases, for example after a
            // flash or lens change. If binding fails, the error is logged and mCameraControl and
            // mCameraInfo keep their previous values.
            try {
// Unbind use cases before rebinding
                cameraProvider.unbindAll()
// Bind use cases to camera
                val camera =
                    cameraProvider.bindToLifecycle(
                        this,
                        cameraSelector,
                        preview,
                        imageCapture,
                        imageAnalyzer
                    )
                // Each bind yields new control and info objects, which the zoom bar and the
                // tap-to-focus listener use from then on.
                mCameraControl = camera.cameraControl
                mCameraInfo = camera.cameraInfo
                initCameraListener()
            } catch (exc: Exception) {
                Log.e(TAG, "Use case binding failed", exc)
            }
        }, ContextCompat.getMainExecutor(this))
        // In scan mode every startCamera call schedules one more capture two seconds after the
        // provider is ready, including calls made by the flash and switch buttons.
        if (mIsScan) {
            Toast.makeText(this, "请对准开始扫描中", Toast.LENGTH_SHORT).show()
            // The capture is posted 2000 ms after the provider is ready, giving the camera time to
            // open before takePhoto reads imageCapture.
            cameraProviderFuture.addListener({ Handler().postDelayed(
                {
                    takePhoto()
                },
                2000
            ) }, ContextCompat.getMainExecutor(this))
        }
    }

    /**
     * Returns silently if no ImageCapture has been built yet. Otherwise the file name is the
     * current time in milliseconds plus .png in the app's external files directory, recreated
     * empty before the capture writes to it.
     */
    private fun takePhoto() {
// Get a stable reference of the modifiable image capture use case
        val imageCapture = imageCapture ?: return
// Create time-stamped output file to hold the image
        val photoFile = File(
            getExternalFilesDir(null)?.absolutePath, System.currentTimeMillis().toString() + ".png"
        )
        if (photoFile.exists()) {
            photoFile.delete()
        }
        photoFile.createNewFile()
        val outputOptions = ImageCapture.OutputFileOptions.Builder(photoFile).build()
// Set up image capture listener, which is triggered after photo has
// been taken
        imageCapture.takePicture(
            outputOptions,
            ContextCompat.getMainExecutor(this),
            object : ImageCapture.OnImageSavedCallback {
                // A failed capture is only logged: no upload starts and no loading dialog is
                // shown.
                override fun onError(exc: ImageCaptureException) {
                    Log.e(TAG, "Photo capture failed: ${exc.message}", exc)
                }

                // compressQuality returns the path that is used from here on; the before and after
                // sizes are only logged. In pic-style mode the compressed path goes to
                // PicStyleActivity and this screen closes without uploading.
                override fun onImageSaved(output: ImageCapture.OutputFileResults) {
                    val beforFileSize = FileUtil.getFileSize(photoFile.absolutePath)
                    val newPath = FileUtil.compressQuality(this@SpyglassToolsActivity, photoFile.absolutePath)
                    val afterFileSize = FileUtil.getFileSize(newPath)
                    Log.i(
                        "HttpManager", "压缩前" + beforFileSize + "压缩后" + afterFileSize
                    )
                    if (viewType == VIEW_FROM_PIC_STYLE) {
                        PicStyleActivity.intentPicStyleActivity(this@SpyglassToolsActivity, newPath)
                        finish()
                        return
                    }
                    toUploadPrc(newPath)
                }
            })
    }

    /**
     * Requests the storage and camera permissions held in REQUIRED_PERMISSIONS. The outcome either
     * starts the camera or closes the screen.
     */
    private fun toPremiss() {
        PermissionRequester.with(this).permissions(REQUIRED_PERMISSIONS)

            .request(object : PermissionCallback {

                override fun onDenied(permissions: MutableList<String>, never: Boolean) {
                    // Any denial is stored in preferences, so the next onCreate closes this screen
                    // at once without asking again, until the camera is granted in the settings.
                    hasRefusePermission = true
                    // When a permission is denied permanently, the settings screen is opened for
                    // the denied permissions before this screen finishes.
                    if (never) {
                        Toast.makeText(this@SpyglassToolsActivity, "被永久拒绝授权，请手动授予存储权限！", Toast.LENGTH_SHORT).show()
                        PermissionRequester.gotoSettings(this@SpyglassToolsActivity, permissions)
                    } else {
                        Toast.makeText(this@SpyglassToolsActivity, "没有相机授权与本地存储权限授权，无法使用！", Toast.LENGTH_SHORT).show()
                    }
                    finish()
                }

                // Only a grant of every permission stores the flag and starts the camera; a
                // partial grant changes nothing here.
                override fun onGranted(permissions: MutableList<String>, all: Boolean) {
                    if (all) {
                        hasGetPermission = true
                        startCamera()
                    }
                }
            })
    }

    /**
     * Sends the compressed image to the upload method that matches viewType. For example, type 12
     * calls getPicspecial with dehazeUrl, while types 1 to 4, 15 to 17 and 0 go to
     * toUploadPicInfo. Every branch requires both a non-empty token and a non-empty path.
     */
    private fun toUploadPrc(comImgPath: String) {
        currentPic = comImgPath
        // The loading dialog is shown before the checks below; when nothing gets uploaded, the
        // last check closes it again.
        loadingDialog?.show()
        when (viewType) {
            VIEW_FROM_WORD -> {
                if (!TextUtils.isEmpty(discernTokenBean?.access_token) && !TextUtils.isEmpty(comImgPath)) {
                    viewMode?.toUploadWordInfo(discernTokenBean?.access_token!!, comImgPath, viewType)
                }
            }
            VIEW_FROM_CURRENCY -> {
                if (!TextUtils.isEmpty(discernTokenBean?.access_token) && !TextUtils.isEmpty(comImgPath)) {
                    viewMode?.toUploadCurrency(discernTokenBean?.access_token!!, comImgPath, viewType)
                }
            }
            VIEW_FROM_FORMULA -> {
                if (!TextUtils.isEmpty(discernTokenBean?.access_token) && !TextUtils.isEmpty(comImgPath)) {
                    viewMode?.toUploadFormulaInfo(discernTokenBean?.access_token!!, comImgPath, viewType)
                }
            }
            VIEW_FROM_COLOURIZE -> {
                if (!TextUtils.isEmpty(discernTokenBean?.access_token) && !TextUtils.isEmpty(comImgPath)) {
                    viewMode?.getPicspecial(
                        discernTokenBean?.access_token!!, comImgPath, viewType, HttpApi.discerncolourizeUrl
                    )
                }
            }
            VIEW_FROM_PIC_PEOPLE -> {
                if (!TextUtils.isEmpty(discernTokenBean?.access_token) && !TextUtils.isEmpty(comImgPath)) {
                    viewMode?.getPicspecial(
                        discernTokenBean?.access_token!!, comImgPath, viewType, HttpApi.stylePeopleUrl
                    )
                }
            }
            VIEW_FROM_RED_WINE -> {
                if (!TextUtils.isEmpty(discernTokenBean?.access_token) && !TextUtils.isEmpty(comImgPath)) {
                    viewMode?.getRedWine(discernTokenBean?.access_token!!, comImgPath, viewType)
                }
            }
            VIEW_FROM_CAR_IDCARD_SCAN -> {
                if (!TextUtils.isEmpty(discernTokenBean?.access_token) && !TextUtils.isEmpty(comImgPath)) {
                    // The ID-card call passes an empty string as its last argument.
                    viewMode?.getIDcardInfo(
                        discernTokenBean?.access_token!!, comImgPath, viewType, HttpApi.car_scan_idcard, ""
                    )
                }
            }
            VIEW_FROM_CAR_BANKCARD -> {
                if (!TextUtils.isEmpty(discernTokenBean?.access_token) && !TextUtils.isEmpty(comImgPath)) {
                    viewMode?.getBankCardInfo(discernTokenBean?.access_token!!, comImgPath, viewType, HttpApi.car_scan_bankcard)
                }
            }
            VIEW_FROM_DEHAZE -> {
                if (!TextUtils.isEmpty(discernTokenBean?.access_token) && !TextUtils.isEmpty(comImgPath)) {
                    viewMode?.getPicspecial(
                        discernTokenBean?.access_token!!, comImgPath, viewType, HttpApi.dehazeUrl
                    )
                }
            }
            VIEW_FROM_CONTRAST_ENHANCE -> {
                if (!TextUtils.isEmpty(discernTokenBean?.access_token) && !TextUtils.isEmpty(comImgPath)) {
                    viewMode?.getPicspecial(
                        discernTokenBean?.access_token!!, comImgPath, viewType, HttpApi.contrast_enhanceUrl
                    )
                }
            }
            VIEW_FROM_REMOVE_MOIREURL -> {
                if (!TextUtils.isEmpty(discernTokenBean?.access_token) && !TextUtils.isEmpty(comImgPath)) {
                    viewMode?.getPicspecial(
                        discernTokenBean?.access_token!!, comImgPath, viewType, HttpApi.remove_moireUrl
                    )
                }
            }
            else -> {
                if (!TextUtils.isEmpty(discernTokenBean?.access_token) && !TextUtils.isEmpty(comImgPath)) {
                    viewMode?.toUploadPicInfo(discernTokenBean?.access_token!!, comImgPath, viewType)
                }
            }
        }
        if (TextUtils.isEmpty(discernTokenBean?.access_token) || TextUtils.isEmpty(comImgPath)) { loadingDialog?.dismiss(); ToastUtils.show("识别异常，请稍后重试。") }
    }

    /**
     * setContext runs before the preference-backed flags are first read in the refusal check
     * below. The executor and converter are created before that check so they exist even if the
     * screen finishes early.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.spyglass_tools_layout)
        SharePreferenceUtils.setContext(this)
        cameraExecutor = Executors.newSingleThreadExecutor()
        converter = YuvToRgbConverter(this)
        // Only the camera permission is checked live here; the storage permissions are not
        // rechecked.
        if (hasRefusePermission && ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, "用户拒绝权限申请，请到设置里打开相关权限", Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        initPremissList()
        viewType = intent.getIntExtra(VIEWFROMTYPE, 0)
        // Falls back to the current value of mIsScan, which is false, when the extra is missing.
        mIsScan = intent.getBooleanExtra(SCAN_STATUS, mIsScan)
        intent.getBooleanExtra(IS_BLOW_UP, mIsScan)
        initData()
        immersionStatusBar()

        photoViewButton = findViewById(R.id.photo_view_button)
        linearZoom = findViewById(R.id.linear_zoom)
        viewFinder = findViewById(R.id.viewFinder)
        bottom_scan_layout = findViewById(R.id.bottom_scan_layout)
        linearZoom?.progress = 0

        setWindowBrightness(LIGHT_INIT)

        focusView = findViewById(R.id.focus_view)

        initListener()
        // The camera starts directly only when the stored flag and the live camera permission
        // agree. Otherwise an explanation dialog comes first: agreeing leads to toPremiss,
        // cancelling closes the screen.
        if (hasGetPermission && ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            startCamera()
        } else {
            val cameraPremissDialog = CameraPremissDialog(this, R.style.dialog)
            cameraPremissDialog.show()
            cameraPremissDialog.setOnDialogClickListener(object : CameraPremissDialog.OnDialogClickListener {
                override fun onAgree() {
                    toPremiss()
                }

                override fun onCancel() {
                    Toast.makeText(this@SpyglassToolsActivity, "没有相机授权与本地存储权限授权，无法使用！", Toast.LENGTH_SHORT).show()
                    finish()
                }
            })
        }
    }

    /**
     * Shuts down the executor created in onCreate when the screen is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        cameraExecutor.shutdown()
    }

    /**
     * The back key records an analytics event and closes the screen. Every other key gets the
     * default handling.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                Tracker.instance().track("saomiao_back")
                finish()
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Refreshes the album button on every resume, so it reflects pictures saved while another
     * screen was shown. It loads the last entry of the listed pictures, or a placeholder drawable
     * when the list is empty.
     */
    override fun onResume() {
        super.onResume()
        val pics = PicRepository.list(PathUtils.getExternalAppPicturesPath())
        val request: RequestBuilder<Drawable> =
            if (pics.isNotEmpty()) Glide.with(this).load(pics[pics.size - 1]) else Glide.with(this).load(R.drawable.camera_ic_photo)
        request.apply(GlideOptions.defaults()).into(photoViewButton!!)
    }

    /**
     * The VIEW_FROM values travel as the integer VIEWFROMTYPE extra, so callers and toUploadPrc
     * must use the same numbers.
     */
    companion object {
        private const val TAG = "CameraMagnifygActivity"
        const val VIEW_FROM_BOTANY = 1
        const val VIEW_FROM_GARDEN = 2
        const val VIEW_FROM_INGREDIENT = 3
        const val VIEW_FROM_ANIMAL = 4
        const val VIEW_FROM_WORD = 5
        const val VIEW_FROM_CURRENCY = 6
        const val VIEW_FROM_FORMULA = 7
        const val VIEW_FROM_COLOURIZE = 8
        const val VIEW_FROM_PIC_STYLE = 9
        const val VIEW_FROM_PIC_PEOPLE = 10
        const val VIEW_FROM_RED_WINE = 11
        const val VIEW_FROM_DEHAZE = 12
        const val VIEW_FROM_CONTRAST_ENHANCE = 13
        const val VIEW_FROM_REMOVE_MOIREURL = 14
        const val VIEW_FROM_BODY_SCAN = 15
        const val VIEW_FROM_CAR_SCAN = 16
        const val VIEW_FROM_CAR_DETECTION_SCAN = 17
        const val VIEW_FROM_CAR_IDCARD_SCAN = 18
        const val VIEW_FROM_CAR_BANKCARD = 19
        const val VIEWFROMTYPE = "viewFromType"
        const val SCAN_STATUS = "scan_status"
        const val IS_BLOW_UP = "isBlowUp"

        /**
         * A Double, so the zoom division is floating point. With an Int, every progress below 100
         * would divide to 0.
         */
        const val SEEK_BAR_MAX = 100.00
        const val LIGHT_SEEK_BAR_MAX = 255.00
        /**
         * Half of the 0 to 1 window brightness range, applied in onCreate.
         */
        const val LIGHT_INIT = 0.5f
        const val LINEAR_ZOOM_MAX = 1.0

        /**
         * A var because initPremissList reassigns it; toPremiss reads whatever array is current.
         */
        var REQUIRED_PERMISSIONS = arrayOf(
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA
        )
        const val REQUEST_CODE_PERMISSIONS = 10

        /**
         * Sets only the view type and scan extras, so viewType and mIsScan come from these two
         * arguments.
         */
        fun startNewCameraMagnifygActivity(context: Context, viewType: Int, isScan: Boolean) {
            val intent = Intent(context, SpyglassToolsActivity::class.java)
            intent.putExtra(VIEWFROMTYPE, viewType)
            intent.putExtra(SCAN_STATUS, isScan)
            context.startActivity(intent)
        }
    }

    @Throws(IOException::class)
    fun getFileContentAsBase64(path: String?): String {
        val bytes = Files.readAllBytes(Paths.get(path))
        return Base64.getEncoder().encodeToString(bytes)
    }
}

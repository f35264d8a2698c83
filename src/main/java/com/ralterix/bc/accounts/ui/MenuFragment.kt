/*
 * Builds a tool menu screen in Jetpack Compose inside the fragment's view binding, and sends each
 * tap to a feature activity. Most taps use a plain startActivity call or the SpyglassToolsActivity
 * starter with a mode constant. onCreateView inflates the binding, and onViewCreated sets the
 * contexts for SharePreferenceUtils and ToolsContextUtils before it sets the Compose content, so
 * the UI exists only after those calls. Only the QR scan card goes through a permission flow:
 * boolean flags delegated to SharePreferenceUtils decide whether to scan at once, show a toast, or
 * open consent dialogs and then request the camera. Results coming back through onActivityResult
 * are handed to optional Uri callbacks.
 */
package com.ralterix.bc.accounts.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.fragment.app.Fragment

import coil.compose.AsyncImage

import com.ralrobex.pic_toolslibrary.CaptureScanActivity
import com.ralrobex.pic_toolslibrary.PicturePixelActivity
import com.ralrobex.pic_toolslibrary.ToolsWaterMarkActivity
import com.ralrobex.pic_toolslibrary.utils.ToolsContextUtils
import com.ralrobex.scanlibrary.R
import com.ralrobex.scanlibrary.camera.SpyglassToolsActivity
import com.ralrobex.scanlibrary.dialog.CameraPremissDialog
import com.ralrobex.scanlibrary.utils.SharePreferenceUtils
import com.ralrobex.smalltoolslibrary.QRCodeActivity
import com.example.tallynotes.ui.NotebookActivity
import com.google.zxing.integration.android.IntentIntegrator
import com.ralterix.bc.camera.CameraWenDangActivity

import databinding.FragmentMenuBinding

import tips.PermissionTipDialog

import permission.PermissionCallback
import permission.PermissionRequester

/**
 * 功能菜单页面(Compose 版本)
 */
class MenuFragment : Fragment() {
    // 权限相关
    private var hasGetPermission by SharePreferenceUtils("ISHASCAMERAPERMISS", false) //是否有权限

    /**
     * Read and written through the SharePreferenceUtils delegate under its own key, with false as
     * the default. scanQrCode checks it before hasGetPermission, and both denial paths set it to
     * true. Nothing in this class sets it back to false.
     */
    private var hasRefusePermission by SharePreferenceUtils("isGetCameraPremiss", false) //是否拒绝权限

    /**
     * Delegated the same way as the camera flags, under its own key, with false as the default.
     */
    private var hasGetStoragePermission by SharePreferenceUtils("YSStorage", false) //是否有权限

    private var hasRefuseStoragePermission by SharePreferenceUtils("YSStoragePermission", false) //是否拒绝权限

    // onActivityResult 请求码
    private val qr_request_code = 1001
    /**
     * Optional receiver for a returned Uri. onActivityResult invokes it only with a non-null Uri
     * and skips it while it is null.
     */
    private var resultCallback: ((Uri) -> Unit)? = null
    /**
     * On a successful result it is invoked with null right after resultCallback. This class never
     * passes it a Uri.
     */
    private var cancelCallback: ((Uri?) -> Unit)? = null
    /**
     * Holds the last Uri accepted by onActivityResult. pendingUri is cleared at the same moment,
     * so after a success only selectedUri holds a value.
     */
    private var selectedUri: Uri? = null
    private var pendingUri: Uri? = null

    /**
     * Nullable so that view-dependent code can use binding?. and skip its work when no view has
     * been created.
     */
    private var binding: FragmentMenuBinding? = null

    companion object {
        /**
         * Shared instance behind getOrCreate. The first call builds it and later calls return the
         * same object until something reassigns this public var.
         */
        var instance: MenuFragment? = null

        // 获取或创建实例
        fun getOrCreate(): MenuFragment {
            if (instance == null) {
                instance = MenuFragment()
            }
            // Cannot be null here, because the branch above fills instance whenever it was empty.
            return instance!!
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflates with the fragment's own layoutInflater and no parent, then returns the root.
        // The fragment framework attaches the returned view, not this call.
        binding = FragmentMenuBinding.inflate(layoutInflater)
        return binding!!.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Both context setups run before initView. They are in place before the Compose content
        // exists and before any tap can reach scanQrCode or the preference-backed flags.
        SharePreferenceUtils.setContext(requireActivity())
        ToolsContextUtils.init(requireActivity())
        initView()
    }

    private fun initView() {
        // binding?.apply makes this a no-op when binding is null.
        binding?.apply {
            // 使用 Compose 渲染主壳层
            composeView.setContent { DocScreenContent() }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only request code 1001 with RESULT_OK is handled. Other codes, cancelled results and
        // results without a data Uri are ignored after the super call.
        if (requestCode == qr_request_code && resultCode == Activity.RESULT_OK) {
            val uri: Uri? = data?.data
            if (uri != null) {
                selectedUri = uri
                pendingUri = null
                // resultCallback gets the Uri first, then cancelCallback is called with null.
                // Either one may be unset, and ?.invoke then skips it.
                resultCallback?.invoke(uri)
                cancelCallback?.invoke(null)
            }
        }
    }

    /**
     * 扫码逻辑
     */
    private fun scanQrCode() {
        // The refusal flag is checked before the granted flag. Once it is stored as true, this
        // method shows the toast and returns, until the camera is granted in the settings.
        if (hasRefusePermission && ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) { // 二维码权限-用户拒绝过
            Toast.makeText(requireActivity(), "用户拒绝权限申请，请到设置里打开相关权限", Toast.LENGTH_SHORT).show()
            return
        }
        // Goes by the stored flag alone, with no runtime permission check. Example: if the refusal
        // flag is true but the camera was later granted in the settings, the early return is
        // skipped; if this flag is still false, the dialogs show again, and agreeing runs
        // toPremiss, whose grant stores the flag.
        if (hasGetPermission) { // 二维码权限-用户有权限
            // Scanner setup: QR codes only, camera id 0, rotation allowed, beep on, scanned image
            // kept, and CaptureScanActivity as the capture screen.
            val integrator = IntentIntegrator(requireActivity())
            integrator.setDesiredBarcodeFormats("QR_CODE") // 支持的码制
            integrator.setPrompt("请对准二维码")
            integrator.setCameraId(0)
            integrator.setOrientationLocked(false)
            integrator.setBeepEnabled(true)
            integrator.setBarcodeImageEnabled(true)
            integrator.setCaptureActivity(CaptureScanActivity::class.java)
            integrator.initiateScan()
        } else { // 二维码权限-用户没权限
            // Two dialogs open together: the tip dialog with the explanation, and the consent
            // dialog with agree and cancel. Only the cancel path below closes the tip dialog,
            // through its static dismiss.
            PermissionTipDialog.create(requireActivity())
                .setTitle("隐私权限提示")
                .setTimeout(60000L)
                .setMessage("为了更好的体验,即将进入的功能页面会直接调用相机展示扫描功能的页面，我们会您的相机权限，请允许我们访问您的相机")
                .setTitleColor(android.graphics.Color.RED)
                .show()

            // R here is the scan library's resource class, used for the dialog style. The listener
            // is set in the same call, right after show().
            val mPermissionDialog = CameraPremissDialog(requireActivity(), R.style.dialog)
            mPermissionDialog.show()
            mPermissionDialog.setOnDialogClickListener(object : CameraPremissDialog.OnDialogClickListener {
                // Agreeing leaves both flags as they are. Only the permission outcome in toPremiss
                // updates them.
                override fun onAgree() {
                    toPremiss()
                }

                override fun onCancel() {
                    PermissionTipDialog.dismiss()
                    // Stores the refusal, so later taps on scan stop at the early return until the
                    // camera is granted.
                    hasRefusePermission = true
                    Toast.makeText(requireActivity(), "没有相机权限授权，无法使用！", Toast.LENGTH_SHORT).show()
                }
            })
        }
    }

    /**
     * 请求相机权限
     */
    private fun toPremiss() {
        // Requests only CAMERA. So in onGranted, allGranted being true means the camera was
        // granted, and onDenied sets the refusal flag whether or not the denial is permanent.
        PermissionRequester.with(requireActivity()).permissions(arrayOf(Manifest.permission.CAMERA)).request(object : PermissionCallback {
                override fun onDenied(permissions: MutableList<String>, doNotAskAgain: Boolean) {
                    hasRefusePermission = true
                    // On a permanent denial the toast is followed by a jump to the system settings
                    // through gotoSettings with the denied list. Otherwise only a toast shows, and
                    // the next scan tap stops at the early return in scanQrCode.
                    if (doNotAskAgain) {
                        Toast.makeText(requireActivity(), "被永久拒绝授权，请手动授予存储权限！", Toast.LENGTH_SHORT).show()
                        PermissionRequester.gotoSettings(requireActivity(), permissions)
                    } else {
                        Toast.makeText(requireActivity(), "没有相机授权与本地存储权限授权，无法使用！", Toast.LENGTH_SHORT).show()
                    }
                }

                override fun onGranted(permissions: MutableList<String>, allGranted: Boolean) {
                    // Stores the grant so the next scan tap goes straight to the scanner, then
                    // starts the scanner at once. It uses the same settings as scanQrCode, so keep
                    // the two integrator setups matched when changing either one.
                    if (allGranted) {
                        hasGetPermission = true
                        val integrator = IntentIntegrator(requireActivity())
                        integrator.setDesiredBarcodeFormats("QR_CODE")
                        integrator.setPrompt("请对准二维码")
                        integrator.setCameraId(0)
                        integrator.setOrientationLocked(false)
                        integrator.setBeepEnabled(true)
                        integrator.setBarcodeImageEnabled(true)
                        integrator.setCaptureActivity(CaptureScanActivity::class.java)
                        integrator.initiateScan()
                    }
                }
            })
    }

    // ============================================================
    // Compose UI
    // ============================================================

    /**
     * 顶部 TopAppBar
     */
    @Composable
    fun TopAppBar() {
        Column {
            // statusBarsPadding comes before height. The bar is therefore the status bar inset
            // plus 50dp tall, and the title sits below the status bar; swapping the two would
            // squeeze the inset into the 50dp.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .statusBarsPadding()
                    .height(50.dp)
            ) {
                Text(
                    text = "坚果扫描宝",
                    modifier = Modifier.padding(start = 20.dp),
                    color = Color.Black,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center
                )
            }
        }
    }

    @Composable
    fun DocScreenContent() {
        Box(
            modifier = Modifier.background(Color.White)
        ) {
            // Full-size backdrop, scaled with Crop to cover the whole Box while keeping its aspect
            // ratio. Any overflow on one axis is cut off.
            AsyncImage(
                model = com.tools.box.R.mipmap.ic_shan_main_1_1,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
            // Box children draw in order, so the Scaffold sits over the image, and the transparent
            // containerColor lets the image show through. Only the top of the Scaffold insets is
            // applied to the list; the bottom gets the fixed 20dp content padding instead.
            Scaffold(
                topBar = {
                    TopAppBar()
                },
                containerColor = Color.Transparent
            ) { paddingValues ->
                LazyColumn(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(top = paddingValues.calculateTopPadding()),
                    contentPadding = PaddingValues(bottom = 20.dp)
                ) {
                    // Items run from top to bottom: the gradient banner, then the five-icon row,
                    // then the four cards.
                    item {
                        ToolsGridItem(
                            title = "拍照存档",
                            label = "一键拍照留存，智能整理归档",
                            iconRes = com.tools.box.R.mipmap.icon_paizcd,
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable {
                                    // The click lives in the modifier passed in, and ToolsGridItem
                                    // adds its 20dp side padding after it. The side margins are
                                    // therefore part of the tap area.
                                    val intent = Intent(requireActivity(), CameraWenDangActivity::class.java)
                                    startActivity(intent)
                                }
                        )
                    }
                    item {
                        SecondToolsSection()
                    }
                    item {
                        FirstToolsSection()
                    }
                }
            }
        }
    }

    /**
     * 工具网格项 - 第二组：花草识别、果蔬识别、动物识别、添加水印、马赛克
     */
    @Composable
    fun SecondToolsSection() {
        val context = LocalContext.current
        // Five items share the width with weight 1 each and 8dp gaps. On a 360dp-wide screen that
        // is 360 - 32 padding - 4 x 8 gaps = 296dp, about 59.2dp per item, which leaves room for
        // the 50dp icon.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 20.dp, bottom = 26.dp)
                .padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The mode constant picks the recognizer. All four callers in this class, including
            // the text card below, pass true as the third argument.
            GridToolItem(
                title = "花草识别",
                iconRes = com.tools.box.R.mipmap.ic_huacao,
                modifier = Modifier.weight(1f),
                onClick = {
                    // 识别统一入口(花草)
                    SpyglassToolsActivity.startNewCameraMagnifygActivity(
                        requireActivity(),
                        SpyglassToolsActivity.VIEW_FROM_BOTANY,
                        true
                    )
                }
            )
            GridToolItem(
                title = "果蔬识别",
                iconRes = com.tools.box.R.mipmap.guoshu_ic,
                modifier = Modifier.weight(1f),
                onClick = {
                    // 识别统一入口(果蔬)
                    SpyglassToolsActivity.startNewCameraMagnifygActivity(
                        requireActivity(),
                        SpyglassToolsActivity.VIEW_FROM_GARDEN,
                        true
                    )
                }
            )
            GridToolItem(
                title = "动物识别",
                iconRes = com.tools.box.R.mipmap.dongwu_icon,
                modifier = Modifier.weight(1f),
                onClick = {
                    // 识别统一入口(动物)
                    SpyglassToolsActivity.startNewCameraMagnifygActivity(
                        requireActivity(),
                        SpyglassToolsActivity.VIEW_FROM_ANIMAL,
                        true
                    )
                }
            )
            // The watermark and mosaic items start their activities from the composition's
            // LocalContext, while the recognition items pass requireActivity.
            GridToolItem(
                title = "添加水印",
                iconRes = com.tools.box.R.mipmap.shuiyin_ic,
                modifier = Modifier.weight(1f),
                onClick = {
                    context.startActivity(Intent(context, ToolsWaterMarkActivity::class.java))
                }
            )
            GridToolItem(
                title = "马赛克",
                iconRes = com.tools.box.R.mipmap.ic_masaike,
                modifier = Modifier.weight(1f),
                onClick = {
                    context.startActivity(Intent(context, PicturePixelActivity::class.java))
                }
            )
        }
    }

    /**
     * 工具卡片 - 第一组：记事本、文字识别、扫描二维码、生成二维码
     */
    @Composable
    fun FirstToolsSection() {
        val context = LocalContext.current
        // One value sets the leading spacer and both horizontal gaps between the paired cards.
        val spacing = 15.dp
        Spacer(modifier = Modifier.height(spacing))
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Two cards with weight 1 and a 15dp spacer share the row. On a 360dp screen that is
            // 360 - 40 padding - 15 = 305dp, so each card is 152.5dp wide.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                GridToolCard(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                    iconRes = com.tools.box.R.mipmap.ic_shan_main_3_2,
                    iconBg = Color(0xFF365EFF),
                    accentColor = Color(0xFF6185FF),
                    title = "记事本",
                    label = "随手记录，记事方便快捷",
                    onClick = {
                        val intent = Intent(requireActivity(), NotebookActivity::class.java)
                        startActivity(intent)
                    }
                )
                Spacer(modifier = Modifier.width(spacing))
                GridToolCard(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                    iconRes = com.tools.box.R.mipmap.ic_shan_main_3_1,
                    iconBg = Color(0xFF84C3FF),
                    accentColor = Color(0xFF4BA3FF),
                    title = "文字识别",
                    label = "一键识别文字图像",
                    onClick = {
                        // 识别统一入口(文字识别)
                        SpyglassToolsActivity.startNewCameraMagnifygActivity(
                            requireActivity(),
                            SpyglassToolsActivity.VIEW_FROM_WORD,
                            true
                        )
                    }
                )
            }
            // Vertical gap between the two card rows. It is kept apart from spacing, so the rows
            // sit 26dp apart while the cards in a row sit 15dp apart.
            Spacer(modifier = Modifier.height(26.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                // This card hands off to scanQrCode, which chooses between scanning, a toast or
                // the consent dialogs. The card never starts an activity itself.
                GridToolCard(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                    iconRes = com.tools.box.R.mipmap.ic_tong_life_2_2,
                    iconBg = Color(0xFF84C3FF),
                    accentColor = Color(0xFF4BA3FF),
                    title = "扫描二维码",
                    label = "快速识别二维码信息",
                    onClick = {
                        scanQrCode()
                    }
                )
                Spacer(modifier = Modifier.width(spacing))
                // Starts its activity through the LocalContext, like the watermark and mosaic
                // items, while the notebook card calls the fragment's startActivity.
                GridToolCard(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                    iconRes = com.tools.box.R.mipmap.ic_tong_life_2_1,
                    iconBg = Color(0xFF365EFF),
                    accentColor = Color(0xFF6185FF),
                    title = "生成二维码",
                    label = "一键生成专属二维码",
                    onClick = {
                        context.startActivity(Intent(context, QRCodeActivity::class.java))
                    }
                )
            }
        }
    }

    /**
     * 工具卡片 (大卡片，带点击效果)
     */
    @Composable
    fun GridToolCard(
        modifier: Modifier = Modifier,
        iconRes: Int,
        iconBg: Color,
        accentColor: Color,
        title: String,
        label: String,
        onClick: () -> Unit
    ) {
        // remember keeps the same interaction source across recompositions. With indication set to
        // null, a tap shows no ripple or highlight.
        val interactionSource = remember { MutableInteractionSource() }
        Box(
            modifier = modifier
                .clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    onClick = onClick
                )
        ) {
            // 卡片背景与描边，铺满父布局
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .background(color = Color.White, shape = RoundedCornerShape(10.dp))
                    .border(width = 1.dp, color = Color(0xFF439FFF), shape = RoundedCornerShape(10.dp))
            )
            // The background Box above uses matchParentSize, so it takes the size that this Column
            // gives the outer Box and never enlarges it. The Column alone sets the card height.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 12.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // offset moves the drawing 12dp up without changing the layout. The Column has no
                // top padding, so the icon reaches 12dp above the card's top edge.
                AsyncImage(
                    model = iconRes,
                    contentDescription = label,
                    modifier = Modifier
                        .offset(y = (-12).dp)
                        .size(60.dp),
                    contentScale = ContentScale.Fit
                )
                // Title and label are each cut to one line with an ellipsis, so long text cannot
                // make the card taller.
                Text(
                    text = title,
                    color = Color(0xFF191919),
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                Spacer(modifier = Modifier.height(3.dp))
                Text(
                    text = label,
                    color = Color(0xFF747474),
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                Spacer(modifier = Modifier.height(21.dp))
                // Pill badge: background comes before padding, so the blue fill also covers the
                // 22dp by 5dp padding around the text.
                Text(
                    text = "点击使用",
                    modifier = Modifier
                        .background(color = Color(0xFF439FFF), shape = RoundedCornerShape(100.dp))
                        .padding(horizontal = 22.dp, vertical = 5.dp),
                    color = Color.White,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium
                )
            }
        }
    }

    /**
     * 工具网格项 - 图标加标题
     */
    @Composable
    fun GridToolItem(title: String, iconRes: Int, modifier: Modifier = Modifier, onClick: () -> Unit) {
        // Same no-ripple click as GridToolCard, with the whole Column as the tap target.
        val interactionSource = remember { MutableInteractionSource() }
        Column(
            modifier = modifier
                .clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    onClick = onClick
                ),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            AsyncImage(
                model = iconRes,
                contentDescription = title,
                modifier = Modifier.size(50.dp),
                contentScale = ContentScale.Fit
            )
            Spacer(modifier = Modifier.height(6.dp))
            // One line at 10sp with an ellipsis, so a title too long for a narrow weighted slot is
            // cut instead of wrapping.
            Text(
                text = title,
                color = Color(0xFF1E1E1E),
                fontSize = 10.sp,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }
    }

    /**
     * 渐变背景的大卡片
     */
    @Composable
    fun ToolsGridItem(title: String, label: String, iconRes: Int, modifier: Modifier = Modifier) {
        // The caller's modifier comes first. The 20dp horizontal padding then acts as a margin
        // outside the gradient, while the 8dp vertical padding after background adds space inside
        // it.
        Box(
            modifier = modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp)
                .background(
                    brush = Brush.horizontalGradient(
                        colors = listOf(Color(0xFF478DFF), Color(0xFF34D9FE))
                    ),
                    shape = RoundedCornerShape(16.dp)
                )
                .padding(vertical = 8.dp)
        ) {
            // The image is aligned to the end and the text column to the start of the same Box.
            // Both are measured against the full width, so long text can run under the 120dp
            // image.
            AsyncImage(
                model = iconRes,
                contentDescription = title,
                modifier = Modifier
                    .size(120.dp)
                    .align(Alignment.CenterEnd)
            )
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .align(Alignment.CenterStart)
                    .padding(start = 20.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = title,
                    color = Color.White,
                    fontSize = 26.sp,
                    fontWeight = FontWeight.Medium
                )
                Spacer(modifier = Modifier.height(6.dp))
                Text(
                    text = label,
                    color = Color.White,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium
                )
                Spacer(modifier = Modifier.height(10.dp))
                // Same badge pattern as in GridToolCard, here with a white fill at 30% alpha over
                // the gradient.
                Text(
                    text = "点击使用",
                    modifier = Modifier
                        .background(
                            color = Color.White.copy(alpha = 0.3f),
                            shape = RoundedCornerShape(100.dp)
                        )
                        .padding(horizontal = 12.dp, vertical = 3.dp),
                    color = Color.White,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Medium
                )
            }
        }
    }
}

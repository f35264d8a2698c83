/*
 * A subclass of the barcode scanner's CaptureActivity that adds nothing.
 */
package com.ralrobex.pic_toolslibrary

import com.journeyapps.barcodescanner.CaptureActivity

class CaptureScanActivity : CaptureActivity()

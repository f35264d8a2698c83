/*
 * Open base Fragment with no added behavior, for subclasses to extend.
 */
package com.ralrobex.scanlibrary.img

import androidx.fragment.app.Fragment

open class SDBaseFragment : Fragment()

package com.ralterix.bc.translation.ui

import androidx.fragment.app.Fragment
import com.ralterix.bc.translation.viewmodel.TranslationEntry

class TextTranslationFragment : Fragment() {
    var onTranslateSuccess: ((TranslationEntry) -> Unit)? = null
}

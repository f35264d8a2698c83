/*
 * Base class for fragments whose whole UI is Compose. onCreateView inflates fragment_menu through
 * FragmentMenuBinding without a parent, then sets the subclass's ScreenContent on its ComposeView.
 */
package com.ralterix.bc.translation.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.compose.runtime.Composable
import androidx.fragment.app.Fragment
import databinding.FragmentMenuBinding

/** 和 MenuFragment 一样，在 fragment_menu 的 ComposeView 中显示 Compose 内容的页面 */
abstract class ComposeFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
        FragmentMenuBinding.inflate(layoutInflater).apply { composeView.setContent { ScreenContent() } }.root

    @Composable
    abstract fun ScreenContent()
}

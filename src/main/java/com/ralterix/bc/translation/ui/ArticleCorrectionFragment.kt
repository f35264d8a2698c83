/*
 * Compose screen for essay correction: a grade dropdown, a 300 dp text box with a length counter,
 * and a button that sends the text. Grade, loading flag, result and error come from
 * ArticleCorrectionViewModel's state flow. The typed text and the dropdown's open flag live only
 * in remembered Compose state. Each new UI state restarts an effect that passes the result and
 * error to helper effects.
 */
package com.ralterix.bc.translation.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.fragment.app.viewModels
import com.ralterix.bc.translation.viewmodel.ArticleCorrectionViewModel

/**
 * Upper bound on the essay text. It is passed to the input's change handler and shown in the
 * counter, for example "120/2000".
 */
private const val MAX_LENGTH = 2000

/**
 * Grade choices shown in the dropdown; the state's default grade "初中" is the second entry.
 */
private val levelList = listOf("小学", "初中", "高中", "大学")

/** 英语作文批改页面(Compose 版本) */
class ArticleCorrectionFragment : ComposeFragment() {
    private val viewModel: ArticleCorrectionViewModel by viewModels()

    @Composable
    override fun ScreenContent() {
        val context = LocalContext.current
        val uiState = viewModel.uiState.collectAsState()
        val inputTextState = remember { mutableStateOf("") }
        val expandedState = remember { mutableStateOf(false) }
        // Keyed on the whole state value, so the effect is cancelled and restarted whenever any
        // field changes, not just the result or the error.
        LaunchedEffect(uiState.value) {
            ScreenContentResultEffect(uiState, context, viewModel)
            ScreenContentErrorEffect(uiState, context, viewModel)
        }

        Column(Modifier.padding(20.dp)) {
            Row {
                Text("作文批改", Modifier.weight(1f), fontSize = 20.sp)
                Box {
                    Text(
                        "${uiState.value.grade} ▼",
                        Modifier.clickable(onClick = LevelDropdownToggleLambda(ScreenContentExpandedLambda(expandedState), expandedState.value)),
                        Color(0xFF0077F6),
                        16.sp
                    )
                    DropdownMenu(expandedState.value, LevelDropdownDismissLambda(ScreenContentExpandedLambda(expandedState))) {
                        LevelDropdownMenuLambda(levelList, ScreenContentLevelSelectLambda(viewModel, expandedState), uiState.value.grade)(this)
                    }
                }
            }
            BasicTextField(
                value = inputTextState.value,
                onValueChange = ScreenContentMaxLengthLambda(MAX_LENGTH, inputTextState),
                modifier = Modifier.fillMaxWidth().padding(top = 16.dp).height(300.dp)
                    .border(1.dp, Color(0xFF0077F6), RoundedCornerShape(10.dp)).padding(12.dp),
                decorationBox = { ContentAreaTextFieldLambda(inputTextState.value)(it) }
            )
            Text("${inputTextState.value.length}/$MAX_LENGTH", Modifier.padding(vertical = 8.dp), Color(0xFF666666), 12.sp)
            // The label and the handler both follow isLoading, which the view model sets before
            // each request and clears in both its success and error paths.
            BlueButton(
                if (uiState.value.isLoading) "批改中…" else "批改",
                onClick = if (uiState.value.isLoading) ScreenContentNoopLambda else ScreenContentCorrectLambda(viewModel, context, inputTextState)
            )
        }
    }
}

package cn.ralbelio.whiteboard.ui.texteditor

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import cn.ralbelio.whiteboard.R

/**
 * The RowScope receiver lets this fill slots whose content is laid out in a Row.
 */
private val lambda1: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.close)) }

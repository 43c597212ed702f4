/*
 * Edits the text of the active text object from ToolsViewModel through a bottom toolbar and a
 * multi-line field, and renders nothing when no object is active. Every edit goes three ways: to
 * the local TextFieldValue, to the view model's text, and to a SharedPreferences entry holding the
 * last text, which is read back when a placeholder box is opened. Confirming saves the text to
 * historyStore before finishing the edit. The image button turns the text into a QR bitmap added
 * as a floating layer, and the history dialog writes a chosen entry through the same path as
 * typing. While a confirm is saving, isSaving disables the field and every toolbar button.
 */
package cn.ralbelio.whiteboard.ui.texteditor

import android.content.Context
import android.widget.Toast
import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.CheckBox
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.ralbelio.whiteboard.R
import cn.ralbelio.whiteboard.ui.tools.ToolsViewModel
import cn.ralbelio.whiteboard.util.FileUtils
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material.icons.filled.TextDecrease
import androidx.compose.material.icons.filled.TextIncrease
import cn.ralbelio.whiteboard.ui.theme.ColorSpace

private const val TEXT_EDITOR_PREFS_NAME = "text_editor_preferences"
private const val KEY_LAST_TEXT = "last_text"

/**
 * Returns null when no text has ever been saved, and an empty string when the stored value is
 * empty or comes back null, so callers can tell "never saved" from "saved empty".
 */
private fun loadLastText(context: Context): String? {
    val prefs = context.getSharedPreferences(TEXT_EDITOR_PREFS_NAME, Context.MODE_PRIVATE)
    return if (prefs.contains(KEY_LAST_TEXT)) {
        prefs.getString(KEY_LAST_TEXT, "") ?: ""
    } else {
        null
    }
}

/**
 * apply() writes in the background; this runs on every keystroke, clear and history pick.
 */
private fun saveLastText(context: Context, text: String) {
    context.getSharedPreferences(TEXT_EDITOR_PREFS_NAME, Context.MODE_PRIVATE)
        .edit()
        .putString(KEY_LAST_TEXT, text)
        .apply()
}

/**
 * 显示输入内容为空的提示。
 */
private fun showTextRequiredToast(context: Context) {
    // Shared by the confirm and image buttons, both of which refuse to act on empty text.
    Toast.makeText(
        context,
        context.getString(R.string.text_input_required),
        Toast.LENGTH_SHORT
    ).show()
}

/**
 * 文本输入编辑工具栏。
 *
 * 提供保存、保存为图片和历史选择入口。
 */
@Composable
fun TextInputEditor(
    toolsViewModel: ToolsViewModel,
    pageSize: Size,
    modifier: Modifier = Modifier,
    context: Context,
    historyStore: TextHistoryStore = remember(context) { TextHistoryStore(context) }
) {
    val coroutineScope = rememberCoroutineScope()
    // Collected as Compose state, so a new active object, or any change to it, recomposes the
    // toolbar.
    val textEditorState by toolsViewModel.activeTextEditorState.collectAsState()
    val focusRequester = remember { FocusRequester() }
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current
    // Returns before any keyed state is created when nothing is being edited. The remembers below
    // are keyed on the object's id, so switching objects resets the field, the dialog flag and the
    // saving flag.
    val editorState = textEditorState ?: return
    var fieldValue by remember(editorState.id) { mutableStateOf(TextFieldValue("")) }
    var isHistoryOpen by remember(editorState.id) { mutableStateOf(false) }
    var isSaving by remember(editorState.id) { mutableStateOf(false) }

    // Runs once per object id and loads only a keyboard-focused object into the field. A
    // placeholder is replaced by the last saved text, or by empty text if there is none, and that
    // text is pushed to the view model; otherwise the object's own text is used. The cursor is
    // placed at the end.
    LaunchedEffect(editorState.id) {
        val state = textEditorState ?: return@LaunchedEffect
        if (state.isKeyboardFocused) {
            val initialText = if (state.isPlaceholderText) loadLastText(context).orEmpty() else state.text
            if (state.isPlaceholderText) {
                toolsViewModel.updateText(initialText)
            }
            fieldValue = TextFieldValue(
                text = initialText,
                selection = TextRange(initialText.length)
            )
        }
    }
    // Requests focus and shows the keyboard when an object opens, and again whenever the history
    // dialog closes, because opening it hides the keyboard.
    LaunchedEffect(editorState.id, isHistoryOpen) {
        if (!isHistoryOpen && textEditorState?.isKeyboardFocused == true) {
            focusRequester.requestFocus()
            keyboardController?.show()
        }
    }
    val currentColor = toolsViewModel.currentColor
    // Pushes the tool colour into the active text whenever currentColor changes, including on
    // first composition.
    LaunchedEffect(currentColor) {
        toolsViewModel.updateTextColor(toolsViewModel.currentColor)
    }
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.BottomCenter,
    ) {
        // animateContentSize smooths height changes, such as the field growing between its 144 and
        // 240 dp limits.
        Column(
            modifier = modifier
                .fillMaxWidth()
                .background(Color(0xFFF5F5F5))
                .animateContentSize()
                .padding(0.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The clear button empties the field, the view model's text and the saved last text
            // together.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 4.dp, vertical = 2.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                // 清空文本
                IconButton(
                    onClick = {
                        fieldValue = TextFieldValue(
                            text = "",
                            selection = TextRange(0)
                        )
                        toolsViewModel.updateText(fieldValue.text)
                        saveLastText(context, fieldValue.text)
                    },
                    enabled = !isSaving
                ) {
                    // 清空图标
                    Icon(
                        imageVector = Icons.Default.Clear,
                        contentDescription = stringResource(R.string.clear_text)
                    )
                }

                // The two weighted spacers share the free width, keeping the middle buttons
                // between clear and cancel.
                Spacer(Modifier.weight(1f))
                // 文字大小-2sp
                IconButton(
                    onClick = {
                        val newSize = ((textEditorState?.fontSize?.value ?: 18f) - 2f)
                            .coerceAtLeast(10f)
                        toolsViewModel.updateFontSize(newSize.sp, context)
                    },
                    enabled = !isSaving
                ) {
                    // The onClick above lowers the size by 2 sp, e.g. from 18 to 16, never below
                    // 10 sp; 18 sp is the base when there is no active state.
                    Icon(
                        imageVector = Icons.Default.Remove,
                        contentDescription = stringResource(R.string.font_size_minus_two)
                    )
                }
                // 文字大小+2sp
                IconButton(
                    onClick = {
                        val newSize = ((textEditorState?.fontSize?.value ?: 18f) + 2f)
                            .coerceAtMost(72f)
                        toolsViewModel.updateFontSize(newSize.sp, context)
                    },
                    enabled = !isSaving
                ) {
                    // The onClick above raises the size by 2 sp up to 72 sp, so 70 becomes 72 and
                    // 72 stays 72; the view model also receives the context.
                    Icon(
                        imageVector = Icons.Default.Add,
                        contentDescription = stringResource(R.string.font_size_plus_two)
                    )
                }
                Spacer(Modifier.width(8.dp))
                // 确认输入
                IconButton(
                    onClick = {
                        if (fieldValue.text.isBlank()) {
                            // Whitespace-only text counts as empty, so nothing is saved.
                            showTextRequiredToast(context)
                            return@IconButton
                        }
                        val textToSave = fieldValue.text
                        isSaving = true
                        coroutineScope.launch(Dispatchers.Main.immediate) {
                            // Editing finishes only after the history save returns. If the save
                            // throws, a toast shows and the editor stays open with its text.
                            // Cancellation is rethrown so a cancelled scope is not reported as a
                            // failed save.
                            try {
                                historyStore.saveIfNew(textToSave)
                                toolsViewModel.finishEditing()
                                focusManager.clearFocus()
                                keyboardController?.hide()
                            } catch (throwable: CancellationException) {
                                throw throwable
                            } catch (e: Exception) {
                                Toast.makeText(
                                    context,
                                    R.string.text_history_save_failed,
                                    Toast.LENGTH_SHORT
                                ).show()
                            } finally {
                                // Reset on every path, which re-enables the field and the toolbar.
                                isSaving = false
                            }
                        }
                    },
                    enabled = !isSaving
                ) {
                    // The spinner replaces the confirm icon while saving.
                    if (isSaving) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(24.dp),
                            strokeWidth = 2.dp
                        )
                    } else {
                        Icon(
                            imageVector = Icons.Default.CheckBox,
                            contentDescription = stringResource(R.string.confirm),
                            tint = Color(0xFF33691E)
                        )
                    }
                }
                // 保存为图片
                IconButton(
                    onClick = {
                        // 将文本生成二维码图片并作为浮动图层加入页面
                        coroutineScope.launch(Dispatchers.Main.immediate) {
                            // Leading and trailing spaces are trimmed before the QR code is made.
                            // This path does not set isSaving, so other buttons stay enabled while
                            // the bitmap is generated.
                            val text = fieldValue.text.trim()
                            if (text.isEmpty()) {
                                showTextRequiredToast(context)
                                return@launch
                            }
                            val textColor = textEditorState?.color ?: Color.Black
                            // Generation runs on the Default dispatcher; the calls after it resume
                            // on the main dispatcher the coroutine was launched on.
                            val bitmap = withContext(Dispatchers.Default) {
                                FileUtils.textToQRCode(text, textColor = textColor)
                            }
                            toolsViewModel.addImageAsFloatingLayer(context, bitmap, pageSize)
                            // The edit is cancelled rather than finished, and on this path the
                            // text is not written to history.
                            toolsViewModel.cancelEditing()
                            focusManager.clearFocus()
                        }
                    },
                    enabled = !isSaving
                ) {
                    Icon(
                        imageVector = Icons.Default.Image,
                        contentDescription = stringResource(R.string.save_text_as_image)
                    )
                }

                // 历史输入
                IconButton(
                    onClick = {
                        isHistoryOpen = true
                        keyboardController?.hide()
                    },
                    enabled = !isSaving
                ) {
                    Icon(
                        imageVector = Icons.Default.History,
                        contentDescription = stringResource(R.string.text_history)
                    )
                }

                Spacer(Modifier.weight(1f))
                // 取消文本输入
                IconButton(
                    onClick = {
                        toolsViewModel.cancelEditing()
                        focusManager.clearFocus()
                    },
                    enabled = !isSaving
                ) {
                    // Cancelling leaves the saved last text untouched, so the next placeholder box
                    // still starts from it.
                    Icon(
                        imageVector = Icons.Default.Cancel,
                        contentDescription = stringResource(R.string.cancel)
                    )
                }
            }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color.White)
                    .padding(4.dp)
                    .border(
                        1.dp,
                        Color.LightGray,
                        shape = RectangleShape
                    )
                    .padding(10.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.End
            ) {
                // Each change updates the field, the view model and the saved last text. Text and
                // cursor take the object's colour and size, falling back to black and 18 sp, and
                // the field is disabled while saving.
                BasicTextField(
                    value = fieldValue,
                    onValueChange = { newValue ->
                        fieldValue = newValue
                        toolsViewModel.updateText(newValue.text)
                        saveLastText(context, newValue.text)
                    },
                    enabled = !isSaving,
                    modifier = Modifier
                        .focusRequester(focusRequester)
                        .fillMaxWidth()
                        .heightIn(min = 144.dp, max = 240.dp)
                        .background(Color.White),
                    textStyle = TextStyle(
                        color = textEditorState?.color ?: Color.Black,
                        fontSize = textEditorState?.fontSize ?: 18.sp
                    ),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Default),
                    cursorBrush = SolidColor(
                        value = textEditorState?.color ?: Color.Black
                    ),
                )
            }
        }
    }
    // The dialog shares historyStore with the confirm button, so confirmed texts appear in it. A
    // pick goes through the same three updates as typing and then closes the dialog, which brings
    // the keyboard back.
    if (isHistoryOpen) {
        TextHistoryDialog(
            historyStore = historyStore,
            onDismiss = { isHistoryOpen = false },
            onSelect = { selectedText ->
                fieldValue = TextFieldValue(
                    text = selectedText,
                    selection = TextRange(selectedText.length)
                )
                toolsViewModel.updateText(selectedText)
                saveLastText(context, selectedText)
                isHistoryOpen = false
            }
        )
    }

}

/**
 * Icon content for delete, labelled with the delete string and tinted with the default icon
 * colour.
 */
private val lambda1: @Composable () -> Unit = {
    Icon(
        Icons.Default.Delete, contentDescription = stringResource(R.string.delete),
        tint = ColorSpace.defaultIconColor
    )
}

/**
 * Icon content for a smaller font, labelled with the decrease_font string.
 */
private val lambda2: @Composable () -> Unit = {
    Icon(
        Icons.Default.TextDecrease,
        contentDescription = stringResource(R.string.decrease_font),
        tint = ColorSpace.defaultIconColor
    )
}

/**
 * Icon content for a larger font, labelled with the increase_font string.
 */
private val lambda3: @Composable () -> Unit = {
    Icon(
        Icons.Default.TextIncrease,
        contentDescription = stringResource(R.string.increase_font),
        tint = ColorSpace.defaultIconColor
    )
}

/**
 * Icon content for QR conversion, labelled with the convert_to_qr_code string.
 */
private val lambda4: @Composable () -> Unit = {
    Icon(
        Icons.Default.QrCode, contentDescription = stringResource(R.string.convert_to_qr_code),
        tint = ColorSpace.defaultIconColor
    )
}

/**
 * Icon content for history, labelled with the text_history string.
 */
private val lambda5: @Composable () -> Unit = {
    Icon(
        Icons.Default.History,
        contentDescription = stringResource(R.string.text_history),
        tint = ColorSpace.defaultIconColor
    )
}

/**
 * Icon content for cancel, labelled with the cancel string and tinted red.
 */
private val lambda6: @Composable () -> Unit = {
    Icon(
        Icons.Default.Close, contentDescription = stringResource(R.string.cancel),
        tint = Color.Red
    )
}

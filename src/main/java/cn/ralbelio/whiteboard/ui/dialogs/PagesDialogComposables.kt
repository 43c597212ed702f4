/*
 * Holds reusable composable lambdas for the pages dialog's button labels and delete-confirmation
 * title, each delegating to one label function. Nine of the ten take a RowScope receiver, so they
 * fit any RowScope content lambda parameter. deleteTitle has no receiver. Each lambda is created
 * once in this object, so callers pass the same instance every time. Some labels are literal text
 * and others come from string resources, which are resolved when the label is composed.
 */
package cn.ralbelio.whiteboard.ui.dialogs

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import cn.ralbelio.whiteboard.R

@Suppress("ktlint:standard:function-naming")
internal object PagesDialogComposables {
    /**
     * Keeping the lambda as a val gives one shared instance, so a call site that passes it does
     * not build a new lambda on each recomposition.
     */
    val cancel: @Composable (RowScope.() -> Unit) = {
        PagesDialogCancelText()
    }

    val selectAll: @Composable (RowScope.() -> Unit) = {
        PagesDialogSelectAllText()
    }

    val delete: @Composable (RowScope.() -> Unit) = {
        PagesDialogDeleteText()
    }

    val export: @Composable (RowScope.() -> Unit) = {
        PagesDialogExportText()
    }

    val addPage: @Composable (RowScope.() -> Unit) = {
        PagesDialogAddPageText()
    }

    val rename: @Composable (RowScope.() -> Unit) = {
        PagesDialogRenameText()
    }

    val multiSelect: @Composable (RowScope.() -> Unit) = {
        PagesDialogMultiSelectText()
    }

    val confirmDelete: @Composable (RowScope.() -> Unit) = {
        PagesDialogConfirmDeleteText()
    }

    val dismissDelete: @Composable (RowScope.() -> Unit) = {
        PagesDialogDismissDeleteText()
    }

    /**
     * This lambda has no RowScope receiver, unlike the others, so it fits a title slot that takes
     * a plain composable.
     */
    val deleteTitle: @Composable () -> Unit = {
        PagesDialogDeleteTitle()
    }
}

// Button and title labels of PagesDialog.
@Composable
internal fun RowScope.PagesDialogCancelText() {
    Text("取消")
}

@Composable
internal fun PagesDialogDeleteTitle() {
    Text("确认删除")
}

@Composable
internal fun RowScope.PagesDialogSelectAllText() {
    Text("全选")
}

@Composable
internal fun RowScope.PagesDialogDeleteText() {
    // stringResource reads the text from the current resource configuration, while labels such as
    // the one above are fixed literals in code.
    Text(text = stringResource(R.string.delete))
}

@Composable
internal fun RowScope.PagesDialogExportText() {
    Text("导出")
}

@Composable
internal fun RowScope.PagesDialogAddPageText() {
    Text(text = stringResource(R.string.add_new_page))
}

@Composable
internal fun RowScope.PagesDialogRenameText() {
    Text("文件改名")
}

@Composable
internal fun RowScope.PagesDialogMultiSelectText() {
    Text("多选")
}

@Composable
internal fun RowScope.PagesDialogDismissDeleteText() {
    // dismissDelete reads R.string.cancel, but the cancel lambda shows a literal, so editing one
    // of these labels leaves the other unchanged.
    Text(text = stringResource(R.string.cancel))
}

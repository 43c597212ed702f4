package cn.ralbelio.whiteboard.ui.dialogs

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import cn.ralbelio.whiteboard.R

@Suppress("ktlint:standard:function-naming")
internal object PagesDialogComposables {
    val lambda1: @Composable (RowScope.() -> Unit) = {
        PagesDialogLambda1()
    }

    /**
     * Names are offset: lambdaN calls PagesDialogLambda(N+1) from here through lambda9.
     */
    val lambda2: @Composable (RowScope.() -> Unit) = {
        PagesDialogLambda3()
    }

    val lambda3: @Composable (RowScope.() -> Unit) = {
        PagesDialogLambda4()
    }

    val lambda4: @Composable (RowScope.() -> Unit) = {
        PagesDialogLambda5()
    }

    val lambda5: @Composable (RowScope.() -> Unit) = {
        PagesDialogLambda6()
    }

    val lambda6: @Composable (RowScope.() -> Unit) = {
        PagesDialogLambda7()
    }

    val lambda7: @Composable (RowScope.() -> Unit) = {
        PagesDialogLambda8()
    }

    val lambda8: @Composable (RowScope.() -> Unit) = {
        PagesDialogLambda9()
    }

    val lambda9: @Composable (RowScope.() -> Unit) = {
        PagesDialogLambda10()
    }

    /**
     * This one has no RowScope receiver, so it fits non-row slots.
     */
    val lambda10: @Composable () -> Unit = {
        PagesDialogLambda2()
    }
}

// Button and title labels of PagesDialog, in the order lambda1..lambda10 use them.
@Composable
internal fun RowScope.PagesDialogLambda1() {
    Text("取消")
}

@Composable
internal fun PagesDialogLambda2() {
    Text("确认删除")
}

@Composable
internal fun RowScope.PagesDialogLambda3() {
    Text("全选")
}

@Composable
internal fun RowScope.PagesDialogLambda4() {
    Text(text = stringResource(R.string.delete))
}

@Composable
internal fun RowScope.PagesDialogLambda5() {
    Text("导出")
}

@Composable
internal fun RowScope.PagesDialogLambda6() {
    Text(text = stringResource(R.string.add_new_page))
}

@Composable
internal fun RowScope.PagesDialogLambda7() {
    Text("文件改名")
}

@Composable
internal fun RowScope.PagesDialogLambda8() {
    Text("多选")
}

@Composable
internal fun RowScope.PagesDialogLambda10() {
    Text(text = stringResource(R.string.cancel))
}

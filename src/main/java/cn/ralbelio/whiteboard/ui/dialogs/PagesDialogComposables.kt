package cn.ralbelio.whiteboard.ui.dialogs

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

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

/*
 * Holds nine composable icon lambdas for the image editor, each pairing a Material icon with a
 * localized content description that stringResource reads when the lambda is composed. The fields
 * are mutable and exposed as plain JVM fields, so callers get whichever lambda is assigned when
 * they compose.
 */
package cn.ralbelio.whiteboard.ui.imageeditor

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CheckBox
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Crop
import androidx.compose.material.icons.filled.Flip
import androidx.compose.material.icons.filled.RotateRight
import androidx.compose.material.icons.filled.Save
import androidx.compose.material.icons.outlined.ImageAspectRatio
import androidx.compose.material.icons.outlined.OpenInFull
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import cn.ralbelio.whiteboard.R

/**
 * 图片编辑页使用的图标 lambda，集中定义一次后在各处复用。
 */
@Suppress("ktlint:standard:function-naming")
object ComposableSingletonsImageEditorKt {
    /**
     * Must be invoked inside a composition, because stringResource needs the current composition's
     * resources; the import_image label is resolved each time it is composed.
     */
    @JvmField
    var lambda1: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Add,
            contentDescription = stringResource(R.string.import_image),
        )
    }

    /**
     * This lambda and lambda4 are the only ones that set an explicit tint, which overrides the
     * content color the Icon would otherwise take from its surroundings.
     */
    @JvmField
    var lambda2: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.CheckBox,
            contentDescription = stringResource(R.string.confirm),
            tint = Color(0xFF33691E),
        )
    }

    @JvmField
    var lambda3: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Save,
            contentDescription = stringResource(R.string.save_image),
        )
    }

    /**
     * Tinted with Color.Red whatever the theme, so it does not follow light or dark mode.
     */
    @JvmField
    var lambda4: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = stringResource(R.string.cancel),
            tint = Color.Red,
        )
    }

    @JvmField
    var lambda5: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Crop,
            contentDescription = stringResource(R.string.crop),
        )
    }

    /**
     * This lambda and lambda8 use the outlined icon set; the others use Icons.Default.
     */
    @JvmField
    var lambda6: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.ImageAspectRatio,
            contentDescription = stringResource(R.string.ratio_crop),
        )
    }

    @JvmField
    var lambda7: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.RotateRight,
            contentDescription = stringResource(R.string.rotate),
        )
    }

    @JvmField
    var lambda8: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.OpenInFull,
            contentDescription = stringResource(R.string.stretch_image),
        )
    }

    /**
     * Because this is a var, assigning a new lambda replaces the flip icon for every composable
     * that reads the field afterwards.
     */
    @JvmField
    var lambda9: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Flip,
            contentDescription = stringResource(R.string.flip),
        )
    }
}

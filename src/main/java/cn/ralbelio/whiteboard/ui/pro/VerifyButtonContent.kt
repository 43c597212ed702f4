/*
 * Draws the inside of the verify button from two shared states. While isVerifying is true it shows
 * a small white spinner and the verifying label. Otherwise it shows a check icon and the verify
 * label, both white when releaseCode is non-blank and in the onSurface colour when it is blank.
 */
package cn.ralbelio.whiteboard.ui.pro

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import cn.ralbelio.whiteboard.R

/**
 * Pro 升级对话框的验证按钮内容
 *
 * <p>显示发行码验证按钮，根据是否正在验证显示不同的内容。
 *
 * @property isVerifying 是否正在验证的状态可变状态
 * @property releaseCode 用户输入的发行码可变状态
 */
class VerifyButtonContent(
  private val isVerifying: MutableState<Boolean>,
  private val releaseCode: MutableState<String>
) {
  /**
   * 渲染验证按钮内容
   *
   * 显示验证图标或加载指示器，以及相应的文本标签。
   */
  @Composable
  operator fun invoke(scope: RowScope) {
    // Reading isVerifying.value here means that when VerifyReleaseCodeAction or the result
    // callback flips it, the button recomposes.
    if (isVerifying.value) {
      // 显示正在验证的加载状态
      CircularProgressIndicator(
        modifier = Modifier.size(24.dp),
        color = Color.White,
        strokeWidth = 2.dp
      )
      Spacer(modifier = Modifier.width(8.dp))
      Text(text = stringResource(id = R.string.verifying))
      return
    }
    // 显示验证图标和文本
    Icon(
      imageVector = Icons.Default.Check,
      contentDescription = stringResource(id = R.string.verify),
      modifier = Modifier.size(20.dp),
      tint = if (releaseCode.value.isNotBlank()) Color.White else MaterialTheme.colorScheme.onSurface
    )
    Spacer(modifier = Modifier.width(8.dp))
    // Blank means empty or whitespace only, so a code of "  " keeps the onSurface colour. This
    // matches the isNotBlank check that VerifyReleaseCodeAction makes before it starts verifying.
    Text(
      text = stringResource(id = R.string.verify_code),
      color = if (releaseCode.value.isNotBlank()) Color.White else MaterialTheme.colorScheme.onSurface
    )
  }
}

/*
 * Holds the acceptance flag and draws the white label for the dialog's first button: the close
 * text once the policy is accepted, the decline text before that.
 */
package cn.ralbelio.whiteboard.ui.privacy

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import cn.ralbelio.whiteboard.R

/**
 * 隐私政策对话框按钮标签组件
 * 根据用户是否已同意，显示不同的按钮文本
 */
class PrivacyPolicyButtonLabel(
    private val hasUserAcceptedPrivacyPolicy: Boolean
) {
    /**
     * Taking a RowScope lets this method be passed by reference as a Button's content lambda.
     */
    @Composable
    operator fun invoke(scope: RowScope) {
        Text(
            text = stringResource(
                if (hasUserAcceptedPrivacyPolicy) R.string.close 
                else R.string.privacy_policy_disagree
            ),
            color = Color.White
        )
    }
}

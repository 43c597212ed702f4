/*
 * Shows the privacy policy in a modal dialog that ignores back presses and outside taps, plus a
 * separate screen for the declined state. PrivacyPolicyDialog reads the full policy string
 * resource and reflows it into paragraphs through formatPrivacyPolicyText. It then passes the text
 * to PrivacyPolicyDialogContent inside a card. The content shows a title, the scrolling text and a
 * button row: the gray button always calls onDecline, and the accept button, shown only before
 * acceptance, calls onAccept. The dialog never closes itself, so acting on either choice is left
 * to the caller.
 */
package cn.ralbelio.whiteboard.ui.privacy

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import cn.ralbelio.whiteboard.R

/**
 * 隐私政策对话框
 */
@Composable
fun PrivacyPolicyDialog(
    hasUserAcceptedPrivacyPolicy: Boolean,
    onAccept: () -> Unit,
    onDecline: () -> Unit
) {
    val privacyPolicyText = stringResource(R.string.privacy_policy_full_text)
    // Keyed on the raw text, so the regex passes run again only when the resolved resource text
    // changes, such as after a locale change, not on every recomposition.
    val formattedPrivacyPolicyText = remember(privacyPolicyText) {
        formatPrivacyPolicyText(privacyPolicyText)
    }
    
    // 使用 Dialog 实现真正的模态效果（禁止点击外部和返回键关闭）
    androidx.compose.ui.window.Dialog(
        onDismissRequest = { /* 禁止点击外部关闭 */ },
        properties = androidx.compose.ui.window.DialogProperties(
            dismissOnBackPress = false,
            dismissOnClickOutside = false
        )
    ) {
        // The height cap of 88% of the dialog window, together with the weighted text inside,
        // keeps the buttons on screen however long the policy is. The colors here are fixed rather
        // than taken from the theme.
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.88f)
                .padding(16.dp),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(
                containerColor = Color.White
            )
        ) {
            // Callback names change here: onDecline becomes onCancel and onAccept becomes
            // onConfirm.
            PrivacyPolicyDialogContent(
                privacyPolicyText = formattedPrivacyPolicyText,
                onCancel = onDecline,
                onConfirm = onAccept,
                hasUserAcceptedPrivacyPolicy = hasUserAcceptedPrivacyPolicy
            )
        }
    }
}

// Title, the scrolling policy text, and the decline/close and accept buttons.
@Composable
private fun PrivacyPolicyDialogContent(
    privacyPolicyText: String,
    onCancel: () -> Unit,
    onConfirm: () -> Unit,
    hasUserAcceptedPrivacyPolicy: Boolean
) {
    androidx.compose.foundation.layout.Column(modifier = Modifier.padding(16.dp)) {
        Text(
            text = stringResource(R.string.privacy_policy_title),
            style = androidx.compose.material3.MaterialTheme.typography.titleMedium,
            color = Color.Black
        )
        Spacer(modifier = Modifier.height(12.dp))
        // weight(1f) gives the text all the height left after the title, spacers and buttons, and
        // verticalScroll scrolls within that. Without the weight, long text would push the button
        // row out of the card.
        Text(
            text = privacyPolicyText,
            color = Color.DarkGray,
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
        )
        Spacer(modifier = Modifier.height(12.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // One gray button acts as decline before acceptance and as close after it, and both
            // call onCancel. Only its label, from PrivacyPolicyButtonLabel, differs between the
            // two states.
            Button(
                onClick = onCancel,
                modifier = Modifier.weight(1f),
                colors = ButtonDefaults.buttonColors(containerColor = Color.Gray),
                content = PrivacyPolicyButtonLabel(hasUserAcceptedPrivacyPolicy)::invoke
            )
            // After acceptance only the gray button remains, and its weight lets it fill the whole
            // row.
            if (!hasUserAcceptedPrivacyPolicy) {
                Button(onClick = onConfirm, modifier = Modifier.weight(1f)) {
                    Text(text = stringResource(R.string.privacy_policy_agree), color = Color.White)
                }
            }
        }
    }
}

// 在字段标签、章节标题和要点前插入换行，使整段政策文本分段显示
private fun formatPrivacyPolicyText(rawText: String): String {
    // Trimming first stops leading or trailing whitespace next to a marker from turning into stray
    // line breaks in the passes below.
    var formatted = rawText.trim()

    val fieldLabels = listOf(
        "Effective from:",
        "Contact:",
        "Website:",
        "WeChat:",
        "生效日期：",
        "联系方式：",
        "聯絡方式：",
        "联系方式：",
        "官网：",
        "官網：",
        "微信："
    )
    // Each pass replaces the whole whitespace run before a label with one newline and keeps the
    // label through the lookahead. For example, "abc  Website: x" becomes "abc\nWebsite: x". A
    // label with no whitespace before it is left unchanged.
    fieldLabels.forEach { label ->
        formatted = formatted.replace(Regex("""\s+(?=${Regex.escape(label)})"""), "\n")
    }

    // Each of these three passes puts a blank line before its marker, again only where whitespace
    // precedes it. For example, "end 2. Next" becomes "end\n\n2. Next", and "\d+" also covers "10.
    // " to "13. ".
    formatted = formatted.replace(Regex("""\s+(?=《)"""), "\n\n")
    formatted = formatted.replace(Regex("""\s+(?=The Whiteboard -)"""), "\n\n")
    // The repeated Chinese numeral class also matches 十一 to 十三, because the character class takes
    // one or more numerals.
    formatted = formatted.replace(Regex("""\s+(?=(?:\d+\.\s|[一二三四五六七八九十]+、))"""), "\n\n")

    val headingPrefixes = listOf(
        "1. Account and Login",
        "2. Whiteboard Content and Local Storage",
        "3. Permissions and Device Access",
        "4. Payment and Pro Unlock",
        "5. Real-time Collaboration",
        "6. Online Resources and Third-party Services",
        "7. Data Use",
        "8. Sharing and Disclosure",
        "9. Retention and Deletion",
        "10. Security",
        "11. Children",
        "12. Your Choices and Rights",
        "13. Policy Updates",
        "一、账号与登录",
        "二、白板内容与本地存储",
        "三、权限与设备访问",
        "四、支付与 Pro 解锁",
        "五、实时协作",
        "六、在线资源与第三方服务",
        "七、数据用途",
        "八、共享与披露",
        "九、保存与删除",
        "十、安全保护",
        "十一、未成年人保护",
        "十二、您的选择与权利",
        "十三、政策更新",
        "一、帳號與登入",
        "二、白板內容與本地存儲",
        "二、白板內容與本機儲存",
        "三、權限與設備訪問",
        "三、權限與裝置存取",
        "四、支付與 Pro 解鎖",
        "五、實時協作",
        "五、即時協作",
        "六、在線資源與第三方服務",
        "六、線上資源與第三方服務",
        "七、數據用途",
        "七、資料用途",
        "八、共享與披露",
        "九、保存與刪除",
        "十、安全保護",
        "十、安全防護",
        "十一、未成年人保護",
        "十二、您的選擇與權利",
        "十三、政策更新"
    )
    // This is a plain string replace, not a regex, so only a single space right after the exact
    // heading becomes a newline. For example, "7. Data Use We" becomes "7. Data Use\nWe". A
    // heading followed by anything else is left as it is.
    headingPrefixes.forEach { heading ->
        formatted = formatted.replace("$heading ", "$heading\n")
    }

    val contentMarkers = listOf(
        "Google Play version",
        "Stripe version",
        "Release Code version",
        "The app does not collect",
        "Camera:",
        "Photos and media:",
        "Network access:",
        "Clipboard:",
        "Google Play 版本",
        "Stripe 版本",
        "Release Code 版本",
        "应用不会收集",
        "應用不會收集",
        "相机：",
        "相機：",
        "照片和媒体：",
        "照片和媒體：",
        "网络访问：",
        "網絡訪問：",
        "網路存取：",
        "剪贴板：",
        "剪貼板："
    )
    // Sub-items inside a section get a single newline, not a blank line, so they stay grouped
    // under their heading.
    contentMarkers.forEach { marker ->
        formatted = formatted.replace(Regex("""\s+(?=${Regex.escape(marker)})"""), "\n")
    }

    // Runs of breaks already in the raw text survive the passes above, so every run of three or
    // more newlines is collapsed to two. For example, "a\n\n\n\nb" becomes "a\n\nb", leaving at
    // most one blank line anywhere.
    return formatted.replace(Regex("""\n{3,}"""), "\n\n")
}

/**
 * 隐私政策已拒绝的画面
 */
@Composable
fun PrivacyPolicyDeclinedScreen() {
    // A mostly opaque light backdrop (alpha 0xDD) covers the screen with the card centered. The
    // screen has no buttons, so nothing in it reopens the dialog.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xDDF0F0F0)),
        contentAlignment = Alignment.Center
    ) {
        Card(
            modifier = Modifier
                .fillMaxWidth(0.8f)
                .padding(16.dp),
            shape = RoundedCornerShape(16.dp),
            elevation = CardDefaults.cardElevation(defaultElevation = 4.dp)
        ) {
            androidx.compose.foundation.layout.Column(
                modifier = Modifier.padding(16.dp),
                horizontalAlignment = androidx.compose.ui.Alignment.CenterHorizontally
            ) {
                Text(
                    text = stringResource(R.string.privacy_policy_title),
                    style = androidx.compose.material3.MaterialTheme.typography.titleMedium,
                    color = androidx.compose.material3.MaterialTheme.colorScheme.onSurface
                )
                
                Spacer(modifier = Modifier.height(12.dp))
                
                // This message uses the theme's error color, while the title and hint use surface
                // colors, and it is centered to match the hint.
                Text(
                    text = stringResource(R.string.privacy_policy_cannot_run_message),
                    style = androidx.compose.material3.MaterialTheme.typography.bodyMedium,
                    color = androidx.compose.material3.MaterialTheme.colorScheme.error,
                    textAlign = androidx.compose.ui.text.style.TextAlign.Center
                )
                
                Spacer(modifier = Modifier.height(16.dp))
                
                Text(
                    text = stringResource(R.string.privacy_policy_agree_hint),
                    style = androidx.compose.material3.MaterialTheme.typography.bodySmall,
                    color = androidx.compose.material3.MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = androidx.compose.ui.text.style.TextAlign.Center
                )
            }
        }
    }
}

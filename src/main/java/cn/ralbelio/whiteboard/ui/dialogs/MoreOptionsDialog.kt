/*
 * Builds the body of the more-services dialog: a scrolling column capped in width and height,
 * holding a title bar, a two-column grid of coloured cards and a wide help button. Each card
 * reports its choice by passing a MoreOption value to onOptionSelected, so the caller handles the
 * response. The pro card reads isProUser from ProViewModel as Compose state, so its icon, tint and
 * label follow that flow. MoreOptionButton draws every card and picks its size and layout from
 * whether a modifier was passed.
 */
package cn.ralbelio.whiteboard.ui.dialogs

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Help
import androidx.compose.material.icons.filled.IosShare
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.PrivacyTip
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel

import cn.ralbelio.whiteboard.R
import cn.ralbelio.whiteboard.ui.components.DialogTitleBar
import cn.ralbelio.whiteboard.ui.pro.ProViewModel
import cn.ralbelio.whiteboard.ui.theme.ColorSpace
import cn.ralbelio.whiteboard.util.DisplayUtils

/**
 * When no model is passed, hiltViewModel() supplies one from the current ViewModelStoreOwner, so
 * the dialog and other screens in the same owner share one instance.
 */
@Composable
fun MoreOptionsDialog(
    onDismiss: () -> Unit,
    onOptionSelected: (MoreOption) -> Unit,
    model: ProViewModel = hiltViewModel()
) {
    // collectAsState with no initial value starts from the StateFlow's current value, and each
    // later emission recomposes the pro card.
    val isProUser by model.isProUser.collectAsState()
    val scrollState = rememberScrollState()
    val context = LocalContext.current
    // The height bound comes before verticalScroll, so the scroll container has a finite viewport
    // and any content taller than it scrolls.
    Column(
        modifier = Modifier.fillMaxWidth(DisplayUtils.widthFraction(context))
            .fillMaxHeight(DisplayUtils.heightFraction(context,0.7f) )
            .padding(horizontal = 15.dp,vertical =  0.dp)
            .verticalScroll(scrollState),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Header
        DialogTitleBar(stringResource(R.string.more_services),onDismiss)

        Spacer(Modifier.height(15.dp))
        // The two columns come out almost equal in height. The left column holds three 114dp cards
        // with two 1dp gaps, 344dp in all. The right column holds a 229.5dp large card, a 1dp gap
        // and a 114dp card, 344.5dp in all.
        Row(
            modifier = Modifier
                .padding(horizontal = 8.dp, vertical = 35.dp),
            horizontalArrangement = Arrangement.spacedBy(1.dp),
            verticalAlignment = Alignment.Top
        ) {
            // First column - 3 small cards
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(1.dp)
            ) {
                MoreOptionButton(
                    icon = Icons.Filled.PrivacyTip,
                    iconTint = Color(0xFFD39906),
                    label = stringResource(R.string.privacy_policy),
                    backgroundColor = Color(0xFF6B06E6),
                    onClick = { onOptionSelected(MoreOption.PRIVACY_POLICY) }
                )

                // The invite_follow label is paired with MoreOption.INVITE_FRIENDS. The caller
                // sees only the enum value.
                MoreOptionButton(
                    icon = Icons.Filled.IosShare,
                    iconTint = Color(0xFF005EFF),
                    label = stringResource(R.string.invite_follow),
                    backgroundColor = Color(0xFFFF6F00),
                    onClick = { onOptionSelected(MoreOption.INVITE_FRIENDS) }
                )
                // The comments label is paired with MoreOption.REVIEWS.
                MoreOptionButton(
                    icon = Icons.Filled.Star,
                    iconTint = Color(0xFFFF6F00),
                    label = stringResource(R.string.comments),
                    backgroundColor = Color(0xFFD80F0F),
                    onClick = { onOptionSelected(MoreOption.REVIEWS) }
                )
            }

            // Second column - one large card and one small card
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(1.dp)
            ) {
                // When isProUser is true, the card shows AutoAwesome, the selectedColor tint and
                // already_pro. When it is false, it shows Lock, clickEnableColor and
                // upgrade_to_pro. A click sends UPGRADE_TO_PRO in both states, so the caller must
                // handle users who already have pro.
                MoreOptionButton(
                    icon = if (isProUser) Icons.Filled.AutoAwesome else Icons.Filled.Lock,
                    iconTint = if (isProUser) ColorSpace.selectedColor else ColorSpace.clickEnableColor,
                    label = stringResource(
                        if (isProUser) R.string.already_pro
                        else R.string.upgrade_to_pro
                    ),
                    backgroundColor = Color(0xFF005EFF),
                    onClick = { onOptionSelected(MoreOption.UPGRADE_TO_PRO) },
                    isLarge = true
                )

                // The contact_us card sends MoreOption.WEBSITE, not a phone-related option, even
                // though it shows the Phone icon.
                MoreOptionButton(
                    icon = Icons.Filled.Phone,
                    iconTint = Color(0xFF005EFF),
                    label = stringResource(R.string.contact_us),
                    backgroundColor = Color(0xFF168B02),
                    onClick = { onOptionSelected(MoreOption.WEBSITE) }
                )
            }
        }

        Spacer(Modifier.height(20.dp))

        // Passing a modifier makes MoreOptionButton skip its default size and use the horizontal
        // icon-and-text layout. That makes isLarge = false have no effect here. The background has
        // alpha 0x0C, about 5%, so the text uses onSurface instead of the default white.
        MoreOptionButton(
            icon = Icons.Filled.Help,
            iconTint = Color(0xFF1B5E20),
            textColor = MaterialTheme.colorScheme.onSurface,
            label = stringResource(R.string.help),
            backgroundColor = Color(0x0C1B5E20),
            onClick = { onOptionSelected(MoreOption.HELP) },
            isLarge = false,
            modifier = Modifier.size(144.dp, 60.dp)
        )

        Spacer(Modifier.height(35.dp))


    }
}

/**
 * The layout depends only on whether modifier equals the bare Modifier companion. Any modifier a
 * caller passes, even padding alone, removes the 114dp default size and switches to the row
 * layout.
 */
@Composable
fun MoreOptionButton(
    icon: ImageVector,
    iconTint: Color,
    textColor: Color = Color.White,
    label: String,
    backgroundColor: Color,
    onClick: () -> Unit,
    isLarge: Boolean = false,
    modifier: Modifier = Modifier
) {
    // Size is applied before background and clickable, so the colour and the touch target both
    // cover the full card. Without a caller modifier, a card is 114 by 114dp, or 114 by 229.5dp
    // when isLarge is true.
    Box(
        modifier = modifier
            // The default card size applies only when no modifier is supplied
            .then(
                if (modifier == Modifier) Modifier.size(
                    114.dp,
                    if (isLarge) 229.5.dp else 114.dp
                ) else Modifier
            )
            .background(backgroundColor)
            .clickable(onClick = onClick)
            .padding(horizontal = 0.dp, vertical = 0.dp),
        contentAlignment = Alignment.Center
    ) {
        // The row layout suits short, wide buttons: a 35dp white circle holding a 20dp icon, a
        // 12dp gap, then a medium-weight label.
        if (modifier != Modifier) {
            Row(horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                Box(modifier = Modifier.size(35.dp).clip(CircleShape).background(Color.White), contentAlignment = Alignment.Center) {
                    Icon(imageVector = icon, contentDescription = label, modifier = Modifier.size(20.dp), tint = iconTint)
                }
                Spacer(Modifier.width(12.dp))
                Text(text = label, color = textColor, fontWeight = FontWeight.Medium, style = MaterialTheme.typography.bodyMedium)
            }
        } else {
            // The column layout fits the square and tall cards: a 45dp white circle holding a 25dp
            // icon, an 8dp gap, then a light, centred label that can wrap inside the 114dp width.
            Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
                Box(modifier = Modifier.size(45.dp).clip(CircleShape).background(Color.White), contentAlignment = Alignment.Center) {
                    Icon(imageVector = icon, contentDescription = label, modifier = Modifier.size(25.dp), tint = iconTint)
                }
                Spacer(Modifier.height(8.dp))
                Text(text = label, color = textColor, fontWeight = FontWeight.Light, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

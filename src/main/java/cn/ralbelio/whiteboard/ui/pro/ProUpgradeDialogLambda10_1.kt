/*
 * Renders the body of the Pro upgrade dialog as one scrolling column whose sections depend on the
 * current payment platform and on whether the user is already Pro. The class captures every piece
 * of state and the view model at construction, and invoke() reads the state values during
 * composition, so Compose redraws the column whenever any of them change. The Stripe, manual
 * release-code and Google Play sections each route button clicks to ProViewModel, and some calls
 * also receive MutableState holders to write progress and result messages into. Several
 * MutableState flags (manual code toggle, Play services dialog, factory reset confirmation) are
 * only switched on or off here; whatever reacts to them lives outside this class.
 */
package cn.ralbelio.whiteboard.ui.pro

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import cn.ralbelio.whiteboard.R
import cn.ralbelio.whiteboard.billing.PaymentPlatformType
import cn.ralbelio.whiteboard.ui.theme.ColorSpace

/**
 * Holds the inputs for one dialog body. fraction is the width share used by most buttons and text,
 * and the State and MutableState holders are shared with the caller, so writes made here (toggle
 * flags, typed release code) are visible to the caller and survive recomposition only as long as
 * the caller keeps the same holders.
 */
internal class ProUpgradeDialogLambda10_1(
    private val fraction: Float,
    private val showManualReleaseCodeState: MutableState<Boolean>,
    private val isDebugBuild: Boolean,
    private val onDismiss: () -> Unit,
    private val isProState: State<Boolean>,
    private val errorMessageState: State<String?>,
    private val stripeUnlockState: State<StripeUnlockUiState>,
    private val platformTypeState: State<PaymentPlatformType>,
    private val priceState: State<String>,
    private val activity: Activity,
    private val viewModel: ProViewModel,
    private val context: Context,
    private val releaseCodeState: MutableState<String>,
    private val verificationMessageState: MutableState<String?>,
    private val isVerifyingState: MutableState<Boolean>,
    private val googlePurchasePendingState: State<Boolean>,
    private val isPurchasingState: State<Boolean>,
    private val isRestoringState: MutableState<Boolean>,
    private val paymentPlatformAvailableState: State<Boolean>,
    private val isGooglePlayServicesNeededState: MutableState<Boolean>,
    private val showGooglePlayServicesDialogState: MutableState<Boolean>,
    private val hasTrialUsedState: State<Boolean>,
    private val showFactoryResetConfirmState: MutableState<Boolean>,
) {
    /**
     * Composable entry point; every section below is a plain if-branch over state values read
     * here, so a section appears or disappears on the next recomposition after its controlling
     * state changes.
     */
    @Composable
    operator fun invoke() {
        // Vertical scrolling lets the full set of sections fit on short screens, since the Stripe,
        // release-code, trial, debug and close parts can all be present at once.
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {

            Text(
                text = stringResource(R.string.upgrade_to_pro),
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.headlineSmall,
            )

            // The Pro notice appears only for Pro users; later sections mostly test the same flag
            // to hide purchase controls once the upgrade has been applied.
            if (isProState.value) {
                Spacer(modifier = Modifier.height(8.dp))

                Text(
                    text = stringResource(R.string.already_pro_user),
                    color = Color(4283215696L),
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.bodyLarge,
                )
            }

            Spacer(modifier = Modifier.height(12.dp))

            // ProFeatureItem receives the Pro flag along with the feature title and description.
            ProFeatureItem(
                stringResource(R.string.advanced_tools_title),
                stringResource(R.string.advanced_tools_description),
                isProState.value,
            )

            Spacer(modifier = Modifier.height(12.dp))

            // The general error text is shown only when the message is non-null; an empty string
            // would still render as an empty padded line.
            errorMessageState.value?.let { message ->

                Text(
                    text = message,
                    modifier = Modifier.padding(bottom = 16.dp),
                    color = MaterialTheme.colorScheme.error,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }

            // Reads the Stripe state once into a local that shadows the property, so every check
            // in this composition uses the same snapshot of isStarting, isBusy, messages and
            // release code.
            val stripeUnlockState = this@ProUpgradeDialogLambda10_1.stripeUnlockState.value
            val releaseCode = stripeUnlockState.releaseCode
            val platformType = platformTypeState.value

            // True only after a checkout has been started, is no longer starting, and the user is
            // not yet Pro. For example hasStartedCheckout=true, isStarting=false, isPro=false
            // gives true, which shrinks the upgrade button and shows the completion button further
            // down.
            val canStartStripeCheckoutState = stripeUnlockState.hasStartedCheckout && !stripeUnlockState.isStarting && !isProState.value

            // Pro users still see this block while a release code is available to copy
            if (platformType == PaymentPlatformType.STRIPE && (!isProState.value || !releaseCode.isNullOrBlank())) {

                // The same label is reused by both forms of the upgrade button, so only the filled
                // button swaps it for a loading text.
                val stripeButtonText = stringResource(R.string.upgrade_now)
                Spacer(modifier = Modifier.height(8.dp))

                // Price and checkout buttons are offered only to non-Pro users; a Pro user
                // reaching this block sees only messages and the release-code copy controls.
                if (!isProState.value) {

                    PurchasePriceLabel(
                        priceState.value,
                        fraction,
                        true,
                    )

                    Spacer(modifier = Modifier.height(8.dp))

                    // Once checkout has started, starting again becomes a secondary outlined
                    // action and the completion button becomes the main one.
                    if (canStartStripeCheckoutState) {

                        // Smaller secondary button: with fraction 0.9 it spans 0.82 × 0.9 = 0.738
                        // of the width and is 44dp tall. fillMaxWidth expects a fraction from 0 to
                        // 1, which the product stays within whenever fraction does.
                        OutlinedButton(
                            onClick = { viewModel.startStripeCheckout(activity) },
                            modifier = Modifier.fillMaxWidth(0.82f * fraction).height(44.dp),
                            enabled = !stripeUnlockState.isBusy,
                        ) {
                            Text(stripeButtonText)
                        }
                    }
                    else {

                        // Main upgrade button before any checkout exists, or while one is still
                        // starting; it is disabled while the Stripe state reports busy.
                        Button(
                            onClick = { viewModel.startStripeCheckout(activity) },
                            modifier = Modifier.fillMaxWidth(fraction).height(56.dp),
                            enabled = !stripeUnlockState.isBusy,
                            colors = ButtonDefaults.buttonColors(
                                containerColor = ColorSpace.clickEnableColor,
                                contentColor = Color.White,
                            ),
                        ) {
                            // Shows the loading text only while the checkout is starting,
                            // otherwise the upgrade label.
                            Text(if (stripeUnlockState.isStarting) stringResource(R.string.loading_purchase) else stripeButtonText)
                        }
                    }
                }

                // Informational Stripe message, skipped when null or blank so no empty gap
                // appears.
                stripeUnlockState.message?.takeIf { it.isNotBlank() }?.let { message ->

                    Spacer(modifier = Modifier.height(8.dp))

                    Text(
                        text = message,
                        modifier = Modifier.fillMaxWidth(fraction),
                        color = MaterialTheme.colorScheme.primary,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }

                // Stripe-specific error, drawn separately from the general error message above and
                // likewise skipped when null or blank.
                stripeUnlockState.errorMessage?.takeIf { it.isNotBlank() }?.let { errorMessage ->

                    Spacer(modifier = Modifier.height(8.dp))

                    Text(
                        text = errorMessage,
                        modifier = Modifier.fillMaxWidth(fraction),
                        color = MaterialTheme.colorScheme.error,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }

                // Release-code copy controls appear whenever Stripe has produced a non-blank code,
                // for Pro and non-Pro users alike.
                if (!releaseCode.isNullOrBlank()) {

                    Spacer(modifier = Modifier.height(10.dp))

                    Text(
                        text = stringResource(R.string.keep_release_code_tip),
                        modifier = Modifier.fillMaxWidth(fraction),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodySmall,
                    )

                    Spacer(modifier = Modifier.height(8.dp))

                    // Copies the current code to the system clipboard as plain text labelled
                    // release_code; the click does not change any dialog state.
                    OutlinedButton(
                        onClick = {
                            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                            clipboard.setPrimaryClip(ClipData.newPlainText("release_code", releaseCode))
                        },
                        modifier = Modifier.fillMaxWidth(fraction),
                    ) {
                        Text(
                            text = stringResource(R.string.copy_release_code),
                            maxLines = 1,            // 不换行
                            softWrap = false,        // 禁止文本换行
                            overflow = TextOverflow.Ellipsis  // 溢出部分用省略号显示（可选）
                        )
                    }
                }

                // Completion and manual-entry controls are again limited to non-Pro users.
                if (!isProState.value) {

                    if (canStartStripeCheckoutState) {

                        Spacer(modifier = Modifier.height(10.dp))

                        // Completes the checkout started earlier through the view model; it only
                        // exists while canStartStripeCheckoutState is true.
                        Button(
                            onClick = { viewModel.completeStripeCheckout(context) },
                            modifier = Modifier.fillMaxWidth(fraction).height(54.dp),
                            enabled = !stripeUnlockState.isBusy,
                            colors = ButtonDefaults.buttonColors(
                                containerColor = ColorSpace.clickEnableColor,
                                contentColor = Color.White,
                            ),
                        ) {
                            // Unlike the upgrade button, this label switches on isBusy, not
                            // isStarting, so it shows loading during any busy phase.
                            val completePaymentText = if (stripeUnlockState.isBusy) stringResource(R.string.loading_purchase) else stringResource(R.string.activation_license)
                            Text(completePaymentText)
                        }
                    }

                    // Toggles the manual release-code form below. Keying remember on the state
                    // holder reuses one click lambda across recompositions and rebuilds it only if
                    // a different holder is passed in.
                    TextButton(
                        onClick = remember(showManualReleaseCodeState) {
                            { showManualReleaseCodeState.value = !showManualReleaseCodeState.value }
                        },
                        modifier = Modifier.fillMaxWidth(fraction),
                    ) {
                        // The label follows the toggle, so the same button reads as show or hide.
                        val options = if (showManualReleaseCodeState.value) stringResource(R.string.hide_manual_release_code) else stringResource(R.string.manual_release_code)
                        Spacer(modifier = Modifier.height(10.dp))
                        Text(options)
                    }
                }
            }

            // The manual form is the main path on the RELEASECODE platform, and on STRIPE it
            // appears only after the toggle above is switched on.
            if (platformType == PaymentPlatformType.RELEASECODE || (platformType == PaymentPlatformType.STRIPE && showManualReleaseCodeState.value)) {

                // As with the other purchase paths, a Pro user never sees the entry form.
                if (!isProState.value) {

                    Spacer(modifier = Modifier.height(16.dp))

                    Text(
                        text = stringResource(R.string.enter_release_code),
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodyLarge,
                    )

                    Spacer(modifier = Modifier.height(8.dp))

                    // This local shadows the Stripe release code read earlier and holds what the
                    // user typed; the verify button is enabled only when it is non-blank.
                    val releaseCode = releaseCodeState.value
                    val isEnabled = releaseCode.isNotBlank()

                    // The remember call keeps a single change handler across recompositions; each
                    // keystroke writes straight into the shared releaseCodeState.
                    OutlinedTextField(
                        value = releaseCode,
                        onValueChange = remember { { newValue: String -> releaseCodeState.value = newValue } },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text(stringResource(R.string.enter_release_code)) },
                        trailingIcon = {
                            // Pastes the clipboard text into the release code field
                            TextButton(
                                onClick = {
                                    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                                    val pasted = clipboard.primaryClip
                                        ?.takeIf { it.itemCount > 0 }
                                        ?.getItemAt(0)
                                        ?.coerceToText(context)
                                        ?.toString()
                                    if (!pasted.isNullOrBlank()) {
                                        // Trimming strips whitespace and line breaks that copied
                                        // codes often carry, before the value reaches
                                        // verification.
                                        releaseCodeState.value = pasted.trim()
                                    }
                                },
                            ) {
                                Text(stringResource(android.R.string.paste))
                            }
                        },
                        singleLine = true,
                    )

                    // The verification result is written into verificationMessageState by
                    // verifyReleaseCode, which receives the holder below, and is shown only when
                    // non-null.
                    verificationMessageState.value?.let { message ->

                        Text(
                            text = message,
                            modifier = Modifier.padding(top = 8.dp),
                            color = if (isProState.value) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error,
                            textAlign = TextAlign.Center,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }

                    Spacer(modifier = Modifier.height(16.dp))

                    // Passes the typed code together with the verifying and message holders so the
                    // view model can report progress and outcome back into this dialog.
                    Button(
                        onClick = {
                            viewModel.verifyReleaseCode(
                                context,
                                releaseCodeState.value,
                                isVerifyingState,
                                verificationMessageState,
                            )
                        },
                        modifier = Modifier.fillMaxWidth(fraction).height(56.dp),
                        enabled = !isVerifyingState.value && isEnabled,
                        colors = ButtonDefaults.buttonColors(
                            containerColor = if (isEnabled) ColorSpace.clickEnableColor else Color.Gray,
                            contentColor = Color.White,
                        ),
                    ) {
                        // The label follows isVerifyingState, which the view model updates through
                        // the holder it received.
                        Text(if (isVerifyingState.value) stringResource(R.string.verifying_release_code) else stringResource(R.string.verify_license))
                    }

                    Spacer(modifier = Modifier.height(16.dp))

                    // The price and purchase link appear only on the RELEASECODE platform, not
                    // when the form was opened from the Stripe toggle.
                    if (platformTypeState.value == PaymentPlatformType.RELEASECODE) {

                        PurchasePriceLabel(
                            priceState.value,
                            fraction,
                            false,
                        )
                        Spacer(modifier = Modifier.height(8.dp))

                        // Opens the release-code purchase link through the view model and gives
                        // the Context it needs.
                        OutlinedButton(
                            onClick = { viewModel.openReleaseCodePurchaseLink(context) },
                            modifier = Modifier.fillMaxWidth(fraction),
                        ) {
                            Text(stringResource(R.string.load_release_code_purchase_link))
                        }
                    }
                }
            }

            // Google Play purchase controls are shown only to non-Pro users on that platform.
            if (platformType == PaymentPlatformType.GOOGLE_PLAY && !isProState.value) {

                // While a purchase is pending, this notice appears and the purchase button below
                // is disabled.
                if (googlePurchasePendingState.value) {

                    Text(
                        text = stringResource(R.string.google_purchase_pending),
                        modifier = Modifier.fillMaxWidth(fraction).padding(bottom = 12.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }

                PurchasePriceLabel(
                    priceState.value,
                    fraction,
                    true,
                )

                Spacer(modifier = Modifier.height(8.dp))

                // If Play services are needed, the click only raises the flag for the services
                // dialog and does not start a purchase; otherwise it starts the purchase flow with
                // the Activity.
                Button(
                    onClick = {
                        if (isGooglePlayServicesNeededState.value) {
                            showGooglePlayServicesDialogState.value = true
                        } else {
                            viewModel.purchasePro(activity)
                        }
                    },
                    modifier = Modifier.fillMaxWidth(fraction).height(64.dp),
                    enabled = !isPurchasingState.value && !isRestoringState.value && !googlePurchasePendingState.value && paymentPlatformAvailableState.value,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = ColorSpace.clickEnableColor,
                        contentColor = Color.White,
                    ),
                ) {
                    // Label priority: purchasing first, then the Play services prompt, then the
                    // activation label. For example purchasing=true with services needed=true
                    // shows the loading text.
                    Text(
                        if (isPurchasingState.value) {
                            stringResource(R.string.loading_purchase)
                        }
                        else if (isGooglePlayServicesNeededState.value) {
                            stringResource(R.string.update_google_play_services)
                        }
                        else {
                            stringResource(R.string.activation_license)
                        },
                    )
                }

                Spacer(modifier = Modifier.height(8.dp))

                Text(
                    text = stringResource(R.string.one_time_purchase),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodySmall,
                )

                Spacer(modifier = Modifier.height(15.dp))

                // Restore receives isRestoringState so the view model can set and clear it; it is
                // blocked during a purchase, a restore or platform unavailability, but not while a
                // purchase is pending.
                OutlinedButton(
                    onClick = { viewModel.restorePurchases(context, isRestoringState) },
                    modifier = Modifier.fillMaxWidth(fraction),
                    enabled = !isPurchasingState.value && !isRestoringState.value && paymentPlatformAvailableState.value,
                ) {
                    // Shows the restoring label while isRestoringState is set, otherwise the
                    // restore label.
                    Text(if (isRestoringState.value) stringResource(R.string.restoring_purchase) else stringResource(R.string.restore_purchase))
                }
            }

            // The trial or free-version choice is offered on every platform, but only to non-Pro
            // users.
            if (!isProState.value) {
                Spacer(modifier = Modifier.height(35.dp))
                // claimTrialOrContinueFree gets only the Context, so whether a trial is granted or
                // the free version continues is decided by the view model, not by this button.
                OutlinedButton(
                    onClick = { viewModel.claimTrialOrContinueFree(context) },
                    modifier = Modifier.fillMaxWidth(fraction),
                    colors =
                        ButtonDefaults.outlinedButtonColors(
                            contentColor =
                                if (!isProState.value && !hasTrialUsedState.value) ColorSpace.selectedColor else ColorSpace.clickEnableColor,
                        ),
                ) {

                    // Labels the button for claiming the trial when it is unused, otherwise for
                    // continuing with the free version.
                    val messageText = if (!isProState.value && !hasTrialUsedState.value) stringResource(R.string.claim_pro_trial_days) else stringResource(R.string.continue_using_free_version)

                    Text(messageText)
                }
                Spacer(modifier = Modifier.height(16.dp))
            }

            // The factory reset entry exists only when the isDebugBuild flag passed in is true.
            if (isDebugBuild) {

                // The click only sets the confirmation flag; the reset itself is handled wherever
                // that flag is observed, and the remembered lambda is kept across recompositions.
                OutlinedButton(
                    onClick = remember {
                        { showFactoryResetConfirmState.value = true }
                    },
                    modifier = Modifier.fillMaxWidth(fraction),
                    colors =
                        ButtonDefaults.outlinedButtonColors(
                            contentColor = MaterialTheme.colorScheme.error,
                        ),
                ) {
                    Text(stringResource(R.string.factory_reset_device))
                }

                Spacer(modifier = Modifier.height(8.dp))
            }

            // Close calls onDismiss directly and is always shown, whatever the platform or Pro
            // state.
            TextButton(
                onClick = onDismiss,
                modifier = Modifier.fillMaxWidth(),
            ) { Text(stringResource(R.string.close)) }
        }
    }
}

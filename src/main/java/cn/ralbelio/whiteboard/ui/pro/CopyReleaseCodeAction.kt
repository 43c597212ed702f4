package cn.ralbelio.whiteboard.ui.pro

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import cn.ralbelio.whiteboard.R

/**
 * Returns a click handler that copies the release code as plain text and confirms with a short
 * toast.
 */
@Composable
private fun CopyReleaseCodeAction(stripeReleaseCode: String): () -> Unit {
  val context = LocalContext.current
  // Keyed on the code, so the handler copies the current code rather than an earlier one.
  return remember(context, stripeReleaseCode) {
    {
      val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
      clipboard.setPrimaryClip(ClipData.newPlainText(context.getString(R.string.release_code), stripeReleaseCode))
      Toast.makeText(context, context.getString(R.string.release_code_copied), Toast.LENGTH_SHORT).show()
    }
  }
}

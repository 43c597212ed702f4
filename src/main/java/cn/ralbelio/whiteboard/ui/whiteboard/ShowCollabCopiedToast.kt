/*
 * A no-argument function value that shows a short toast with the collaboration-copied message,
 * resolving the string from the held context on each call.
 */
package cn.ralbelio.whiteboard.ui.whiteboard

import android.content.Context
import android.widget.Toast
import cn.ralbelio.whiteboard.R

internal class ShowCollabCopiedToast(
	private val context: Context,
) : () -> Unit {
	override fun invoke() {
		Toast.makeText(
			context,
			context.getString(R.string.collab_copied),
			Toast.LENGTH_SHORT
		).show()
	}
}

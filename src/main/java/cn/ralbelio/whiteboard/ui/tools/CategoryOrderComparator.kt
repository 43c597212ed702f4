/*
 * Sort key for a tool: its category's index in ToolProvider.categoryOrder, with unlisted
 * categories (index -1) mapped to Int.MAX_VALUE so they sort last.
 */
package cn.ralbelio.whiteboard.ui.tools

import cn.ralbelio.whiteboard.ui.tools.data.Tool
import cn.ralbelio.whiteboard.ui.tools.data.ToolProvider

object CategoryOrderComparator : (Tool) -> Comparable<*> {
    override fun invoke(it: Tool) = ToolProvider.categoryOrder.indexOf(it.category).takeIf { it >= 0 }
        ?: Int.MAX_VALUE
}

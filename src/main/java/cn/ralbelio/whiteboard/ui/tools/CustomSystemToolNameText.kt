/*
 * Gives a tool type's enum constant name as its display text.
 */
package cn.ralbelio.whiteboard.ui.tools

import cn.ralbelio.whiteboard.ui.tools.data.ToolType

private data object CustomSystemToolNameText : (ToolType) -> CharSequence {
        override fun invoke(type: ToolType): CharSequence = type.name
    }

package cn.ralbelio.whiteboard.ui.dialogs

import cn.ralbelio.whiteboard.ui.tools.data.Tool

/** UI-testable identifier derived from the stable tool type. */
private val ToolKey: (Tool) -> Any = { "tool_${it.type.name}" }

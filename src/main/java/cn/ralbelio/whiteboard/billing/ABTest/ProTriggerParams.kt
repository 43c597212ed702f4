package cn.ralbelio.whiteboard.billing.ABTest

/**
 * B方案触发参数。
 */
data class ProTriggerParams(
  // 导出、页数、文档数维度阈值（<=0 视为已达成）
  val minSuccessfulExportCount: Int = 4,
  val minPageCount: Int = 4,
  val minDocumentCount: Int = 4,

  // 颜色/笔粗使用维度阈值
  val minColorUsageCount: Int = 4,
  val requireColorAndPenSizeBoth: Boolean = true,
  val minPenSizeUsageCount: Int = 4,

  // PDF导入免费页数（默认3）
  val maxFreePdfImportPageCount: Int = 3,

  // 统计开关策略
  val stopTrackingAfterPro: Boolean = true,
  val stopTrackingAfterAnyTrigger: Boolean = true,
)

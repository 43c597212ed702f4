/*
 * Holds one ProTriggerParams instance built entirely from default values.
 */
package cn.ralbelio.whiteboard.billing.ABTest

/**
 * 默认参数配置。
 */
object ProTriggerParamDefaults {
  val DEFAULT = ProTriggerParams()
}

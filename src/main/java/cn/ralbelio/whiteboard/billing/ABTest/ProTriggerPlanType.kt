/*
 * Lists the two trigger plan variants, A_PLAN and B_PLAN.
 */
package cn.ralbelio.whiteboard.billing.ABTest

enum class ProTriggerPlanType {
  A_PLAN,
  B_PLAN,
}

/*
 * Counts successful exports and real changes of color and pen size in private SharedPreferences,
 * and decides whether the B plan trigger has been reached. Each record call first asks
 * shouldSkipTracking, then bumps a counter that stops at its threshold. isAnyTriggerReached
 * compares those counters and the caller's page and document counts with the ProTriggerParams
 * thresholds. Once any condition holds it stores a flag, so later checks return true at once and,
 * if stopTrackingAfterAnyTrigger is set, recording stops.
 */
package cn.ralbelio.whiteboard.billing.ABTest

import android.content.Context
import android.content.SharedPreferences
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.math.abs

/**
 * B方案行为统计中心。
 * 仅记录和判定，不负责弹窗展示。
 */
@Singleton
class BPlanTriggerTracker @Inject constructor(
  @ApplicationContext private val context: Context
) {
  companion object {
    private const val PREF_NAME = "whiteboard_pro_trigger_b_plan"
    private const val PEN_SIZE_EPSILON = 0.01f

    private const val KEY_SUCCESSFUL_EXPORT_COUNT = "successful_export_count"
    private const val KEY_COLOR_USAGE_COUNT = "color_usage_count"
    private const val KEY_PEN_SIZE_USAGE_COUNT = "pen_size_usage_count"
    private const val KEY_LAST_COLOR_ARGB = "last_color_argb"
    private const val KEY_LAST_PEN_SIZE = "last_pen_size"
    private const val KEY_ANY_TRIGGER_REACHED = "any_trigger_reached"
  }

  /**
   * Lazy, so the preferences file is opened only on first use.
   */
  private val prefs: SharedPreferences by lazy {
    context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
  }

  /**
   * 记录导出成功次数。
   */
  fun recordSuccessfulExport(isProUser: Boolean, params: ProTriggerParams) {
    if (shouldSkipTracking(isProUser, params)) return
    increaseCapped(KEY_SUCCESSFUL_EXPORT_COUNT, params.minSuccessfulExportCount)
  }

  /**
   * 记录颜色使用（仅在颜色真实变化时计数）。
   */
  fun recordColorUsage(colorArgb: Int, isProUser: Boolean, params: ProTriggerParams) {
    if (shouldSkipTracking(isProUser, params)) return
    // The first color ever recorded counts as a change, so red, red, blue yields counts 1, 1, 2.
    val hasLast = prefs.contains(KEY_LAST_COLOR_ARGB)
    val lastColor = prefs.getInt(KEY_LAST_COLOR_ARGB, colorArgb)
    prefs.edit().putInt(KEY_LAST_COLOR_ARGB, colorArgb).apply()
    if (!hasLast || lastColor != colorArgb) {
      increaseCapped(KEY_COLOR_USAGE_COUNT, params.minColorUsageCount)
    }
  }

  /**
   * 记录笔粗使用（仅在笔粗真实变化时计数）。
   */
  fun recordPenSizeUsage(penSize: Float, isProUser: Boolean, params: ProTriggerParams) {
    if (shouldSkipTracking(isProUser, params)) return
    val hasLast = prefs.contains(KEY_LAST_PEN_SIZE)
    val lastPenSize = prefs.getFloat(KEY_LAST_PEN_SIZE, penSize)
    prefs.edit().putFloat(KEY_LAST_PEN_SIZE, penSize).apply()
    // A change below PEN_SIZE_EPSILON is ignored: 2.0 then 2.005 adds nothing, while 2.0 then 2.02
    // adds one. The negated test also counts NaN as a change.
    if (!hasLast || !(abs(lastPenSize - penSize) < PEN_SIZE_EPSILON)) {
      increaseCapped(KEY_PEN_SIZE_USAGE_COUNT, params.minPenSizeUsageCount)
    }
  }

  fun isAnyTriggerReached(
    pageCount: Int,
    documentCount: Int,
    params: ProTriggerParams
  ): Boolean {
    // The stored flag makes a positive result permanent, even if thresholds are later raised.
    if (prefs.getBoolean(KEY_ANY_TRIGGER_REACHED, false)) return true

    val successfulExportCount = prefs.getInt(KEY_SUCCESSFUL_EXPORT_COUNT, 0)
    val colorUsageCount = prefs.getInt(KEY_COLOR_USAGE_COUNT, 0)
    val penSizeUsageCount = prefs.getInt(KEY_PEN_SIZE_USAGE_COUNT, 0)

    val exportTriggered = isReached(successfulExportCount, params.minSuccessfulExportCount)
    val pageTriggered = isReached(pageCount, params.minPageCount)
    val documentTriggered = isReached(documentCount, params.minDocumentCount)
    // With the default params, color and pen size must both reach 4; otherwise either one is
    // enough.
    val interactionTriggered = if (params.requireColorAndPenSizeBoth) {
      isReached(colorUsageCount, params.minColorUsageCount) &&
        isReached(penSizeUsageCount, params.minPenSizeUsageCount)
    } else {
      isReached(colorUsageCount, params.minColorUsageCount) ||
        isReached(penSizeUsageCount, params.minPenSizeUsageCount)
    }

    val triggered = exportTriggered || pageTriggered || documentTriggered || interactionTriggered
    if (triggered) {
      prefs.edit().putBoolean(KEY_ANY_TRIGGER_REACHED, true).apply()
    }
    return triggered
  }

  private fun shouldSkipTracking(isProUser: Boolean, params: ProTriggerParams): Boolean {
    if (params.stopTrackingAfterPro && isProUser) return true
    if (params.stopTrackingAfterAnyTrigger && prefs.getBoolean(KEY_ANY_TRIGGER_REACHED, false)) return true
    return false
  }

  /**
   * Counts stop at cap, so with cap 4 the stored value never goes above 4. A cap of 0 or less
   * stores nothing, and isReached already treats that threshold as met.
   */
  private fun increaseCapped(key: String, cap: Int) {
    if (cap <= 0) return
    val current = prefs.getInt(key, 0)
    if (current < cap) {
      prefs.edit().putInt(key, current + 1).apply()
    }
  }

  /**
   * A threshold of 0 or less always counts as reached, whatever the current value.
   */
  private fun isReached(currentValue: Int, threshold: Int): Boolean {
    if (threshold <= 0) return true
    return currentValue >= threshold
  }
}

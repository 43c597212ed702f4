/*
 * Moves a pro purchase flag from an older preferences store into PreferenceManager.
 * isLegacyProUser reads the older value. migrateAndClearLegacyPurchaseStatus, only when that value
 * matches, sets the new pro status first and then wipes the older store, so the flag is written in
 * its new place before its old source is removed.
 */
package cn.ralbelio.whiteboard.billing

import android.content.Context

import timber.log.Timber

/**
 * 旧版购买状态检测器
 */
object LegacyPurchaseChecker {
    // 旧版SharedPreferences Key
    private const val LEGACY_KEY = "gdgfgioiukpoznure"
    private const val LEGACY_VALUE = "lksafnbkjekeafdifjasdi"
    
    /**
     * 检查是否是旧版Pro用户
     */
    @Suppress("unused")
    fun isLegacyProUser(context: Context): Boolean {
        // The preferences file and the key inside it share one name (see getDataByKey). Only an
        // exact, case-sensitive match with LEGACY_VALUE counts as pro.
        val value = getDataByKey(LEGACY_KEY, context)
        return value == LEGACY_VALUE
    }
    
    /**
     * 从以 key 命名的 SharedPreferences 中读取同名键的值，不存在时返回空字符串
     */
    private fun getDataByKey(key: String, context: Context): String {
        return context.getSharedPreferences(key, Context.MODE_PRIVATE).getString(key, "") ?: ""
    }

    /**
     * 迁移并清除旧版购买状态
     */
    fun migrateAndClearLegacyPurchaseStatus(context: Context): Boolean {
        // Captured once before clearing, so the return value reports the state as it was before
        // migration.
        val wasLegacyProUser = isLegacyProUser(context)
        
        if (wasLegacyProUser) {
            // 迁移到新版
            PreferenceManager.setProStatus(context, true)
            Timber.i("检测到旧版Pro用户，已迁移购买状态到新版")
            
            // 清除旧版数据
            clearLegacyData(context)
            Timber.i("已清除旧版购买数据")
        }
        
        return wasLegacyProUser
    }
    
    /**
     * 清除旧版数据
     */
    private fun clearLegacyData(context: Context) {
        try {
            // Clears every entry in the file named LEGACY_KEY, not only the one key. A failure is
            // logged and swallowed, so migration still returns true.
            context.getSharedPreferences(LEGACY_KEY, Context.MODE_PRIVATE)
                .edit()
                .clear()
                .apply()
        } catch (e: Exception) {
            Timber.e(e, "清除旧版购买数据时出错")
        }
    }
}

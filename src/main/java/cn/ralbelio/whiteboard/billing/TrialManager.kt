/*
 * Keeps the trial state as two flags in a private preferences file, trial_available and
 * trial_used, and both read false until written. Granting sets available and clears used, while
 * marking as used sets only used, so after use both flags read true. Writes use apply(), which
 * saves to disk in the background, and later reads in the same process already see the new values.
 */
package cn.ralbelio.whiteboard.billing

import android.content.Context
import android.content.SharedPreferences
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

/**
 * 试用解锁管理器
 * 使用SharedPreferences持久化试用状态，单例模式，全局唯一
 */
@Singleton
class TrialManager @Inject constructor(
    @ApplicationContext private val context: Context
) {
    
    companion object {
        private const val PREF_NAME = "whiteboard_trial_prefs"
        private const val KEY_TRIAL_USED = "trial_used"
        private const val KEY_TRIAL_AVAILABLE = "trial_available"
        
    }
    
    /**
     * Lazy, so the preferences file is opened on first access rather than at injection.
     */
    private val prefs: SharedPreferences by lazy {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    }
    
    
    /**
     * 检查是否已经使用过试用
     */
    fun hasUsedTrial(): Boolean {
        return prefs.getBoolean(KEY_TRIAL_USED, false)
    }
    
    /**
     * 检查是否有可用的试用
     */
    fun isTrialAvailable(): Boolean {
        return prefs.getBoolean(KEY_TRIAL_AVAILABLE, false)
    }
    

    /**
     * 授予试用机会，使用SharedPreferences持久化
     */
    fun grantTrialAccess() {
        // Granting again after use resets the used flag, so the trial can be granted more than
        // once.
        prefs.edit()
            .putBoolean(KEY_TRIAL_AVAILABLE, true) // 标记试用可用
            .putBoolean(KEY_TRIAL_USED, false) // 重置试用已使用标记
            .apply()
    }
    
    
    /**
     * 标记试用为已使用
     */
    fun markTrialAsUsed() {
        prefs.edit()
            .putBoolean(KEY_TRIAL_USED, true)
            .apply()
    }
    
}

package cn.ralbelio.whiteboard.ui.dialogs

/**
 * 更多选项面板与各入口可发出的操作
 */
enum class MoreOption {
    // 升级专业版
    UPGRADE_TO_PRO,
    // 以图片分享当前页
    SHARE_IMAGE,
    // 多人协作
    COLLABORATE,
    // 邀请好友
    INVITE_FRIENDS,
    // 评价
    REVIEWS,
    // 官网
    WEBSITE,
    // 应用设置
    SETTINGS,
    // 隐私政策
    PRIVACY_POLICY,
    // 帮助
    HELP
}

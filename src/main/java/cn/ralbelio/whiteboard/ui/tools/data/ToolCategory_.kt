/*
 * Mirrors the constants of ToolCategory by name and order, so their ordinals match. Each display
 * name here is an inline Chinese string instead of a string resource, so it does not follow the
 * app's locale.
 */
package cn.ralbelio.whiteboard.ui.tools.data

/**
 * 工具分类
 */
enum class ToolCategory_(val displayName: String) {
    DrawingShapeLine("线条图形类"),   //直线、曲线、线段、弧线
    DrawingShape2D("2D图形类"),      //圆形、矩形、三角形、椭圆形、菱形、平行四边形、梯形、多边形
    DrawingShape3D("3D图形类"),      //圆柱、四棱锥、圆锥、多面体（N面体）
    PenType("笔的类型"),                  //铅笔、硬笔、水彩笔、马克笔
    Function("功能类"),                 //圈选、套索、橡皮、文字、等于说明
    Import("导入文件类"),                   //图片、视频、文件/快捷方式
    Setting("设置辅助类"),                  //配置、最近文件、其他APP、导出、退出或返回、帮助

    SwitchBG("设定背景资源"),                  //设置当前背景、显示自下而上还是自上而下？
    ImageBG("自定义图片资源"),                  //由用户上传的图片文件
    TileBG("平铺背景图片资源"),                  //程序自带的简单图案文件
    ColorBG("颜色类背景资源"),                  //程序自带纯色和渐变色文件
    ThemeResource("主题资源")               //程序自带的主题包，包括上述所有背景
}

/*
 * Lists the tool groups, and ties each one to a string resource for its display name. The first
 * seven group drawing and app tools; the last five group background and theme resources.
 */
package cn.ralbelio.whiteboard.ui.tools.data

import cn.ralbelio.whiteboard.R

/**
 * 工具分类
 */
enum class ToolCategory(val displayNameResId: Int) {
    DrawingShapeLine(R.string.tool_category_drawing_shape_line),   //线条图形类（直线、曲线、线段、弧线）
    DrawingShape2D(R.string.tool_category_drawing_shape_2d),      //圆形、矩形、三角形、椭圆形、菱形、平行四边形、梯形、多边形
    DrawingShape3D(R.string.tool_category_drawing_shape_3d),      //圆柱、四棱锥、圆锥、多面体（N面体）
    PenType(R.string.tool_category_pen_type),                  //笔的类型（铅笔、硬笔、水彩笔、马克笔）
    Function(R.string.tool_category_function),                 //功能类 （圈选、套索、橡皮、文字、等于说明）
    Import(R.string.tool_category_import),                   //导入文件类 （图片、视频、文件/快捷方式）
    Setting(R.string.tool_category_setting),                  //设置/辅助类 （配置、最近文件、其他APP、导出、退出或返回、帮助）

    /**
     * SwitchBG sets the background, while ImageBG, TileBG and ColorBG name image, tiled and color
     * background sources.
     */
    SwitchBG(R.string.tool_category_switch_bg),                  //设定背景资源
    ImageBG(R.string.tool_category_image_bg),                  //图片类背景资源
    TileBG(R.string.tool_category_tile_bg),                   //平铺背景类背景资源
    ColorBG(R.string.tool_category_color_bg),                  //颜色类资源
    ThemeResource(R.string.tool_category_theme_resource)            //主题资源
}

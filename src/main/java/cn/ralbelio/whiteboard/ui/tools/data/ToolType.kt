package cn.ralbelio.whiteboard.ui.tools.data

/**
 * 涂鸦工具类型枚举
 */
enum class ToolType {
    // 特殊工具
    SELECT,
    // 导入相关
    InsertPhotos,           // 插入照片
    /**
     * The comment headings only group entries. Declaration order fixes each entry's ordinal and
     * its compareTo order, so inserting or moving an entry renumbers every entry after it.
     * Renaming an entry changes what name returns and what valueOf accepts.
     */
    InsertCamera,         // 插入拍照
    ExternalImageCrop,   // 外部图片裁剪
    ResourceBrowser,              // 资源浏览
    Sticker,               // 贴纸
    Mathematical,               // 数理
    Chemistry,                  // 化学
    Physical,                   // 物理
    Text,                    // 文字
    ContentCut,              // 内容剪切
    Dash,
    Fill,                    // 填充
    TransparentColor,           // 透明颜色
    Layer,                     // 图层

    // 图形线条
    Arrow,                      // 箭头
    Line,                      // 直线
    DoubleArrow,               // 双向箭头
    CartesianCoordinateSystem,             // 坐标系
    Circle,                      // 圆
    Ellipse,                   // 椭圆
    Rectangle,                // 矩形
    Square,                    // 正方形
    RegularPolygon,                          // 多边形
    SineCosineWave,                          // 正弦余弦波
    DrawPolyline,                       // 折线
    Angles,                       // 角度标注
    Triangle,                    // 三角形
    Parallelogram,                // 平行四边形
    Trapezoid,                         // 梯形
    Parabola,                          // 抛物线
    Cuboid,                             // 长方体
    Cylinder,                        // 圆柱
    Sphere,                      // 球体
    Cone,                          // 圆锥
    TriangularPyramid,               // 三角锥
    QuadrangularPyramid,           // 四棱锥
    FrustumOfPyramid,             // 棱台
    FrustumOfCone,               // 圆台
    DrawFxFromCloud,        // 云端绘图参数化

    // 物理
    Compass,                           // 圆规
    Ruler,                          // 尺子
    Protractor,                         // 量角器

    // 笔类型
    Pen,                        // 钢笔
    Highlighter,                 // 荧光笔
    Eraser,                      // 橡皮擦
    FountainPen,                // 钢笔
    BallpointPen,               // 圆珠笔
    MonolinePen,                 // 单线笔
    Brush,
    Marker,
    WatercolorPen,
    Pencil,
    Crayon,
    ColorfulPen,
    LaserPen,

    SmoothLineWithArrow,
    CurvedArrow,
    // 背景切换
    SwitchBGPhotos,            // 切换背景图片
    SwitchBGCamera,            // 切换背景拍照
    SwitchBGScanner,
    Cartoon,                //卡通
    PaperFormat,
    Tacticalboard,
    LinguoStory,
    LocalPhoto,
    Transparent,
    // 素色背景
    PureWhite,                 // 纯白色
    PaperTexture,                // 纸张纹理
    HorizontalLines,                // 横线
    GridLines,             // 方格线
    ThreeDLines,                  // 三线格
    Blackboard,         // 黑板
    GreenBlackboard,               // 绿板
    SquareDots,                // 方形点阵
    TriangleDots,                // 三角点阵
    SoftBlue,
    MistyRose,
    PaleGreen,
    Ivory,
    LightLilac,
    LightTaupe,
    PowderGray,

    /**
     * ToolListsState.all_BG_Tacticalboard takes its 26 entries from this block and the next one,
     * every entry except MiZiGe. Seven of them also appear directly in all_BG_Tools.
     */
    BangQiu,
    BanQiu,
    BingHuQiu,
    BingQiu,
    ChangQuGunQiu,
    GanLanQiu,
    GanLanQiuEn,
    LanQiu,
    LeiQiu,
    /**
     * MiZiGe sits in this sorted run but is not in all_BG_Tacticalboard. ToolListsState places it
     * with backgrounds such as GridLines and HorizontalLines.
     */
    MiZiGe,
    PeiQiu,
    PingPangQiu,
    QuGunQiu,
    ShouQiu,
    WangQiu,
    YuMaoQiu,
    ZuQiu,

    FloorBall,
    Futsal,
    GateBall,
    SePakTakraw,
    ShaTanPaiQiu,
    ShaTanZuQiu,
    ShuiQiu,
    Squash,
    WuDaoLanQiu,
    JiJian,

    HelpPen,              // 帮助：画笔
    HelpEraser,            // 帮助：橡皮擦
    HelpSize,              // 帮助：大小
    HelpShortCut,          // 帮助：快捷工具
    HelpShowAsList,        // 帮助：列表查看
    HelpShowZoom,          // 帮助：双指缩放
    HelpMoveImage,         // 帮助：单指拖动
    HelpDeleteDrawingLayer,     // 帮助：绘图层
    HelpClearCanvas,       // 帮助：清除画布
    HelpLaserPenMode,      // 帮助：激光笔模式
    Undo,
    Redo,      // 重做
    ClearCanvas,   // 清除画布

    Pages,
    Files,
}

package cn.ralbelio.whiteboard;

import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

/**
 * 笔模型，用于保存画笔的一些属性
 */
class PenModel {
    Paint mPaint; //画笔
    Path mPath;   //路径
    Integer mMode; // 涂鸦的图形
    String mText; //文字
    Integer mX, mY; //在哪画的图形/文字
    String mFileName; // 要导入的图像名
    String topImagename; // Top Image Name
    RectF destRect;//放Bitmap的Frame
    Matrix matrix; // 缩放+转向

    PenModel() {
        mPaint = new Paint();
        mPath = new Path();
        mMode = 1;
        mText = "";
        // Start at 0 rather than null, so unboxing them in arithmetic cannot throw.
        mX = mY = 0; //不能空
        mFileName = "";// 要导入的图像名
        topImagename = ""; // Top Image Name
        // Stays null until a bitmap frame is set, so readers must check it before use.
        destRect = null;//放Bitmap的Frame
        matrix = null; // 缩放+转向
    }
}

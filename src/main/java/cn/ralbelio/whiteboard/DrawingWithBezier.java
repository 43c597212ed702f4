/*
 * A whiteboard view that turns touches into freehand strokes, erasing, a temporary laser stroke,
 * straight lines, arrows, rectangles and ovals. All of them are drawn on an off-screen bitmap,
 * mBitmap, which onDraw copies to the screen. Each time a canvas is needed it is rebuilt from
 * lastBitmap, the last committed image, so shape previews replace one another while dragging. On
 * touch up, the path and its paints are handed to paintModel pm and mBitmap becomes lastBitmap;
 * undo replays what pm holds. The toggle methods clear every tool flag before setting one. The
 * context must be a MainActivity, because touch handling and the toggles cast it to update the UI.
 */
package cn.ralbelio.whiteboard;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import cn.ralbelio.Util.SystemUtil;

public class DrawingWithBezier extends View {
	/** 画布位图 */
	public Bitmap mBitmap,lastBitmap;
	private Canvas mCanvas;
	private Paint mGesturePaint, mEraserPaint;
	/** 路径 */
	private Path mPath;
	/** 坐标 */
	private float mX, mY;
	/** 线条大小 */
	private int brushsize;
	/** 线条颜色 */
	private int brushcolor;
	/** 线条模式 0表示橡皮擦，1表示画笔 */
	private int mMode;
	/** 橡皮擦涂抹的粗大小 */
	private int DefaultmEraserStoreSize;
	/**
	 * startLine画直线
	 * startArrow画箭头
	 * startBrush开始画笔
	 * startMove开始移动
	 * startLaser开启激光
	 * startRectangle开始画长方形
	 * startOval开始画圆
	 * fillmodel填充
	 * isClick是否点击 
	 */
	/**默认是画笔模式*/
	public Boolean startMove, startLine,startArrow , startRectangle , startOval,startBrush, startLaser,fillmodel   ;
	
	private Context mContext;
	
	private paintModel pm;
	
	boolean isClick = false;
	
	/**
	 * Starts in brush mode with an eraser width of 30. initialize runs before newCanvas because
	 * addlastBitmap draws with mGesturePaint.
	 */
	public DrawingWithBezier(Context context) {
		super(context);
		mContext = context;
		fillmodel = false;
		startMove = false;
		startBrush = true;
		startLine = false;
		startArrow = false;
		startOval = false;
		startRectangle= false;
		startLaser = false;
		this.mMode = 1;
		DefaultmEraserStoreSize = 30;
		pm=new paintModel();
		initialize();
		newCanvas();
	}
	
	/**
	 * Allocates a new full-screen ARGB_8888 bitmap, sized from the display metrics rather than the
	 * view, and copies the committed image into it. Calling this discards anything drawn since the
	 * last commit.
	 */
	private void newCanvas() {
		mBitmap = Bitmap.createBitmap(SystemUtil.getDisplayMetrics().widthPixels,
				SystemUtil.getDisplayMetrics().heightPixels, Bitmap.Config.ARGB_8888);

		mCanvas = new Canvas(mBitmap);

		addlastBitmap();
	}

	private void addlastBitmap(){
		if(lastBitmap!=null){
			mCanvas.drawBitmap(lastBitmap, 0, 0, mGesturePaint);
		}
	}

	/**
	 * Runs on every touch down, so the current size, color and fill mode apply to the new gesture.
	 * Fresh Path and Paint objects are created, so later changes never touch the objects already
	 * handed to pm.
	 */
	private void initialize() {
		mGesturePaint = new Paint();
		mEraserPaint = new Paint();
		mPath = new Path();

		mGesturePaint.setAntiAlias(true);
		if(fillmodel){
			mGesturePaint.setStyle(Paint.Style.FILL);
		}else{
			mGesturePaint.setStyle(Paint.Style.STROKE);
		}
		mGesturePaint.setStrokeWidth(brushsize);
		mGesturePaint.setColor(brushcolor);
		mGesturePaint.setStrokeCap(Paint.Cap.ROUND);
		mGesturePaint.setStrokeJoin(Paint.Join.ROUND);
	
		// With DST_IN, pixels under the stroke keep only the share of their alpha given by the
		// paint's alpha. The setColor call below replaces this alpha with that of R.color.touming.
		mEraserPaint.setAlpha(0);
		mEraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		mEraserPaint.setAntiAlias(true);
		mEraserPaint.setDither(true);
		mEraserPaint.setStyle(Paint.Style.STROKE);
		mEraserPaint.setStrokeJoin(Paint.Join.ROUND);
		mEraserPaint.setStrokeWidth(DefaultmEraserStoreSize);
		mEraserPaint.setColor(ContextCompat.getColor(mContext, R.color.touming));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if(mBitmap != null){
			canvas.drawBitmap(mBitmap, 0, 0, mGesturePaint);//对画布bitmap进行合并
		}
		super.onDraw(canvas);
		Log.d("调用","onDraw");
	}

	/**
	 * Clears the canvas, then replays every record left in pm. Modes, paths and paints are
	 * parallel lists indexed by i; a mode other than 0 or 1 draws nothing but still advances i.
	 */
	private void undodraw() {
		mCanvas.drawColor(0,PorterDuff.Mode.CLEAR);
		invalidate();
		int i = 0;
		for (Integer aInt : pm.getMModes()) {//show everyitem unless we clear
			if (aInt == 1) {
				mCanvas.drawPath(pm.getMPaths().get(i), pm.getMGesturePaints().get(i));
			}
			if (aInt == 0) {
				mCanvas.drawPath(pm.getMPaths().get(i), pm.getMEraserPaints().get(i));
			}
			i += 1;
		}
		invalidate();
	}

	/**
	 * Returning false while move mode is on tells Android this view does not want the rest of the
	 * gesture.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				touchDown(event);
				invalidate();
				break;
			case MotionEvent.ACTION_MOVE:
				touchMove(event);
				invalidate();
				break;
			// clickEvent runs before touchUp so that a tap adds its small segment before the path
			// is committed.
			case MotionEvent.ACTION_UP:
				clickEvent(event);
				touchUp();
				invalidate();
				break;
			// A cancelled gesture skips touchUp, so its path is never added to pm.
			case MotionEvent.ACTION_CANCEL:
				clickEvent(event);
				invalidate();
				break;
			default:
				break;
		}
		return !startMove;
	}

	/**
	 * A click means the pointer went up exactly at the last recorded point. drawSmothLine moves
	 * that point only after a move of 3 px or more. For example, a touch down and up at (100,100)
	 * adds lineTo(102,102), so a dot is rendered.
	 */
	private void clickEvent(MotionEvent event) {//单独点击处理事件
		float x = event.getX();
		float y = event.getY();
		float dx = Math.abs(x - mX);
		float dy = Math.abs(y - mY);
		if(startBrush){
			if (dx == 0 && dy == 0) {
				isClick = true;
				mPath.lineTo(x+2, y+2);//必须有进行偏移才会有点渲染出来
				mX = x+2;
				mY = y+2;
				invalidate();
			}
		}

	}

	/**
	 * The shape tools only record the start point here. Brush, eraser and laser start a fresh
	 * canvas and path at the touch point.
	 */
	private void touchDown(MotionEvent event) {
		((MainActivity)mContext).resetUIStartTouch();
		initialize();
		float x = event.getX();
		float y = event.getY();
		mX = x;
		mY = y;
		if (startBrush || this.mMode == 0 || startLaser) {//自由画笔，橡皮擦，激光 走同样的流程
			newCanvas();
			mPath.reset();
			mPath.moveTo(x, y);
			if (this.mMode == 1) {
				mCanvas.drawPath(mPath, mGesturePaint);
			}
			if (this.mMode == 0) {
				mCanvas.drawPath(mPath, mEraserPaint);
			}
		}
	}

	/**
	 * Each draw method checks its own tool flag and mode and returns otherwise. The shape methods
	 * never move mX and mY, so the touch-down point stays as the anchor.
	 */
	private void touchMove(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		drawSmothLine(x, y);// 画曲线
		drawArrow(x, y);// 画箭头
		drawLine(x, y);// 画直线
		drawRectangle(x, y);// 画长方形
		drawOval(x, y);// 画圆形
	}

	/**
	 * A laser stroke is dropped by rebuilding from lastBitmap. Any other stroke is drawn, recorded
	 * in pm and made the committed image; the mode is then set back to brush, so the eraser lasts
	 * for one stroke.
	 */
	private void touchUp() {
		/*
		 * 激光不保存，其余都添加到pm
		 */
		if(startLaser){
			//注意清理slaser
			newCanvas();
			return ;//不需要存
		}
		if(	!startMove){
			if (startBrush || this.mMode == 0 || startLaser) {
				// quadTo in drawSmothLine ends at a midpoint, so this segment carries the path to
				// the last recorded point.
				mPath.lineTo(mX, mY);
			}

			if (this.mMode == 1) {
				mCanvas.drawPath(mPath, mGesturePaint);
			}

			if (this.mMode == 0) {
				mCanvas.drawPath(mPath, mEraserPaint);

			}
			pm.addmModel(mMode, mPath, mGesturePaint, mEraserPaint);
			setmMode(1);
			((MainActivity)mContext).resetUIafterTouch();

			// This assigns a reference, not a copy. The next newCanvas makes a new bitmap, so this
			// image is not drawn over.
			lastBitmap = mBitmap; //保存最新更新的上一个画布。
		}
	}

	public void setColor(int color) {
		this.brushcolor = color;
	}

	public void setSize(int size) {
		this.brushsize = size;
	}

	public void setmEraserSize(int size) {
		this.DefaultmEraserStoreSize = size;
	}

	/**
	 * Switching back to brush mode (1) also refreshes MainActivity's UI.
	 */
	public void setmMode(int mode) {
		this.mMode = mode;
		if(mode==1){
			((MainActivity)mContext).resetUIafterTouch();
		}
	}
	public void drawSmothlineStutas(){
		Log.d("调用","drawSmothlineStutas");
		setAlltoFalse();
		startBrush=true;
		((MainActivity)mContext).set_LayoutParams_selected(((MainActivity) mContext).btn_smothline, startBrush);
	}
	/**
	 * Also resets the rectangle and oval buttons to their default icons and turns off fill mode.
	 */
	public void setAlltoFalse(){
		startBrush = false;
		startMove = false;
		startLaser = false ;
		startLine = false ;
		startArrow = false ;
		startRectangle = false;
		startOval = false;
		fillmodel = false ;
		((MainActivity)mContext).btn_rectangle.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.drawrectangle));
		((MainActivity)mContext).btn_oval.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.drawoval));

	}

	/*添加移动功能开闭*/
	public void setStartMove() {
		// Pressing an active tool again falls back to the freehand brush; otherwise that tool
		// becomes the only one set.
		if (startMove) {
			drawSmothlineStutas();
		}else{
			setAlltoFalse();
			startMove= true;
		}
	}
	public void setLaser() {
		if (startLaser) {
			drawSmothlineStutas();
		}else{
			setAlltoFalse();
			startLaser = true;
		}

	}
	public void setStartLine(){
		if(startLine){
			drawSmothlineStutas();
		}else{
			setAlltoFalse();
			startLine = true;
		}
	}
	public void setStartArrow(){
		if(startArrow){
			drawSmothlineStutas();
		}else{
			setAlltoFalse();
			startArrow = true;
		}
	}
	/**
	 * Cycles outline rectangle, then filled rectangle, then brush. The fill style takes effect at
	 * the next touch down, when initialize reads fillmodel.
	 */
	public void setStartRectangle(){
		if(!startRectangle) {
			setAlltoFalse();
			startRectangle = true;
			fillmodel = false;
		}else if(startRectangle && !fillmodel) {
			setAlltoFalse();
			startRectangle = true;
			fillmodel = true;
		}else if(startRectangle && fillmodel) {
			drawSmothlineStutas();
		}
	}
	public void setStartOval(){

		if(!startOval) {
			setAlltoFalse();
			startOval = true;
			fillmodel = false;
		}else if(startOval && !fillmodel) {
			setAlltoFalse();
			startOval = true;
			fillmodel = true;
		}else if(startOval && fillmodel) {
			drawSmothlineStutas();
		}
	}

	/**
	 * "repeat" tiles the decoded drawable in both directions, "norepeat" sets it as a plain
	 * background resource, and "color" treats bgmode2 as a color resource ID. Any other string
	 * uses the default color, and a null repeat throws NullPointerException from the string
	 * switch.
	 */
	public void setBG(int bgmode2, String repeat) {
		switch(repeat){
			case "repeat":
				BitmapDrawable bitmapDrawable = null;
				Bitmap bitmap = BitmapFactory.decodeResource(getResources(), bgmode2);
				bitmapDrawable = new BitmapDrawable(getResources(), bitmap);//創建圖片背景，可控
				bitmapDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
				bitmapDrawable.setDither(true);//抖动
				setBackground(bitmapDrawable);
				break;
			case "norepeat":
				setBackgroundResource(bgmode2);
				break;
			case "color":
				setBackgroundColor(ContextCompat.getColor(mContext, bgmode2));
				break;
			default:
				setBackgroundColor(ContextCompat.getColor(mContext, R.color.defaultcolor));
		}
	}

	//清除
	public void clear() {
		mPath.reset();
		// The bitmap is wiped only when pm.removeAll() returns true.
		boolean empty = pm.removeAll();
		if (empty) {
			mCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
			invalidate();
		}

		lastBitmap = mBitmap; //保存最新更新的上一个画布。
	}
	//回退
	public void undo(){
		mPath.reset();
		// The canvas is redrawn from the remaining records only when pm.undo() returns true.
		boolean empty = pm.undo();
		if (empty) {
			undodraw();
		}

		lastBitmap = mBitmap; //保存最新更新的上一个画布。
	}

	/*************************************下面画图就分拆用小函数***************************************/
	/**
	 * 绘制平滑曲线
	 * 
	 * @param x
	 *            x坐标
	 * @param y
	 *            y坐标
	 */
	public void drawSmothLine(float x, float y) {
		if(!startBrush && this.mMode!=0 &&!startLaser){//提前判断进程
			return;
		}
		float dx = Math.abs(x - mX);
		float dy = Math.abs(y - mY);
		if (dx >= 3|| dy >= 3) {
			float cX = (x + mX) / 2;
			float cY = (y + mY) / 2;
			mPath.quadTo(mX, mY, cX, cY);
			if (this.mMode == 1) {
				mCanvas.drawPath(mPath, mGesturePaint);
			}
			if (this.mMode == 0) {
				mCanvas.drawPath(mPath, mEraserPaint);
			}
			mX = x;
			mY = y;
			isClick = false;
		}
	}

	/**
	 * 绘制直线
	 * 
	 * @param x
	 *            x坐标
	 * @param y
	 *            y坐标
	 */
	public void drawLine(float x, float y) {
		if (!(startLine && this.mMode == 1)) {
			return;
		} else {
			// Starting from the committed image removes the previous preview. mPath is replaced so
			// that touchUp commits only the final line.
			newCanvas();
			Path lineTracePath = new Path();
			lineTracePath.reset();
			lineTracePath.moveTo(mX, mY);
			lineTracePath.lineTo(x, y);
			lineTracePath.close();
			mPath = lineTracePath;
			mCanvas.drawPath(lineTracePath, mGesturePaint);
			return;
		}
	}

	/**
	 * 绘制箭头
	 * 
	 * @param x
	 *            x坐标
	 * @param y
	 *            y坐标
	 */
	public void drawArrow(float x, float y) {
		if (!(startArrow && this.mMode == 1)) {
			return;
		} else {
			//算长度
			float length = (float) Math.sqrt((x - mX)*(x - mX)+(mY-y)*(mY-y));
			if (length == 0) {
				return;
			}

			newCanvas();
			Path lineTracePath = new Path();
			lineTracePath.reset();
			lineTracePath.moveTo(mX, mY);
			lineTracePath.lineTo((x-mX)*20/length+x, y-(mY-y)*20/length);
			lineTracePath.moveTo((x-mX)*20/length+x, y-(mY-y)*20/length);
			lineTracePath.lineTo(x+(-10)*(mY-y)/length, y+(-10)*(x-mX)/length);
			lineTracePath.moveTo((x-mX)*20/length+x, y-(mY-y)*20/length);
			lineTracePath.lineTo(x+(10)*(mY-y)/length, y+(10)*(x-mX)/length);
			lineTracePath.close();
			mPath = lineTracePath;
			mCanvas.drawPath(lineTracePath, mGesturePaint);
			return;
		}
	}

	/**
	 * 绘制矩形
	 * 
	 * @param x
	 *            x坐标
	 * @param y
	 *            y坐标
	 */
	public void drawRectangle(float x, float y) {
		if (!(startRectangle && this.mMode == 1)) {
			return;
		} else {
			newCanvas();
			Path RectTracePath = new Path();
			RectTracePath.reset();
			// The rectangle spans from the touch-down corner to the current point; fill or outline
			// follows the paint style set at touch down.
			RectTracePath.addRect(mX, mY, x, y, Path.Direction.CW);
			RectTracePath.close();
			mPath = RectTracePath;
			mCanvas.drawPath(RectTracePath, mGesturePaint);
			return;
		}

	}

	/**
	 * 绘制椭圆
	 * 
	 * @param x
	 *            x坐标
	 * @param y
	 *            y坐标
	 */
	public void drawOval(float x, float y) {
		if (!(startOval && this.mMode == 1)) {
			return;
		} else {
			newCanvas();
			Path lineTracePath = new Path();
			lineTracePath.reset();
			// The oval fills the bounding box from the touch-down point to the current point.
			lineTracePath.addOval(mX, mY, x, y, Path.Direction.CW);
			lineTracePath.close();
			mPath = lineTracePath;
			mCanvas.drawPath(lineTracePath, mGesturePaint);
			return;
		}
	}

}

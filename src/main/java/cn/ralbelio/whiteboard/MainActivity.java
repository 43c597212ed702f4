/*
 * Builds and runs the single screen of a whiteboard: a drawing surface (DrawingWithBezier) over a
 * background image inside two nested layouts, plus overlay panels for the brush bar, right-hand
 * tools, colour palette, size slider and background picker. onCreate sizes everything from the
 * screen through initrefence and getScalize, builds the view tree, and ends with resetUI, which
 * lays out the buttons and restores the brush and background saved through
 * SystemUtil.saveDatabykey. Every tap goes through onClick, which resets the drawing mode and then
 * either handles palette swatches or dispatches by view id to actionByViewID. actionByViewID both
 * applies a choice and persists it, so replaying a saved id at startup rebuilds the same state.
 * The colour palette is shared by the brush and the background, and colorforbrushorbg records
 * which of the two it currently feeds.
 */
package cn.ralbelio.whiteboard;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import cn.ralbelio.Util.BitmapUtil;
import cn.ralbelio.Util.DoubleUtil;
import cn.ralbelio.Util.SystemUtil;
import cn.ralbelio.seekbar.RangeSeekBar;

import com.jarvislau.destureviewbinder.GestureViewBinder;

import java.io.IOException;
import java.util.Objects;

/**
 * Acts as the click listener for every button it wires up, so all taps converge on onClick and
 * then actionByViewID.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Static reference to the running activity, assigned at the start of onCreate and returned by
     * getAppContext.
     */
    public static Context mContext;
    private ImageView brush_black, brush_red, brush_blue, brush_green, btn_eraser;
    private ImageView btn_little, btn_middle, btn_big;
    private ImageView btn_selectbg, btn_undo, btn_clear, btn_save, btn_more;
    private ImageView btn_move, btn_laser, btn_line, btn_arrow;
    public ImageView btn_rectangle, btn_oval, btn_smothline, btn_selected;
    public DrawingWithBezier viewfordraw;
    public ImageView bgbitmap;
    public RelativeLayout color_view;
    public View tools_view;
    private RangeSeekBar rangeSeekBar;
    private TextView tv1;
    private View seekber_view;
    private View selectbg_view;
    /**
     * Layout params created in onCreate; viewformove is the content root and viewforsave is
     * centred inside it, both sized to the full display.
     */
    RelativeLayout.LayoutParams layoutParams_viewformove, layoutParams_viewforsave;
    public RelativeLayout viewformove, viewforsave;//画布缩放移动父布局
    public View handview_bottom;//底部UI界面
    public View handview_right;//右侧UI界面
    public DisplayMetrics dm;
    /**
     * Both tip flags are only passed on to SystemUtil.gotoTipActivity by the shape, line, arrow
     * and laser tools.
     */
    public boolean isneedTip = false;
    public boolean showTip = true;
    /**
     * Colour of the fourth brush button, which the palette can change; persisted under
     * "cur_greenbrush_color" as a decimal ARGB int and restored at the start of onCreate.
     */
    public int cur_greenbrush_color;

    public int colorforbrushorbg;//0为bg，1为brushcolor

    /**
     * Shorter and longer screen sides in pixels; rewritten by getScalize, getSpacing,
     * getSpacing_right and getBigviewScalize each time they run.
     */
    public int screen_w, screen_h;
    //底部UI
    public int handviewH, handviewH_real;
    public int morecolor_btn_w;
    public int cancelzoom_btn_w;
    public int selectbg_btn_w;
    //顶部UI
    public int storesize_eraser;
    /**
     * Lower bounds of the little, middle and big brush bands: a size s belongs to little when
     * little <= s < middle, to middle when middle <= s < big, and to big when s >= big.
     */
    public int storesize_little, storesize_middle, storesize_big;
    public int brush_w, brush_h, brush_size_w;
    //右侧UI
    public int handviewW;
    public int right_btn_w;
    //选择背景
    public int selectbg_save_more_btn_w;
    public int selectbg_save_more_btn_h;

    /**
     * Returns whatever onCreate last stored in mContext; null before the first onCreate.
     */
    public static Context getAppContext() {
        return MainActivity.mContext;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // mContext is assigned before any other call here so getAppContext and the ContextCompat
        // lookups below have a context.
        super.onCreate(savedInstanceState);
        mContext = this;
        getWindow().getDecorView().setBackgroundColor(ContextCompat.getColor(mContext, R.color.white));
        // A stored brush colour is parsed back as an int; with nothing stored the fourth entry of
        // SystemUtil.getColorIds() becomes the default.
        if (SystemUtil.getDatabykey("cur_greenbrush_color") != null && !SystemUtil.getDatabykey("cur_greenbrush_color").equals("")) {
            cur_greenbrush_color = Integer.parseInt(SystemUtil.getDatabykey("cur_greenbrush_color"));
        } else {
            cur_greenbrush_color = ContextCompat.getColor(mContext, SystemUtil.getColorIds()[3]);
        }

        //获取屏幕宽高
        dm = SystemUtil.getDisplayMetrics();
        Log.d("本设备分辨率", "宽度:" + dm.widthPixels + " 高度:" + dm.heightPixels + " 密度density:" + dm.density + " 密度densityDpi:" + dm.densityDpi + " scaledDensity:" + dm.scaledDensity + " xdpi:" + dm.xdpi + " ydpi:" + dm.ydpi);
        Log.d("状态栏高度:", SystemUtil.getStatusBarHeight() + "导航了高度：" + SystemUtil.getNavigationBarHeight());
        //1、初始化尺寸
        initrefence();
        // initrefence must run before this point because the layout params below read handviewH,
        // handviewH_real, handviewW and morecolor_btn_w.
        double scalize = getScalize();
        //主背景
        layoutParams_viewformove = new RelativeLayout.LayoutParams(dm.widthPixels, dm.heightPixels);
        // View tree: viewformove is the content root, viewforsave sits centred inside it, and
        // bgbitmap and viewfordraw are stacked inside viewforsave, so the drawing surface is above
        // the background image and both move together.
        layoutParams_viewformove.addRule(RelativeLayout.CENTER_VERTICAL, -1);
        viewformove = new RelativeLayout(this);
        viewformove.setBackgroundColor(ContextCompat.getColor(mContext, R.color.green));
        viewformove.setLayoutParams(layoutParams_viewformove);
        viewformove.setX(0);
        viewformove.setY(0);
        // setContentView has to happen before any addContentView call below, since those overlays
        // are added on top of this root.
        setContentView(viewformove);

        //背景图
        layoutParams_viewforsave = new RelativeLayout.LayoutParams(dm.widthPixels, dm.heightPixels);
        // viewforsave is the view save() turns into a bitmap, so only what is inside it ends up in
        // a saved picture, not the toolbars.
        layoutParams_viewforsave.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
        viewforsave = new RelativeLayout(this);
        viewforsave.setBackgroundColor(ContextCompat.getColor(mContext, R.color.white));
        viewforsave.setLayoutParams(layoutParams_viewforsave);
        viewformove.addView(viewforsave);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(dm.widthPixels, dm.heightPixels);
        params.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
        bgbitmap = new ImageView(this);
        bgbitmap.setLayoutParams(params);
        viewforsave.addView(bgbitmap);

        // Added after bgbitmap, so strokes are drawn above any background image.
        viewfordraw = new DrawingWithBezier(mContext);
        viewforsave.addView(viewfordraw);

        //2、底部UI
        RelativeLayout.LayoutParams params_handbottom = new RelativeLayout.LayoutParams(-1, handviewH);
        // Places the bottom bar by top margin: full display height minus the bar height minus the
        // status bar; with a height of 1920, a bar of 71 and a status bar of 60, the bar starts at
        // y 1789.
        params_handbottom.setMargins(0, dm.heightPixels - handviewH_real - SystemUtil.getStatusBarHeight(), 0, 0);
        handview_bottom = LayoutInflater.from(this).inflate(R.layout.handbottom, null);
        addContentView(handview_bottom, params_handbottom);

        //底部--画笔开始
        brush_black = (ImageView) findViewById(R.id.btn_black);
        brush_black.setOnClickListener(this);
        //底部--画笔结束
        brush_red = (ImageView) findViewById(R.id.btn_red);
        brush_red.setOnClickListener(this);
        //底部--画笔结束
        brush_blue = (ImageView) findViewById(R.id.btn_blue);
        brush_blue.setOnClickListener(this);
        //底部--画笔结束
        brush_green = (ImageView) findViewById(R.id.btn_green);
        brush_green.setOnClickListener(this);
        //底部--橡皮擦
        btn_eraser = (ImageView) findViewById(R.id.btn_erase);
        btn_eraser.setOnClickListener(this);
        btn_eraser.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.bi_xiangpicha_gai));
        //底部--小
        btn_little = (ImageView) findViewById(R.id.btn_little);
        btn_little.setOnClickListener(this);
        //底部--中
        btn_middle = (ImageView) findViewById(R.id.btn_middle);
        btn_middle.setOnClickListener(this);
        //底部--大
        btn_big = (ImageView) findViewById(R.id.btn_big);
        btn_big.setOnClickListener(this);
        //底部--选择背景
        btn_selectbg = (ImageView) findViewById(R.id.btn_selectbg);
        btn_selectbg.setOnClickListener(this);
        //底部--保存
        btn_save = (ImageView) findViewById(R.id.btn_save);
        btn_save.setOnClickListener(this);
        //底部--更多
        btn_more = (ImageView) findViewById(R.id.btn_more);
        btn_more.setOnClickListener(this);

        //3、右侧UI
        RelativeLayout.LayoutParams params_handright = new RelativeLayout.LayoutParams(handviewW, RelativeLayout.LayoutParams.WRAP_CONTENT);
        handview_right = LayoutInflater.from(mContext).inflate(R.layout.handright, null);
        Log.d("高度", "" + dm.heightPixels);
        // sr is the top margin of the right panel: 30 pixels on displays taller than 480,
        // otherwise 10.
        int sr = (dm.heightPixels > 480) ? 30 : 10;
        // On displays taller than 1080 the right panel is pushed to the right edge, also leaving
        // room for the navigation bar in landscape; on smaller ones it stays at the left edge.
        if (dm.heightPixels > 1080) {
            int navi_bottom_h = SystemUtil.isPORTRAIT() ? 0 : SystemUtil.getNavigationBarHeight();
            params_handright.setMargins(dm.widthPixels - handviewW - navi_bottom_h, sr, 0, 0);
        } else {
            params_handright.setMargins(0, sr, 0, 0);
        }

        addContentView(handview_right, params_handright);

        //右侧--撤销
        btn_undo = (ImageView) findViewById(R.id.btn_undo);
        btn_undo.setOnClickListener(this);
        //右侧--清除
        btn_clear = (ImageView) findViewById(R.id.btn_clear);
        btn_clear.setOnClickListener(this);

        //4、工具集合
        RelativeLayout.LayoutParams params_toolsview = new RelativeLayout.LayoutParams(handviewW, RelativeLayout.LayoutParams.WRAP_CONTENT);
        tools_view = LayoutInflater.from(mContext).inflate(R.layout.toolsview, null);
        // The tools column is always set at the right edge; only its top margin differs, a fixed
        // 320 on tall displays and sr otherwise.
        if (dm.heightPixels > 1080) {
            int navi_bottom_h = SystemUtil.isPORTRAIT() ? 0 : SystemUtil.getNavigationBarHeight();
            params_toolsview.setMargins(dm.widthPixels - handviewW - navi_bottom_h, 320, 0, 0);
        } else {
            int navi_bottom_h = SystemUtil.isPORTRAIT() ? 0 : SystemUtil.getNavigationBarHeight();
            params_toolsview.setMargins(dm.widthPixels - handviewW - navi_bottom_h, sr, 0, 0);
        }
        addContentView(tools_view, params_toolsview);
        //右侧--移动
        btn_move = (ImageView) findViewById(R.id.btn_move);
        btn_move.setOnClickListener(this);
        //右侧--激光笔
        btn_laser = (ImageView) findViewById(R.id.btn_laser);
        btn_laser.setOnClickListener(this);
        //右侧--直线
        btn_line = (ImageView) findViewById(R.id.btn_line);
        btn_line.setOnClickListener(this);
        //右侧--箭头
        btn_arrow = (ImageView) findViewById(R.id.btn_arrow);
        btn_arrow.setOnClickListener(this);
        //右侧--矩形
        btn_rectangle = (ImageView) findViewById(R.id.btn_rectangle);
        btn_rectangle.setOnClickListener(this);
        //右侧--椭圆
        btn_oval = (ImageView) findViewById(R.id.btn_oval);
        btn_oval.setOnClickListener(this);
        //右侧--平滑涂鸦
        btn_smothline = (ImageView) findViewById(R.id.btn_smothline);
        btn_smothline.setOnClickListener(this);
        //右侧--工具涂抹选中
        btn_selected = (ImageView) findViewById(R.id.btn_selected);

        //5、更多颜色
        color_view = new RelativeLayout(this);
        // The palette panel is tagged "color_view" so that onClick can tell a tap on its backdrop,
        // which closes it, apart from a tap on a swatch.
        color_view.setBackgroundColor(ContextCompat.getColor(mContext, R.color.defaultbgcolor));
        color_view.setTag("color_view");
        color_view.setOnClickListener(this);

        //颜色间距
        int colorspace = DoubleUtil.doubletoInt(DoubleUtil.mul(10.0, scalize));
        //颜色距离左边
        int color_left = (dm.widthPixels - (morecolor_btn_w * 8 + colorspace * 7)) / 2;
        //颜色距离上边
        int color_top = colorspace * 4;

        // Builds one swatch per palette entry in an 8-column grid; color_left centres eight
        // swatches with seven gaps, so with a width of 1080, swatches of 60 and gaps of 15 it is
        // (1080 - 585) / 2 = 247.
        int index_forcolor = 0;
        for (int colorid : SystemUtil.getColorIds()) {
            View morecolor_view = LayoutInflater.from(mContext).inflate(R.layout.buttonformorecolor, null);
            morecolor_view.setLayoutParams(new LinearLayout.LayoutParams(morecolor_btn_w, morecolor_btn_w));
            // Column is index % 8; index 10 lands in column 2.
            morecolor_view.setX(color_left + (morecolor_btn_w + colorspace) * (index_forcolor % 8));
            // Row is index / 8 in integer division, so index 10 lands in row 1; Math.round
            // receives an already truncated int.
            morecolor_view.setY(color_top + (morecolor_btn_w + colorspace) * (Math.round(index_forcolor / 8)));
            // Tag "color" plus an id equal to the palette index is how onClick finds the colour:
            // it reads SystemUtil.getColorIds()[view.getId()], so ids here must stay 0..n-1 in
            // palette order.
            morecolor_view.setTag("color");
            morecolor_view.setId(index_forcolor);
            morecolor_view.setBackgroundColor(ContextCompat.getColor(mContext, colorid));
            Log.d("颜色: ", "" + colorid);
            morecolor_view.setOnClickListener(this);
            color_view.addView(morecolor_view);
            index_forcolor++;
        }
        //颜色总高度
        int color_all_h = color_top * 2 + morecolor_btn_w * 6 + colorspace * 5;
        // Panel height assumes six rows: two top gaps, six swatch heights and five gaps; with gap
        // 15, swatch 60 and top 60 that is 120 + 360 + 75 = 555.
        RelativeLayout.LayoutParams params_colorview = new RelativeLayout.LayoutParams(dm.widthPixels, dm.heightPixels);
        params_colorview.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
        params_colorview.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
        // The top margin puts the panel's lower edge right on top of the bottom bar.
        params_colorview.setMargins(0, dm.heightPixels - color_all_h - handviewH_real - SystemUtil.getStatusBarHeight(), 0, 0);
        addContentView(color_view, params_colorview);
        color_view.setVisibility(View.GONE);
        //6、底部Seekbar调节笔触
        LinearLayout.LayoutParams params_viewforsize = new LinearLayout.LayoutParams(dm.widthPixels - (SystemUtil.isPORTRAIT() ? 0 : SystemUtil.getNavigationBarHeight()), 640);
        seekber_view = LayoutInflater.from(mContext).inflate(R.layout.viewforsize, null);
        // A fixed 600 above the bottom, less the status bar, decides where the slider panel
        // starts.
        params_viewforsize.setMargins(0, dm.heightPixels - 600 - SystemUtil.getStatusBarHeight(), 0, 0);
        addContentView(seekber_view, params_viewforsize);
        rangeSeekBar = (RangeSeekBar) findViewById(R.id.seekbar_money);
        tv1 = (TextView) findViewById(R.id.tv_money);

        // Slider progress runs in thousandths of a brush size; this listener turns it back into a
        // size, highlights the matching size button, applies the size and persists both keys.
        rangeSeekBar.setOnRangeRulerChangeListener((currentProgress) -> {
            // Integer division, then clamped to at least 1: progress 4500 gives 4 and progress 300
            // gives 0, which becomes 1.
            int cur_our_size = currentProgress / 1000;
            if (cur_our_size == 0) {
                cur_our_size = 1;
            }
            tv1.setText("" + cur_our_size);
            // Picks the highlighted button from the band the size falls into; with storesize
            // values 1, 2 and 6, size 4 highlights middle and is saved as brushsizeid btn_middle.
            if (cur_our_size >= storesize_little && cur_our_size < storesize_middle) {
                SystemUtil.saveDatabykey("brushsizeid", String.valueOf(R.id.btn_little));
                btn_little.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.icon_daxiao1_xuan));
                btn_middle.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.icon_daxiao2));
                btn_big.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.icon_daxiao3));
            } else if (cur_our_size >= storesize_middle && cur_our_size < storesize_big) {
                SystemUtil.saveDatabykey("brushsizeid", String.valueOf(R.id.btn_middle));
                btn_little.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.icon_daxiao1));
                btn_middle.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.icon_daxiao2_xuan));
                btn_big.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.icon_daxiao3));
            } else if (cur_our_size >= storesize_big) {
                SystemUtil.saveDatabykey("brushsizeid", String.valueOf(R.id.btn_big));
                btn_little.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.icon_daxiao1));
                btn_middle.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.icon_daxiao2));
                btn_big.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.icon_daxiao3_xuan));
            }
            viewfordraw.setSize(cur_our_size);
            SystemUtil.saveDatabykey("brushsize", String.valueOf(cur_our_size));
            Log.d("自动执行笔触大小", "" + cur_our_size);
        });
        // A tap on the slider panel backdrop hides it; the panel starts hidden.
        seekber_view.setOnClickListener(view -> seekber_view.setVisibility(View.GONE));
        seekber_view.setVisibility(View.GONE);

        //7、选择背景viewforselectbg
        double selectbgall_Scalizse = getBigviewScalize();
        // Picker height is the spacing dimension scaled by getBigviewScalize, plus four button
        // heights, the bottom bar and the status bar.
        double selectbgbtn_h = getResources().getDimensionPixelSize(R.dimen.selectbgbtnkongjisize) * selectbgall_Scalizse + getResources().getDimensionPixelSize(R.dimen.selectbgbtnsize) * 4 + handviewH_real + SystemUtil.getStatusBarHeight();
        LinearLayout.LayoutParams params_selectbg = new LinearLayout.LayoutParams(dm.widthPixels, DoubleUtil.doubletoInt(selectbgbtn_h));
        selectbg_view = LayoutInflater.from(mContext).inflate(R.layout.viewforselectbg, null);
        // In landscape the status bar height is added back to the top margin, pushing the picker
        // further down.
        params_selectbg.setMargins(0, dm.heightPixels - DoubleUtil.doubletoInt(selectbgbtn_h) + (SystemUtil.isPORTRAIT() ? 0 : SystemUtil.getStatusBarHeight()), 0, 0);
        addContentView(selectbg_view, params_selectbg);
        selectbg_view.setOnClickListener(view -> selectbg_view.setVisibility(View.GONE));
        selectbg_view.setVisibility(View.GONE);
        View selectbg_view_middle = findViewById(R.id.selectbg_view_middle);
        // Only the middle block of the picker is scaled, around its centre, by the same factor
        // used for the height above.
        selectbg_view_middle.setScaleX(DoubleUtil.doubletoFloat(selectbgall_Scalizse));
        selectbg_view_middle.setScaleY(DoubleUtil.doubletoFloat(selectbgall_Scalizse));

        ImageView btn_selectbg_01 = (ImageView) findViewById(R.id.btn_selectbg_001);
        btn_selectbg_01.setOnClickListener(this);
        ImageView btn_selectbg_02 = (ImageView) findViewById(R.id.btn_selectbg_002);
        btn_selectbg_02.setOnClickListener(this);
        ImageView btn_selectbg_03 = (ImageView) findViewById(R.id.btn_selectbg_003);
        btn_selectbg_03.setOnClickListener(this);
        ImageView btn_selectbg_04 = (ImageView) findViewById(R.id.btn_selectbg_004);
        btn_selectbg_04.setOnClickListener(this);
        ImageView btn_selectbg_05 = (ImageView) findViewById(R.id.btn_selectbg_005);
        btn_selectbg_05.setOnClickListener(this);
        ImageView btn_selectbg_06 = (ImageView) findViewById(R.id.btn_selectbg_006);
        btn_selectbg_06.setOnClickListener(this);
        ImageView btn_selectbg_07 = (ImageView) findViewById(R.id.btn_selectbg_007);
        btn_selectbg_07.setOnClickListener(this);
        ImageView btn_selectbg_08 = (ImageView) findViewById(R.id.btn_selectbg_008);
        btn_selectbg_08.setOnClickListener(this);
        ImageView btn_selectbg_09 = (ImageView) findViewById(R.id.btn_selectbg_009);
        btn_selectbg_09.setOnClickListener(this);
        ImageView btn_selectbg_10 = (ImageView) findViewById(R.id.btn_selectbg_010);
        btn_selectbg_10.setOnClickListener(this);
        ImageView btn_selectbg_11 = (ImageView) findViewById(R.id.btn_selectbg_011);
        btn_selectbg_11.setOnClickListener(this);
        ImageView btn_selectbg_12 = (ImageView) findViewById(R.id.btn_selectbg_012);
        btn_selectbg_12.setOnClickListener(this);
        ImageView btn_selectbg_13 = (ImageView) findViewById(R.id.btn_selectbg_013);
        btn_selectbg_13.setOnClickListener(this);
        ImageView btn_selectbg_14 = (ImageView) findViewById(R.id.btn_selectbg_014);
        btn_selectbg_14.setOnClickListener(this);
        ImageView btn_selectbg_15 = (ImageView) findViewById(R.id.btn_selectbg_015);
        btn_selectbg_15.setOnClickListener(this);
        ImageView btn_selectbg_16 = (ImageView) findViewById(R.id.btn_selectbg_016);
        btn_selectbg_16.setOnClickListener(this);

        // Passes a fixed remote JSON address to SystemUtil.readJsonfromUlr before the UI is
        // restored.
        SystemUtil.readJsonfromUlr("https://cdn.example/public/whiteboard_android.json");

        // UI的展示
        resetUI();

        // Until SystemUtil reports the privacy text as read, AboutusActivity is opened on top of
        // this screen at every creation.
        if (!SystemUtil.isReadedPrivacy()) {
            Intent intent_tomore = new Intent(this, AboutusActivity.class);
            startActivity(intent_tomore);
        }
    }

    /**
     * Dispatches by tag: "color_view" closes the palette, "color" applies a swatch, and views with
     * no tag, an empty tag or "pay"/"nopay" go to actionByViewID by id.
     */
    @Override
    public void onClick(View view) {
        // Mode 1 is restored on every tap, so the mode 0 set by the eraser lasts only until the
        // next button tap; for the eraser itself actionByViewID runs afterwards and sets 0 again.
        viewfordraw.setmMode(1);
        if (view.getTag() != null && view.getTag().toString().equals("color_view")) {
            color_view.setVisibility(View.GONE);
        }
        // Swatches are never passed to actionByViewID, since their tag is "color"; their ids
        // 0..n-1 are palette indexes, not resource ids.
        if (view.getTag() != null && view.getTag().toString().equals("color")) {
            setColorforBurshorBG(colorforbrushorbg, SystemUtil.getColorIds()[view.getId()]);
        }
        // Returns right after dispatch; views carrying any other tag do nothing beyond the mode
        // reset.
        if ((view.getTag() == null) || (view.getTag().toString().equals("pay") || view.getTag().toString().equals("nopay")) || view.getTag().toString().equals("")) {
            actionByViewID(view.getId());
            return;
        }

    }

    /**
     * colorflag 1 sends the colour resource to the brush, any other value to the background; the
     * palette panel is hidden either way.
     */
    public void setColorforBurshorBG(int colorflag, int colorid_src) {
        if (colorflag == 1) {
            cur_greenbrush_color = ContextCompat.getColor(mContext, colorid_src);
            viewfordraw.setColor(cur_greenbrush_color);
            brush_black.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.bi_gai));
            brush_red.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.bi_gai));
            brush_blue.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.bi_gai));
            brush_green.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.bi_jian));
            brush_black.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
            brush_red.setColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP);
            brush_blue.setColorFilter(Color.BLUE, PorterDuff.Mode.SRC_ATOP);
            brush_green.setColorFilter(cur_greenbrush_color, PorterDuff.Mode.SRC_ATOP);
            // Picking black, red or blue from the palette returns the fourth brush to the default
            // palette entry and routes the choice through onClick on the matching fixed brush, so
            // brushcolorid is saved as that brush; the value stored under "cur_greenbrush_color"
            // is then that default.
            if (colorid_src == R.color.black) {
                cur_greenbrush_color = ContextCompat.getColor(mContext, SystemUtil.getColorIds()[3]);
                onClick(brush_black);
            }
            if (colorid_src == R.color.red) {
                cur_greenbrush_color = ContextCompat.getColor(mContext, SystemUtil.getColorIds()[3]);
                onClick(brush_red);
            }
            if (colorid_src == R.color.blue) {
                cur_greenbrush_color = ContextCompat.getColor(mContext, SystemUtil.getColorIds()[3]);
                onClick(brush_blue);
            }
            SystemUtil.saveDatabykey("cur_greenbrush_color", String.valueOf(cur_greenbrush_color));
        } else {
            resetFristview();
            bgbitmap.setImageBitmap(null);
            viewfordraw.setBG(colorid_src, "color");
            selectbg_view.setVisibility(View.GONE);
            SystemUtil.saveDatabykey("selectbg_color", String.valueOf(colorid_src));
        }
        // Hidden here as well, since this method is reached from palette taps whichever flag is
        // set.
        color_view.setVisibility(View.GONE);
    }

    /**
     * Puts the eraser and save icons back to their unselected drawables.
     */
    public void resetUIafterTouch() {
        btn_eraser.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.bi_xiangpicha_gai));
        btn_save.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.icon_save));
    }

    /**
     * Hides the palette, slider and background picker together; resetUI calls it last so panels
     * opened while replaying saved ids do not stay open.
     */
    public void resetUIStartTouch() {
        color_view.setVisibility(View.GONE);
        seekber_view.setVisibility(View.GONE);
        selectbg_view.setVisibility(View.GONE);
    }

    /**
     * Nothing is saved unless SystemUtil.checkPermission returns true; the picture is viewforsave
     * (background plus strokes) and its name comes from DoubleUtil.createRandom(false, 8).
     */
    public void save() {
        //1、权限位置、存储位置
        //1)存储
        if (SystemUtil.checkPermission()) {
            Bitmap viewBitmap = BitmapUtil.view2Bitmap(viewforsave);
            BitmapUtil.saveBmp2Gallery(viewBitmap,DoubleUtil.createRandom(false, 8));
        }
    }

    /**
     * 从相册选择图片
     */
    public void pickImageFromAlbum() {
        // ACTION_PICK on the external images collection; the result comes back in
        // onActivityResult.
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_PICK);
        intent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, 222);
        Log.d("相册", "进入相册中提取图片");
    }

    /**
     * super.onDestroy runs first, then the window background drawable is dropped.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        getWindow().setBackgroundDrawable(null);
    }


    /**
     * Handles the gallery pick: on RESULT_OK the canvas is reset and given the R.color.touming
     * background before the picked image is loaded into bgbitmap.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The outcome is chosen from resultCode alone; cancel and any other code only show a
        // toast.
        if (resultCode == Activity.RESULT_OK) {
            try {
                Uri uri = data.getData();

                String[] datacols = new String[]{MediaStore.Images.ImageColumns.DATA};

                // The canvas is reset before loading so the new picture lines up with the unmoved
                // full-screen layout.
                resetFristview();
                selectbg_view.setVisibility(View.GONE);
                viewfordraw.setBG(R.color.touming, "color");
                // 查询系统最新图片URL
                String[] projection = new String[]{MediaStore.Images.Media._ID,
                        MediaStore.Images.Media.DATA,
                        MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                        MediaStore.Images.Media.DATE_TAKEN,
                        MediaStore.Images.Media.MIME_TYPE,
                        MediaStore.Images.Media.DISPLAY_NAME};

                ContentResolver mContentResolver = getContentResolver();
                // Images are queried newest first, and moveToFirst only gates the load: when the
                // collection is empty nothing is decoded and the background stays as set just
                // above.
                Cursor cursor = mContentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null,
                        MediaStore.Images.Media.DATE_TAKEN + " DESC");
                if (cursor.moveToFirst()) {
                    // 加载选中的图片
                    if (Build.VERSION.SDK_INT >= 29) {
                        // From API 29 the image is decoded straight from a file descriptor of the
                        // returned URI, closed by try-with-resources; this branch does not store a
                        // path.
                        try (ParcelFileDescriptor parcelFileDescriptor = getContentResolver().openFileDescriptor(uri, "r")) {
                            if (parcelFileDescriptor != null) {
                                Bitmap bitmap = BitmapFactory.decodeFileDescriptor(parcelFileDescriptor.getFileDescriptor());
                                bgbitmap.setImageBitmap(bitmap);
                            }
                        } catch (IOException e) {
                            Log.e("相册", "读取图片失败", e);
                            viewfordraw.setBG(R.color.white, "color");
                            Toast.makeText(this, "发生问题", Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // Before API 29 the file path is read from the DATA column of the returned
                        // URI, stored under "selectbg_pic" so resetUI can reload it, then decoded
                        // from that path.
                        Cursor mCursor = getContentResolver().query(uri, datacols, null, null, null);
                        mCursor.moveToFirst();
                        String docPath = mCursor.getString(mCursor.getColumnIndex(datacols[0]));
                        mCursor.close();
                        SystemUtil.saveDatabykey("selectbg_pic", docPath);
                        bgbitmap.setImageBitmap(BitmapFactory.decodeFile(docPath));
                    }
                }
                cursor.close();

            } catch (Exception e) {
                // Any exception in the steps above, including a null Intent reaching
                // data.getData(), ends here with a white background and a toast.
                Log.e("相册", "加载图片失败", e);
                viewfordraw.setBG(R.color.white, "color");
                Toast.makeText(this, "发生问题", Toast.LENGTH_LONG).show();
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            Toast.makeText(this, "取消选择", Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, "发生问题", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Centres viewformove vertically in the height left after the navigation bar and gives it
     * height border_h; with a height of 1920, a bar of 120 and border_h 1080 the y is (1920 - 120
     * - 1080) / 2 = 360.
     */
    public void setFristview(int border_h) {
        //修改画布
        viewformove.setY((dm.heightPixels - SystemUtil.getNavigationBarHeight() - border_h) / 2);
        ViewGroup.LayoutParams params = viewformove.getLayoutParams();
        params.height = border_h;
        viewformove.setLayoutParams(params);
    }

    /**
     * Puts viewformove back at 0,0 with full display size; every background change calls this
     * first.
     */
    public void resetFristview() {
        //修改画布
        viewformove.setX(0);
        viewformove.setY(0);
        ViewGroup.LayoutParams params = viewformove.getLayoutParams();
        params.width = dm.widthPixels;
        params.height = dm.heightPixels;
        viewformove.setLayoutParams(params);
    }

    /**
     * Base scale: shorter screen side divided by 480, capped at 1.8; 720 gives 1.5 and 1080 gives
     * 2.25, capped to 1.8.
     */
    public double getScalize() {
        if (dm.widthPixels > dm.heightPixels) {
            screen_w = dm.heightPixels;
            screen_h = dm.widthPixels;
        } else {
            screen_w = dm.widthPixels;
            screen_h = dm.heightPixels;
        }
        double scalize = screen_w / 480.0;
        if (scalize > 1.8) {
            scalize = 1.8;
        }
        return scalize;
    }

    /**
     * Gap between right-side buttons before scaling: 10, or 20 when the shorter side exceeds 1000.
     */
    public double getSpacing_right() {
        //间距
        if (dm.widthPixels > dm.heightPixels) {
            screen_w = dm.heightPixels;
            screen_h = dm.widthPixels;
        } else {
            screen_w = dm.widthPixels;
            screen_h = dm.heightPixels;
        }
        double int_spacing = 10;
        if (screen_w > 1000) {
            int_spacing = 20;
        }
        if (screen_w > 1080) {
            int_spacing = 20;
        }
        return int_spacing;
    }

    /**
     * Gap used in the bottom bar before scaling: 10, or 30 when the shorter side exceeds 1000.
     */
    public double getSpacing() {
        //间距
        if (dm.widthPixels > dm.heightPixels) {
            screen_w = dm.heightPixels;
            screen_h = dm.widthPixels;
        } else {
            screen_w = dm.widthPixels;
            screen_h = dm.heightPixels;
        }
        double int_spacing = 10;
        if (screen_w > 1000) {
            int_spacing = 30;
        }
        if (screen_w > 1080) {
            int_spacing = 30;
        }
        return int_spacing;
    }

    /**
     * Scale for the background picker: shorter side / 480, capped at 2 above 1440 and at 1.5 at or
     * below 1440; 1600 gives 2, 1440 gives 1.5, 600 gives 1.25.
     */
    public double getBigviewScalize() {
        //缩放比率(以480为基准)
        if (dm.widthPixels > dm.heightPixels) {
            screen_w = dm.heightPixels;
            screen_h = dm.widthPixels;
        } else {
            screen_w = dm.widthPixels;
            screen_h = dm.heightPixels;
        }
        double scalize = screen_w / 480.0;
        if (screen_w > 1440) {
            if (scalize > 2) {
                scalize = 2;
            }
        }
        if (screen_w < 1440) {
            if (scalize > 1.5) {
                scalize = 1.5;
            }
        }
        if (screen_w == 1440) {
            if (scalize > 1.5) {
                scalize = 1.5;
            }
        }
        return scalize;
    }

    public void initrefence() {
        // Turns base sizes into pixels by multiplying with getScalize; at scale 1.0 the bar is 71
        // high, swatches 40, size buttons 35 and sizes 1, 2 and 6.
        double scalize = getScalize();
        //测量值
        handviewH = DoubleUtil.doubletoInt(DoubleUtil.mul(71.0, scalize));
        handviewH_real = DoubleUtil.doubletoInt(DoubleUtil.mul(71.0, scalize));
        //颜色底部选择按钮
        morecolor_btn_w = DoubleUtil.doubletoInt(DoubleUtil.mul(40.0, scalize));
        //画笔小中大
        storesize_eraser = DoubleUtil.doubletoInt(DoubleUtil.mul(30.0, scalize));
        storesize_little = DoubleUtil.doubletoInt(DoubleUtil.mul(1.0, scalize));
        storesize_middle = DoubleUtil.doubletoInt(DoubleUtil.mul(2.0, scalize));
        storesize_big = DoubleUtil.doubletoInt(DoubleUtil.mul(6.0, scalize));
        //画笔颜色
        brush_w = DoubleUtil.doubletoInt(DoubleUtil.mul(36.0, scalize));
        brush_h = DoubleUtil.doubletoInt(DoubleUtil.mul(71.0, scalize));
        brush_size_w = DoubleUtil.doubletoInt(DoubleUtil.mul(35.0, scalize));
        //右侧宽度
        handviewW = DoubleUtil.doubletoInt(DoubleUtil.mul(50.0, scalize));
        //右侧按钮宽度
        right_btn_w = DoubleUtil.doubletoInt(DoubleUtil.mul(45.0, scalize));
        //底部按钮(较多)
        selectbg_save_more_btn_w = DoubleUtil.doubletoInt(DoubleUtil.mul(45.0, scalize));
        selectbg_save_more_btn_h = DoubleUtil.doubletoInt(DoubleUtil.mul(32.0, scalize));
        cancelzoom_btn_w = DoubleUtil.doubletoInt(DoubleUtil.mul(90.0, scalize));
        selectbg_btn_w = DoubleUtil.doubletoInt(DoubleUtil.mul(55.0, scalize));
    }

    /**
     * Sizes and positions every toolbar button from the measurements of initrefence, binds the
     * pan/zoom gestures and restores the saved brush colour, brush size and background by
     * replaying their ids through actionByViewID.
     */
    public void resetUI() {
        double scalize = getScalize();
        // px_1 is the one-pixel gap scaled; spacing values are scaled the same way, so at scale
        // 1.0 on a 480 screen int_spacing is 10.
        int px_1 = DoubleUtil.doubletoInt(DoubleUtil.mul(1.0, scalize));
        //间距
        int int_spacing = DoubleUtil.doubletoInt(DoubleUtil.mul(getSpacing(), scalize));
        int int_spacing_right = DoubleUtil.doubletoInt(DoubleUtil.mul(getSpacing_right(), scalize));
        //0、更新画笔所有UI
        //0.1、画笔的黑色按钮
        RelativeLayout.LayoutParams btnblack_lParams = (RelativeLayout.LayoutParams) brush_black.getLayoutParams();
        // Each brush sits at px_1 + (brush_w + px_1) * k from the left; at scale 1.0 that gives 1,
        // 38, 75, 112, and 149 for the eraser.
        btnblack_lParams.width = brush_w;
        btnblack_lParams.height = brush_h;
        btnblack_lParams.setMargins(px_1, 0, 0, 0);
        brush_black.setLayoutParams(btnblack_lParams);
        //0.2、画笔的红色按钮
        RelativeLayout.LayoutParams btnred_lParams = (RelativeLayout.LayoutParams) brush_red.getLayoutParams();
        btnred_lParams.width = brush_w;
        btnred_lParams.height = brush_h;
        btnred_lParams.setMargins(px_1 + brush_w + px_1, 0, 0, 0);
        brush_red.setLayoutParams(btnred_lParams);
        //0.3、画笔的蓝色按钮
        RelativeLayout.LayoutParams btnblue_lParams = (RelativeLayout.LayoutParams) brush_blue.getLayoutParams();
        btnblue_lParams.width = brush_w;
        btnblue_lParams.height = brush_h;
        btnblue_lParams.setMargins(px_1 + (brush_w + px_1) * 2, 0, 0, 0);
        brush_blue.setLayoutParams(btnblue_lParams);
        //0.4、画笔的绿色按钮
        RelativeLayout.LayoutParams btngreen_lParams = (RelativeLayout.LayoutParams) brush_green.getLayoutParams();
        btngreen_lParams.width = brush_w;
        btngreen_lParams.height = brush_h;
        btngreen_lParams.setMargins(px_1 + (brush_w + px_1) * 3, 0, 0, 0);
        brush_green.setLayoutParams(btngreen_lParams);

        //0.5、橡皮擦
        RelativeLayout.LayoutParams btneraser_lParams = (RelativeLayout.LayoutParams) btn_eraser.getLayoutParams();
        btneraser_lParams.width = brush_w;
        btneraser_lParams.height = brush_h;
        btneraser_lParams.setMargins(px_1 + (brush_w + px_1) * 4, 0, 0, 0);
        btn_eraser.setLayoutParams(btneraser_lParams);
        //0.6、笔触大小(小)
        RelativeLayout.LayoutParams btnlittle_lParams = (RelativeLayout.LayoutParams) btn_little.getLayoutParams();
        btnlittle_lParams.width = brush_size_w;
        btnlittle_lParams.height = brush_size_w;
        // Size buttons follow the five brush slots plus half a gap and are vertically centred in
        // the bar; at scale 1.0 on a 480 screen they start at 1 + 185 + 5 = 191 with a top of (71
        // - 35) / 2 = 18.
        btnlittle_lParams.setMargins(px_1 + (brush_w + px_1) * 5 + int_spacing / 2, (handviewH - brush_size_w) / 2, 0, 0);
        btn_little.setLayoutParams(btnlittle_lParams);
        //0.7、笔触大小(中)
        RelativeLayout.LayoutParams btnmiddle_lParams = (RelativeLayout.LayoutParams) btn_middle.getLayoutParams();
        btnmiddle_lParams.width = brush_size_w;
        btnmiddle_lParams.height = brush_size_w;
        // Each next size button moves right by half a gap plus one button, so middle is at 231 and
        // big at 271 in the same example.
        btnmiddle_lParams.setMargins(px_1 + (brush_w + px_1) * 5 + int_spacing / 2 + (int_spacing / 2 + brush_size_w), (handviewH - brush_size_w) / 2, 0, 0);
        btn_middle.setLayoutParams(btnmiddle_lParams);
        //0.8、笔触大小(大)
        RelativeLayout.LayoutParams btnbig_lParams = (RelativeLayout.LayoutParams) btn_big.getLayoutParams();
        btnbig_lParams.width = brush_size_w;
        btnbig_lParams.height = brush_size_w;
        btnbig_lParams.setMargins(px_1 + (brush_w + px_1) * 5 + int_spacing / 2 + (int_spacing / 2 + brush_size_w) * 2, (handviewH - brush_size_w) / 2, 0, 0);
        btn_big.setLayoutParams(btnbig_lParams);
        //0.9、底部选择按钮
        //0.9.1、更多
        RelativeLayout.LayoutParams btnmore_lParams = (RelativeLayout.LayoutParams) btn_more.getLayoutParams();
        btnmore_lParams.width = selectbg_save_more_btn_w;
        btnmore_lParams.height = selectbg_save_more_btn_w;
        // Right-hand bottom buttons count back from the right edge in steps of button plus gap,
        // also leaving the navigation bar width in landscape.
        btnmore_lParams.setMargins(
                dm.widthPixels - (selectbg_save_more_btn_w + int_spacing) - (SystemUtil.isPORTRAIT() ? 0 : SystemUtil.getNavigationBarHeight())
                , (handviewH - selectbg_save_more_btn_w) / 2, 0, 0);
        btn_more.setLayoutParams(btnmore_lParams);
        //0.9.2、保存
        RelativeLayout.LayoutParams btnsave_lParams = (RelativeLayout.LayoutParams) btn_save.getLayoutParams();
        btnsave_lParams.width = selectbg_save_more_btn_w;
        btnsave_lParams.height = selectbg_save_more_btn_w;
        // Save is two steps in from the right, select-background three.
        btnsave_lParams.setMargins(dm.widthPixels - (selectbg_save_more_btn_w + int_spacing) * 2 - (SystemUtil.isPORTRAIT() ? 0 : SystemUtil.getNavigationBarHeight()), (handviewH - selectbg_save_more_btn_w) / 2, 0, 0);
        btn_save.setLayoutParams(btnsave_lParams);
        //0.9.3、选择图片按钮
        RelativeLayout.LayoutParams btnselectbg_lParams = (RelativeLayout.LayoutParams) btn_selectbg.getLayoutParams();
        btnselectbg_lParams.width = selectbg_save_more_btn_w;
        btnselectbg_lParams.height = selectbg_save_more_btn_w;
        btnselectbg_lParams.setMargins(dm.widthPixels - (selectbg_save_more_btn_w + int_spacing) * 3 - (SystemUtil.isPORTRAIT() ? 0 : SystemUtil.getNavigationBarHeight()), (handviewH - selectbg_save_more_btn_w) / 2, 0, 0);
        btn_selectbg.setLayoutParams(btnselectbg_lParams);
        //1、更新右侧所有UI
        //1.1、右侧撤销
        RelativeLayout.LayoutParams btnundo_lParams = (RelativeLayout.LayoutParams) btn_undo.getLayoutParams();
        btnundo_lParams.width = right_btn_w;
        btnundo_lParams.setMargins(0, 0, 0, 0);
        btn_undo.setLayoutParams(btnundo_lParams);
        //1.2、右侧清除
        RelativeLayout.LayoutParams btnclear_lParams = (RelativeLayout.LayoutParams) btn_clear.getLayoutParams();
        btnclear_lParams.width = right_btn_w;
        // Right column buttons stack by top margin in slots of right_btn_w + int_spacing_right; at
        // scale 1.0 on a 480 screen each slot is 55.
        btnclear_lParams.setMargins(0, right_btn_w + int_spacing_right, 0, 0);
        btn_clear.setLayoutParams(btnclear_lParams);
        //1.3、拖动视图
        RelativeLayout.LayoutParams btnmove_lParams = (RelativeLayout.LayoutParams) btn_move.getLayoutParams();
        btnmove_lParams.width = right_btn_w;
        btnmove_lParams.setMargins(0, 0, 0, 0);
        btn_move.setLayoutParams(btnmove_lParams);
        //1.4、激光笔
        RelativeLayout.LayoutParams btnlaser_lParams = (RelativeLayout.LayoutParams) btn_laser.getLayoutParams();
        btnlaser_lParams.width = right_btn_w;
        // Undo and clear form one stack, move starts a second stack at slot 0, and laser, arrow,
        // line, rectangle, oval and smooth line take slots 1 to 6 below it.
        btnlaser_lParams.setMargins(0, (right_btn_w + int_spacing_right), 0, 0);
        btn_laser.setLayoutParams(btnlaser_lParams);
        //1.5、箭头(直线+三角)
        RelativeLayout.LayoutParams btnarrow_lParams = (RelativeLayout.LayoutParams) btn_arrow.getLayoutParams();
        btnarrow_lParams.width = right_btn_w;
        btnarrow_lParams.setMargins(0, (right_btn_w + int_spacing_right) * 2, 0, 0);
        btn_arrow.setLayoutParams(btnarrow_lParams);
        //1.6、直线(直线)
        RelativeLayout.LayoutParams btnline_lParams = (RelativeLayout.LayoutParams) btn_line.getLayoutParams();
        btnline_lParams.width = right_btn_w;
        btnline_lParams.setMargins(0, (right_btn_w + int_spacing_right) * 3, 0, 0);
        btn_line.setLayoutParams(btnline_lParams);
        //1.7、矩形(方框)
        RelativeLayout.LayoutParams btnrectangle_lParams = (RelativeLayout.LayoutParams) btn_rectangle.getLayoutParams();
        btnrectangle_lParams.width = right_btn_w;
        btnrectangle_lParams.setMargins(0, (right_btn_w + int_spacing_right) * 4, 0, 0);
        btn_rectangle.setLayoutParams(btnrectangle_lParams);
        //1.8、椭圆(椭圆)
        RelativeLayout.LayoutParams btnoval_lParams = (RelativeLayout.LayoutParams) btn_oval.getLayoutParams();
        btnoval_lParams.width = right_btn_w;
        btnoval_lParams.setMargins(0, (right_btn_w + int_spacing_right) * 5, 0, 0);
        btn_oval.setLayoutParams(btnoval_lParams);
        //1.9、平滑涂鸦(圆点+线)
        RelativeLayout.LayoutParams btnsmothline_lParams = (RelativeLayout.LayoutParams) btn_smothline.getLayoutParams();
        btnsmothline_lParams.width = right_btn_w;
        btnsmothline_lParams.setMargins(0, (right_btn_w + int_spacing_right) * 6, 0, 0);
        btn_smothline.setLayoutParams(btnsmothline_lParams);
        //1.10、对号按钮
        RelativeLayout.LayoutParams btnselected_lParams = (RelativeLayout.LayoutParams) btn_selected.getLayoutParams();
        btnselected_lParams.width = right_btn_w;
        // The selection marker starts on the smooth-line slot, the same place
        // set_LayoutParams_selected sends it when a tool is switched off.
        btnselected_lParams.setMargins(0, (right_btn_w + int_spacing_right) * 6, 0, 0);
        btn_selected.setLayoutParams(btnselected_lParams);

        //0、初始化画笔
        brush_black.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.bi_gai));
        // All brushes start with the unselected drawable; replaying the saved colour below marks
        // one of them.
        brush_red.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.bi_gai));
        brush_blue.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.bi_gai));
        brush_green.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.bi_gai));

        btn_little.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.icon_daxiao1));
        btn_middle.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.icon_daxiao2));
        btn_big.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.icon_daxiao3));

        //1、实现两根手指缩放、平移、按住，并松手归位功能
        GestureViewBinder binder = GestureViewBinder.bind(this, viewformove, viewforsave);
        // Binds two-finger gestures between viewformove and viewforsave; setFullGroup(true) is set
        // on the returned binder.
        binder.setFullGroup(true);

        //2、实现笔触
        viewfordraw.setmEraserSize(storesize_eraser);
        // The eraser size is set before the mode, and mode 1 is the same value onClick restores on
        // every tap.
        viewfordraw.setmMode(1);
        // Replays the saved brush button, defaulting to red; replaying btn_green also opens the
        // palette, which resetUIStartTouch closes at the end.
        if (SystemUtil.getDatabykey("brushcolorid") != null && !SystemUtil.getDatabykey("brushcolorid").equals("")) {
            actionByViewID(Integer.parseInt(SystemUtil.getDatabykey("brushcolorid")));
        } else {
            actionByViewID(R.id.btn_red);
        }
        // Replays the saved size button, defaulting to middle; replaying btn_big opens the slider
        // panel, also closed at the end.
        if (SystemUtil.getDatabykey("brushsizeid") != null && !SystemUtil.getDatabykey("brushsizeid").equals("")) {
            actionByViewID(Integer.parseInt(SystemUtil.getDatabykey("brushsizeid")));
        } else {
            actionByViewID(R.id.btn_middle);
        }

        //3、背景
        if (SystemUtil.getDatabykey("selectbg_btn_id") != null && !SystemUtil.getDatabykey("selectbg_btn_id").equals("")) {
            // btn_selectbg_008 is restored from the stored colour resource rather than replayed,
            // since replaying it would only open the palette.
            if (Integer.parseInt(SystemUtil.getDatabykey("selectbg_btn_id")) == R.id.btn_selectbg_008 && SystemUtil.getDatabykey("selectbg_btn_id") != null && !SystemUtil.getDatabykey("selectbg_btn_id").equals("")) {

                if (SystemUtil.getDatabykey("selectbg_color") != null && !SystemUtil.getDatabykey("selectbg_color").equals("")) {
                    viewfordraw.setBG(Integer.parseInt(SystemUtil.getDatabykey("selectbg_color")), "color");
                } else {
                    viewfordraw.setBG(R.color.white, "color");
                }
            } else if (Integer.parseInt(SystemUtil.getDatabykey("selectbg_btn_id")) == R.id.btn_selectbg_002 && SystemUtil.getDatabykey("selectbg_btn_id") != null && !SystemUtil.getDatabykey("selectbg_btn_id").equals("")) {

                // For btn_selectbg_002 the stored file path is decoded at most at screen size; a
                // missing path, a null bitmap or an exception all fall back to white.
                if (SystemUtil.getDatabykey("selectbg_pic") != null && !SystemUtil.getDatabykey("selectbg_pic").equals("")) {
                    try {
                        Bitmap bitmap = BitmapUtil.decodeSampledBitmapFromFilePath(SystemUtil.getDatabykey("selectbg_pic"),dm.widthPixels,dm.heightPixels);
                        if(bitmap != null){
                            bgbitmap.setImageBitmap(bitmap);
                        }else{
                            viewfordraw.setBG(R.color.white, "color");
                        }
                    } catch (Exception e) {
                        viewfordraw.setBG(R.color.white, "color");
                    }
                } else {
                    viewfordraw.setBG(R.color.white, "color");
                }
            } else {
                // Other stored background buttons are replayed, so their actionByViewID case also
                // re-saves selectbg_btn_id and closes the picker.
                actionByViewID(Integer.parseInt(SystemUtil.getDatabykey("selectbg_btn_id")));
            }
        } else {
            viewfordraw.setBG(R.color.white, "color");
        }

        // Must stay last so panels opened by the replays above end hidden.
        resetUIStartTouch();
    }


    /**
     * Moves btn_selected onto the given button using its laid-out left and top; when isSelected is
     * false the marker goes to btn_smothline instead, and a null view does nothing.
     */
    public void set_LayoutParams_selected(ImageView imageView, boolean isSelected) {
        if (imageView == null) {
            return;
        }
        if (isSelected == false) {
            imageView = btn_smothline;
        }
        // Made visible before being moved, so the marker shows in both cases.
        btn_selected.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams btnselected_lParams = (RelativeLayout.LayoutParams) btn_selected.getLayoutParams();
        btnselected_lParams.setMargins(imageView.getLeft(), imageView.getTop(), 0, 0);
        btn_selected.setLayoutParams(btnselected_lParams);
    }


    /**
     * Applies the action of one button id; it is called both for taps and, from resetUI, with ids
     * read back from storage, which is why each case saves its own key first.
     */
    public void actionByViewID(int id) {
        switch (id) {
            // Fixed colour brushes: save the id, set the colour, give the chosen brush the
            // selected drawable, and re-tint all four, the fourth with cur_greenbrush_color.
            case R.id.btn_black:
                //画笔颜色-》黑色
                SystemUtil.saveDatabykey("brushcolorid", String.valueOf(R.id.btn_black));
                viewfordraw.setColor(Color.BLACK);//设置成黑色
                brush_black.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.bi_jian));
                brush_red.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.bi_gai));
                brush_blue.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.bi_gai));
                brush_green.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.bi_gai));

                brush_black.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
                brush_red.setColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP);
                brush_blue.setColorFilter(Color.BLUE, PorterDuff.Mode.SRC_ATOP);
                brush_green.setColorFilter(cur_greenbrush_color, PorterDuff.Mode.SRC_ATOP);
                break;
            case R.id.btn_red:
                //画笔颜色-》红色
                SystemUtil.saveDatabykey("brushcolorid", String.valueOf(R.id.btn_red));
                viewfordraw.setColor(Color.RED);//设置成红色
                brush_black.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.bi_gai));
                brush_red.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.bi_jian));
                brush_blue.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.bi_gai));
                brush_green.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.bi_gai));

                brush_black.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
                brush_red.setColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP);
                brush_blue.setColorFilter(Color.BLUE, PorterDuff.Mode.SRC_ATOP);
                brush_green.setColorFilter(cur_greenbrush_color, PorterDuff.Mode.SRC_ATOP);
                break;
            case R.id.btn_blue:
                //画笔颜色-》蓝色
                SystemUtil.saveDatabykey("brushcolorid", String.valueOf(R.id.btn_blue));
                viewfordraw.setColor(Color.BLUE);//设置成蓝色
                brush_black.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.bi_gai));
                brush_red.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.bi_gai));
                brush_blue.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.bi_jian));
                brush_green.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.bi_gai));

                brush_black.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
                brush_red.setColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP);
                brush_blue.setColorFilter(Color.BLUE, PorterDuff.Mode.SRC_ATOP);
                brush_green.setColorFilter(cur_greenbrush_color, PorterDuff.Mode.SRC_ATOP);
                break;
            case R.id.btn_green:
                //画笔颜色-》绿色
                SystemUtil.saveDatabykey("brushcolorid", String.valueOf(R.id.btn_green));
                // The fourth brush also points the palette at the brush (flag 1) and opens it, so
                // a swatch tap then changes cur_greenbrush_color.
                colorforbrushorbg = 1;
                viewfordraw.setColor(cur_greenbrush_color);//设置成绿色
                brush_black.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.bi_gai));
                brush_red.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.bi_gai));
                brush_blue.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.bi_gai));
                brush_green.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.bi_jian));

                brush_black.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
                brush_red.setColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP);
                brush_blue.setColorFilter(Color.BLUE, PorterDuff.Mode.SRC_ATOP);
                brush_green.setColorFilter(cur_greenbrush_color, PorterDuff.Mode.SRC_ATOP);
                //色彩面板显示
                color_view.setVisibility(View.VISIBLE);
                // An unknown id matches no case and does nothing.
                break;
            case R.id.btn_little:
                //画笔大小-》小
                viewfordraw.setSize(storesize_little);

                // Size buttons keep the stored "brushsize" only if it lies in their own band;
                // otherwise the band's lower bound is applied and stored, and the slider progress
                // is set to size * 1000.
                SystemUtil.saveDatabykey("brushsizeid", String.valueOf(R.id.btn_little));
                //手动选择
                if (SystemUtil.getDatabykey("brushsize") != null && !SystemUtil.getDatabykey("brushsize").equals("")) {
                    // With bands 1, 2 and 6, a stored size 4 is replaced by 1 when little is
                    // tapped, while a stored 1 is kept.
                    if (Integer.parseInt(SystemUtil.getDatabykey("brushsize")) >= storesize_little && Integer.parseInt(SystemUtil.getDatabykey("brushsize")) < storesize_middle) {
                        viewfordraw.setSize(Integer.parseInt(SystemUtil.getDatabykey("brushsize")));
                        rangeSeekBar.setCurrentProgress(Integer.parseInt(SystemUtil.getDatabykey("brushsize")) * 1000);
                    } else {
                        viewfordraw.setSize(storesize_little);
                        SystemUtil.saveDatabykey("brushsize", String.valueOf(storesize_little));
                        rangeSeekBar.setCurrentProgress(storesize_little * 1000);
                    }
                } else {
                    viewfordraw.setSize(storesize_little);
                    SystemUtil.saveDatabykey("brushsize", String.valueOf(storesize_little));
                    rangeSeekBar.setCurrentProgress(storesize_little * 1000);
                }
                btn_little.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.icon_daxiao1_xuan));
                btn_middle.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.icon_daxiao2));
                btn_big.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.icon_daxiao3));
                break;
            case R.id.btn_middle:
                //画笔大小-》中
                SystemUtil.saveDatabykey("brushsizeid", String.valueOf(R.id.btn_middle));
                //手动选择
                if (SystemUtil.getDatabykey("brushsize") != null && !SystemUtil.getDatabykey("brushsize").equals("")) {
                    // For middle, a stored 4 is kept since 2 <= 4 < 6, while a stored 7 is
                    // replaced by 2.
                    if (Integer.parseInt(SystemUtil.getDatabykey("brushsize")) >= storesize_middle && Integer.parseInt(SystemUtil.getDatabykey("brushsize")) < storesize_big) {
                        viewfordraw.setSize(Integer.parseInt(SystemUtil.getDatabykey("brushsize")));
                        rangeSeekBar.setCurrentProgress(Integer.parseInt(SystemUtil.getDatabykey("brushsize")) * 1000);
                    } else {
                        viewfordraw.setSize(storesize_middle);
                        SystemUtil.saveDatabykey("brushsize", String.valueOf(storesize_middle));
                        rangeSeekBar.setCurrentProgress(storesize_middle * 1000);
                    }
                } else {
                    viewfordraw.setSize(storesize_middle);
                    SystemUtil.saveDatabykey("brushsize", String.valueOf(storesize_middle));
                    rangeSeekBar.setCurrentProgress(storesize_middle * 1000);
                }


                btn_little.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.icon_daxiao1));
                btn_middle.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.icon_daxiao2_xuan));
                btn_big.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.icon_daxiao3));
                break;
            case R.id.btn_big:
                //画笔大小-》大
                SystemUtil.saveDatabykey("brushsizeid", String.valueOf(R.id.btn_big));

                //手动选择
                if (SystemUtil.getDatabykey("brushsize") != null && !SystemUtil.getDatabykey("brushsize").equals("")) {
                    // The big test is strictly greater, so a stored size equal to storesize_big
                    // takes the else path, which applies and stores that same value.
                    if (Integer.parseInt(SystemUtil.getDatabykey("brushsize")) > storesize_big) {
                        viewfordraw.setSize(Integer.parseInt(SystemUtil.getDatabykey("brushsize")));
                        rangeSeekBar.setCurrentProgress(Integer.parseInt(SystemUtil.getDatabykey("brushsize")) * 1000);
                    } else {
                        viewfordraw.setSize(storesize_big);
                        SystemUtil.saveDatabykey("brushsize", String.valueOf(storesize_big));
                        rangeSeekBar.setCurrentProgress(storesize_big * 1000);
                    }
                } else {
                    viewfordraw.setSize(storesize_big);
                    SystemUtil.saveDatabykey("brushsize", String.valueOf(storesize_big));
                    rangeSeekBar.setCurrentProgress(storesize_big * 1000);
                }
                btn_little.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.icon_daxiao1));
                btn_middle.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.icon_daxiao2));
                btn_big.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.icon_daxiao3_xuan));

                //底部seekBarUI显示
                seekber_view.setVisibility(View.VISIBLE);
                // Only the big button opens the slider panel.
                break;
            case R.id.btn_undo:
                //右侧-》撤销
                viewfordraw.undo();
                break;
            case R.id.btn_clear:
                //右侧-》清除
                viewfordraw.clear();
                break;
            case R.id.btn_save:
                //5、保存
                save();
                break;
            case R.id.btn_selectbg:
                //6、选择颜色改为背景色
                colorforbrushorbg = 0;//0为bg，1为brushcolor
                // Opening the picker points the palette at the background (flag 0), which
                // btn_selectbg_008 relies on.
                selectbg_view.setVisibility(View.VISIBLE);
                break;
            // Plain background cases: save the button id, reset the canvas, drop any picture, set
            // the colour or tiled drawable and close the picker.
            case R.id.btn_selectbg_001:
                SystemUtil.saveDatabykey("selectbg_btn_id", String.valueOf(R.id.btn_selectbg_001));
                resetFristview();
                bgbitmap.setImageBitmap(null);
                viewfordraw.setBG(R.color.white, "color");
                selectbg_view.setVisibility(View.GONE);
                break;
            case R.id.btn_selectbg_002:
                SystemUtil.saveDatabykey("selectbg_btn_id", String.valueOf(R.id.btn_selectbg_002));
                // The id is saved before the permission check, so it is stored even when the
                // gallery does not open; the path is stored later by onActivityResult.
                if (SystemUtil.checkPermission()) {
                    pickImageFromAlbum();
                    selectbg_view.setVisibility(View.GONE);
                }
                break;
            case R.id.btn_selectbg_003:
                SystemUtil.saveDatabykey("selectbg_btn_id", String.valueOf(R.id.btn_selectbg_003));
                resetFristview();
                bgbitmap.setImageBitmap(null);
                viewfordraw.setBG(R.drawable.bg_hengge, "repeat");
                selectbg_view.setVisibility(View.GONE);
                break;
            case R.id.btn_selectbg_004:
                SystemUtil.saveDatabykey("selectbg_btn_id", String.valueOf(R.id.btn_selectbg_004));
                resetFristview();
                bgbitmap.setImageBitmap(null);
                viewfordraw.setBG(R.drawable.bg_tiange, "repeat");
                selectbg_view.setVisibility(View.GONE);
                break;
            case R.id.btn_selectbg_005:
                SystemUtil.saveDatabykey("selectbg_btn_id", String.valueOf(R.id.btn_selectbg_005));
                resetFristview();
                bgbitmap.setImageBitmap(null);
                viewfordraw.setBG(R.drawable.xiwen, "repeat");
                selectbg_view.setVisibility(View.GONE);
                break;
            case R.id.btn_selectbg_006:
                SystemUtil.saveDatabykey("selectbg_btn_id", String.valueOf(R.id.btn_selectbg_006));
                resetFristview();
                bgbitmap.setImageBitmap(null);
                viewfordraw.setBG(R.color.cornsilk, "color");
                selectbg_view.setVisibility(View.GONE);
                break;
            case R.id.btn_selectbg_007:
                SystemUtil.saveDatabykey("selectbg_btn_id", String.valueOf(R.id.btn_selectbg_007));
                resetFristview();
                bgbitmap.setImageBitmap(null);
                viewfordraw.setBG(R.color.gainsboro, "color");
                selectbg_view.setVisibility(View.GONE);
                break;
            // Opens the palette while colorforbrushorbg is still 0 from opening the picker, so the
            // chosen swatch becomes the background.
            case R.id.btn_selectbg_008:

                SystemUtil.saveDatabykey("selectbg_btn_id", String.valueOf(R.id.btn_selectbg_008));
                selectbg_view.setVisibility(View.GONE);
                color_view.setVisibility(View.VISIBLE);
                break;
            case R.id.btn_selectbg_009:
                SystemUtil.saveDatabykey("selectbg_btn_id", String.valueOf(R.id.btn_selectbg_009));
                resetFristview();
                bgbitmap.setImageBitmap(null);
                selectbg_view.setVisibility(View.GONE);
                viewfordraw.setBG(R.drawable.bg_tianzige, "repeat");
                break;
            case R.id.btn_selectbg_010:
                SystemUtil.saveDatabykey("selectbg_btn_id", String.valueOf(R.id.btn_selectbg_010));
                resetFristview();
                bgbitmap.setImageBitmap(null);
                selectbg_view.setVisibility(View.GONE);
                viewfordraw.setBG(R.drawable.bg_yingwenge, "repeat");
                break;
            // Picture backgrounds set the R.color.touming colour on the drawing view and put the
            // drawable into bgbitmap, rotated 90 degrees unless the display is taller than wide.
            case R.id.btn_selectbg_011:
                SystemUtil.saveDatabykey("selectbg_btn_id", String.valueOf(R.id.btn_selectbg_011));
                resetFristview();
                selectbg_view.setVisibility(View.GONE);
                viewfordraw.setBG(R.color.touming, "color");
                if (dm.widthPixels < dm.heightPixels) {
                    bgbitmap.setImageBitmap(BitmapUtil.drawableToBitmap(Objects.requireNonNull(ContextCompat.getDrawable(mContext,R.drawable.bg_zuqiu))));
                } else {
                    bgbitmap.setImageBitmap(BitmapUtil.adjustPhotoRotation(BitmapUtil.drawableToBitmap(Objects.requireNonNull(ContextCompat.getDrawable(mContext, R.drawable.bg_zuqiu))), 90));
                }
                break;
            case R.id.btn_selectbg_012:
                SystemUtil.saveDatabykey("selectbg_btn_id", String.valueOf(R.id.btn_selectbg_012));
                resetFristview();
                selectbg_view.setVisibility(View.GONE);
                viewfordraw.setBG(R.color.touming, "color");
                if (dm.widthPixels < dm.heightPixels) {
                    bgbitmap.setImageBitmap(BitmapUtil.drawableToBitmap(Objects.requireNonNull(ContextCompat.getDrawable(mContext, R.drawable.bg_lanqiu))));
                } else {
                    bgbitmap.setImageBitmap(BitmapUtil.adjustPhotoRotation(BitmapUtil.drawableToBitmap(Objects.requireNonNull(ContextCompat.getDrawable(mContext, R.drawable.bg_lanqiu))), 90));
                }
                break;
            case R.id.btn_selectbg_013:
                SystemUtil.saveDatabykey("selectbg_btn_id", String.valueOf(R.id.btn_selectbg_013));
                resetFristview();
                selectbg_view.setVisibility(View.GONE);
                viewfordraw.setBG(R.color.touming, "color");
                if (dm.widthPixels < dm.heightPixels) {
                    bgbitmap.setImageBitmap(BitmapUtil.drawableToBitmap(Objects.requireNonNull(ContextCompat.getDrawable(mContext,R.drawable.bg_ganlanqiu))));
                } else {
                    bgbitmap.setImageBitmap(BitmapUtil.adjustPhotoRotation(BitmapUtil.drawableToBitmap(Objects.requireNonNull(ContextCompat.getDrawable(mContext, R.drawable.bg_ganlanqiu))), 90));
                }
                break;
            case R.id.btn_selectbg_014:
                SystemUtil.saveDatabykey("selectbg_btn_id", String.valueOf(R.id.btn_selectbg_014));
                resetFristview();
                selectbg_view.setVisibility(View.GONE);
                viewfordraw.setBG(R.color.touming, "color");
                if (dm.widthPixels < dm.heightPixels) {
                    bgbitmap.setImageBitmap(BitmapUtil.drawableToBitmap(Objects.requireNonNull(ContextCompat.getDrawable(mContext,R.drawable.bg_yingshiganlanqiu))));
                } else {
                    bgbitmap.setImageBitmap(BitmapUtil.adjustPhotoRotation(BitmapUtil.drawableToBitmap(Objects.requireNonNull(ContextCompat.getDrawable(mContext, R.drawable.bg_yingshiganlanqiu))), 90));
                }
                break;
            case R.id.btn_selectbg_015:
                SystemUtil.saveDatabykey("selectbg_btn_id", String.valueOf(R.id.btn_selectbg_015));
                resetFristview();
                selectbg_view.setVisibility(View.GONE);
                viewfordraw.setBG(R.color.touming, "color");
                if (dm.widthPixels < dm.heightPixels) {
                    bgbitmap.setImageBitmap(BitmapUtil.drawableToBitmap(Objects.requireNonNull(ContextCompat.getDrawable(mContext,R.drawable.bg_yumaoqiu))));
                } else {
                    bgbitmap.setImageBitmap(BitmapUtil.adjustPhotoRotation(BitmapUtil.drawableToBitmap(Objects.requireNonNull(ContextCompat.getDrawable(mContext, R.drawable.bg_yumaoqiu))), 90));
                }
                break;
            case R.id.btn_selectbg_016:

                SystemUtil.saveDatabykey("selectbg_btn_id", String.valueOf(R.id.btn_selectbg_016));
                resetFristview();
                selectbg_view.setVisibility(View.GONE);
                viewfordraw.setBG(R.color.touming, "color");
                if (dm.widthPixels < dm.heightPixels) {
                    bgbitmap.setImageBitmap(BitmapUtil.drawableToBitmap(Objects.requireNonNull(ContextCompat.getDrawable(mContext,R.drawable.bg_paiqiu))));
                } else {
                    bgbitmap.setImageBitmap(BitmapUtil.adjustPhotoRotation(BitmapUtil.drawableToBitmap(Objects.requireNonNull(ContextCompat.getDrawable(mContext, R.drawable.bg_paiqiu))), 90));
                }
                break;
            case R.id.btn_erase:
                //7、橡皮擦
                viewfordraw.setmMode(0);
                // Mode 0 is set after onClick's reset to 1 and stays until the next tap.
                btn_eraser.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.bi_xiangpicha_xuan));
                break;
            // Opens MoreActivity without changing any drawing state.
            case R.id.btn_more:
                //8、更多
                Intent intent_tomore = new Intent(this, MoreActivity.class);
                startActivity(intent_tomore);
                break;
            case R.id.btn_oval:
                //9、椭圆
                viewfordraw.setStartOval();
                // The marker follows startOval after the call; when it is false the marker returns
                // to the smooth-line slot.
                set_LayoutParams_selected(btn_oval, viewfordraw.startOval);
                // fillmodel picks between the filled and outline icon; the rectangle case below
                // works the same way.
                if (viewfordraw.fillmodel) {
                    btn_oval.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.drawovalfill));
                } else {
                    btn_oval.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.drawoval));
                }
                // The same two tip flags are passed from every tool that shows a tip.
                SystemUtil.gotoTipActivity(this, showTip, isneedTip);
                break;
            case R.id.btn_rectangle:
                //10、矩形
                viewfordraw.setStartRectangle();
                set_LayoutParams_selected(btn_rectangle, viewfordraw.startRectangle);
                if (viewfordraw.fillmodel) {
                    btn_rectangle.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.drawrectanglefill));
                } else {
                    btn_rectangle.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.drawrectangle));
                }
                SystemUtil.gotoTipActivity(this, showTip, isneedTip);
                break;
            case R.id.btn_move:
                //11、移动
                viewfordraw.setStartMove();
                set_LayoutParams_selected(btn_move, viewfordraw.startMove);
                // A toast is shown only when move mode ends up on after the call.
                if (viewfordraw.startMove) {
                    Toast.makeText(this, getResources().getString(R.string.action_zoom), Toast.LENGTH_LONG).show();
                }
                break;
            // Laser follows the same pattern as move, plus the tip screen.
            case R.id.btn_laser:
                //12、激光笔
                viewfordraw.setLaser();
                set_LayoutParams_selected(btn_laser, viewfordraw.startLaser);
                if (viewfordraw.startLaser) {
                    Toast.makeText(this, getResources().getString(R.string.action_laser), Toast.LENGTH_LONG).show();
                }
                SystemUtil.gotoTipActivity(this, showTip, isneedTip);
                break;
            // Smooth line only calls the drawing view; the marker and icons are left as they are.
            case R.id.btn_smothline:
                //13、平滑绘制
                viewfordraw.drawSmothlineStutas();
                break;
            case R.id.btn_line:
                //14、直线
                viewfordraw.setStartLine();
                // Line and arrow move the marker with their own flag and show the tip screen.
                set_LayoutParams_selected(btn_line, viewfordraw.startLine);
                SystemUtil.gotoTipActivity(this, showTip, isneedTip);
                break;
            case R.id.btn_arrow:
                //15、箭头
                viewfordraw.setStartArrow();
                set_LayoutParams_selected(btn_arrow, viewfordraw.startArrow);
                SystemUtil.gotoTipActivity(this, showTip, isneedTip);
                break;
        }
    }

}

/*
 * Edits a block of text and turns it into an image on the whiteboard: either wrapped text drawn in
 * the current brush colour, or a QR code. The draft is stored in SharedPreferences on every pause
 * and reloaded in onCreate, so it survives leaving the screen. The font size and wrap width are
 * scaled to pixels by screen density in onCreate; the increase button then grows the font and the
 * QR display size together. Each result is wrapped in a CustomImageContainer added to
 * MainActivity's viewforsave and centred, and empty text just closes the screen and clears the
 * drawing view's startText flag.
 */
package cn.ralbelio.whiteboard;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import cn.ralbelio.Util.CustomImageContainer;
import cn.ralbelio.Util.SystemUtil;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

public class TextEditActivity extends AppCompatActivity {

    /**
     * Key for the single draft entry in the "TextEditPrefs" file; saveText and loadText must use
     * the same key and file.
     */
    private static final String TEXT_KEY = "text";
    public EditText editText;
    public ImageButton btn_cancel;
    public ImageButton btn_done;
    public ImageButton btn_qrcode;
    public ImageView btn_textclear;
    public ImageView btn_text_increase;
    public TextView btn_text_font;

    /**
     * Starts in density-independent units and becomes pixels in onCreate; with density 2.0 it
     * becomes 56.
     */
    private float default_text_fontsize = 28;
    /**
     * Evaluated at construction using MainActivity.mContext, so that must already be set; 420 on
     * tablets or 300 on phones, then multiplied by density in onCreate.
     */
    private int default_width = SystemUtil.isTabletBasedOnPhysicalSize(MainActivity.mContext) ? 420 : 300;
    /**
     * Display width for QR images; unlike the font size it is not density-scaled and grows by 20
     * per increase tap.
     */
    private float QRcodesize = 320;

    private void saveText() {
        // 获取共享首选项
        SharedPreferences prefs = getSharedPreferences("TextEditPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        // 将 EditText 中的文本保存
        String text = editText.getText().toString();
        editor.putString(TEXT_KEY, text);
        // apply() writes in the background, so onPause does not block on disk.
        editor.apply();
    }

    private void loadText(){
        SharedPreferences prefs = getSharedPreferences("TextEditPrefs", Context.MODE_PRIVATE);
        // With no saved draft, the box starts empty.
        String savedStroke = prefs.getString(TEXT_KEY, "");
        editText.setText(savedStroke);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving on every pause keeps the draft even when the screen is closed by a button,
        // because finish() also triggers onPause.
        saveText();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edittext);

        Float scale = MainActivity.mContext.getResources().getDisplayMetrics().density;
        Log.d("scale", "" + SystemUtil.getAppUsableScreenSize(MainActivity.mContext).x);
        // With density 2.0, the font becomes 56 and the width becomes 600 on a phone or 840 on a
        // tablet.
        default_text_fontsize  *= scale;
        default_width  *= scale;
        editText= (EditText) this.findViewById(R.id.editTextTextPersonName);
        loadText();
        btn_cancel = (ImageButton) this.findViewById(R.id.edittextcancel);
        btn_cancel.setColorFilter(Color.BLACK);
        btn_done = (ImageButton) this.findViewById(R.id.edittextdone);
        btn_qrcode = (ImageButton) this.findViewById(R.id.edittexttoqrcode);
        btn_textclear = this.findViewById(R.id.edittextclear);
        btn_textclear.setColorFilter(Color.GRAY);

        btn_text_increase = this.findViewById(R.id.text_increase);
        btn_text_increase.setColorFilter(Color.BLACK);
        btn_text_font = this.findViewById(R.id.text_font);

        // Shows the scaled pixel value, for example "56.0", not the dp value.
        btn_text_font.setText(String.valueOf(default_text_fontsize));
        btn_text_increase.setOnClickListener(v->{

            // Each tap adds 10 pixels to the text size and 20 to the QR display width; earlier
            // tapped values are lost when the screen is recreated.
            default_text_fontsize += 10;
            QRcodesize += 20;
            btn_text_font.setText(String.valueOf(default_text_fontsize));
        });

        btn_cancel.setOnClickListener(v->{
            this.finish();
            MainActivity.hideKeyboard(this);
            ((MainActivity) MainActivity.mContext).viewfordraw.startText = false;
        });
        btn_done.setOnClickListener(v->{
            // Empty text adds nothing and only resets startText so the drawing view leaves text
            // mode.
            if(editText.getText().toString().length() == 0){
                MainActivity.hideKeyboard(this);
                this.finish();
                ((MainActivity) MainActivity.mContext).viewfordraw.startText = false;
                return;
            }
            MainActivity.hideKeyboard(this);
            //转图片并且放入缩放控件中
            Bitmap image = textToBitmap(editText.getText().toString(),default_text_fontsize,28,default_width);
            CustomImageContainer img = new CustomImageContainer(MainActivity.mContext);
            (((MainActivity) MainActivity.mContext).viewforsave).addView(img);
            // The bitmap is already default_width wide, so this scale keeps the text at its
            // rendered width.
            img.setBitmapAndScale(image,default_width);
            img.toCenter();
            this.finish();
        });
        btn_qrcode.setOnClickListener(v->{
            if(editText.getText().toString().length() == 0){
                MainActivity.hideKeyboard(this);
                ((MainActivity) MainActivity.mContext).viewfordraw.startText = false;
                this.finish();
                return;
            }
            MainActivity.hideKeyboard(this);
            Bitmap qrcodeimage = null;
            try {
                // The code is rendered at 1024 by 1024 for sharpness and then scaled down to
                // QRcodesize for display.
                qrcodeimage = this.encodeAsBitmap(editText.getText().toString(), 1024, 1024);
            } catch (WriterException e) {
                // On failure, qrcodeimage stays null, nothing is added, and the screen still
                // closes.
                e.printStackTrace();
            }
            if (qrcodeimage != null) {
                //转图片并且放入缩放控件中
                CustomImageContainer img = new CustomImageContainer(MainActivity.mContext);
                (((MainActivity) MainActivity.mContext).viewforsave).addView(img);
                img.setBitmapAndScale(qrcodeimage, QRcodesize);
                img.toCenter();
            }
            this.finish();
        });
        btn_textclear.setOnClickListener(v->{
            // Clearing only empties the box; the saved draft is overwritten with the empty text at
            // the next pause.
            editText.setText("");
            ((MainActivity) MainActivity.mContext).viewfordraw.startText = false;
        });
    }
    /**
     * Turns each module of the ZXing matrix into one opaque black or white pixel; it returns null
     * when the writer rejects the input with IllegalArgumentException, and it throws
     * WriterException for encoding failures.
     */
    public Bitmap encodeAsBitmap(String contents, int desiredWidth, int desiredHeight) throws WriterException {
        final int WHITE = 0xFFFFFFFF;
        final int BLACK = 0xFF000000;
        BitMatrix result;
        try {
            result = new MultiFormatWriter().encode(contents,
                    BarcodeFormat.QR_CODE, desiredWidth, desiredHeight, null);
        } catch (IllegalArgumentException iae) {
            // Unsupported format
            return null;
        }

        int width = result.getWidth();
        int height = result.getHeight();
        // Pixels are row-major: the module at (x, y) goes to index y * width + x, the layout
        // setPixels expects with stride width.
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                pixels[offset + x] = result.get(x, y) ? BLACK : WHITE;
            }
        }

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    /**
     * Wraps the text at desiredWidth with a StaticLayout and sizes the bitmap to the layout's
     * height, so long text grows the image downward only; the background stays transparent and
     * only the glyphs are coloured.
     */
    public static Bitmap textToBitmap(String text,float text_size, float lineSpacingExtra,int desiredWidth) {
        TextPaint textPaint = new TextPaint();
        textPaint.setTextSize(text_size);
        textPaint.setAntiAlias(true);
        textPaint.setSubpixelText(true);
        // The colour is read from the drawing view at render time, so the text takes whatever
        // brush colour is active.
        textPaint.setColor(((MainActivity) MainActivity.mContext).viewfordraw.brushcolor);

        StaticLayout staticLayout = new StaticLayout(text, textPaint, desiredWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, lineSpacingExtra, false);

        Bitmap bitmap = Bitmap.createBitmap(desiredWidth, staticLayout.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.save();
        canvas.drawColor(Color.TRANSPARENT);
        canvas.translate(0, 0);  // 可以调整竖直方向的偏移量，以便文字位于所需的位置
        staticLayout.draw(canvas);
        canvas.restore();
        return bitmap;
    }
}

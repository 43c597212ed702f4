/*
 * Shows a purchase screen whose buttons are switched on by whether Google Play services are
 * active, as reported by the MainActivity reached through the static MainActivity.mContext. Every
 * click handler closes the screen with finish(); the purchase, settings and restore handlers first
 * hand off to that MainActivity, and the share handler first passes a message to SystemUtil. The
 * price label comes from mSkuDetails when it is loaded and falls back to a string resource
 * otherwise. Each cast assumes mContext holds a live MainActivity when this screen opens.
 */
package cn.ralbelio.whiteboard;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import cn.ralbelio.Util.SystemUtil;

public class PurchaseActivity extends AppCompatActivity {

    private TextView text;//GooglePlay设置提示
    private Button freeOption;
    private Button btnOpenGoogleSetting;
    private Button btnGooglePlayRestore;
    private Button btnGooglePlayclose;
    private Button btnPurchase;
    private Button sharedtofriend;
    private ImageView iconTitle;
    private ImageView iconNote;
    private TextView note;
    private TextView specialTip;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase);

        // 获取 ImageView 实例
        iconTitle =  findViewById(R.id.iconTitle);

        // 设置 ImageView 的颜色
        int colorToApply = Color.parseColor("#4CAF50");  // 这里可以根据需要更改颜色
        // The tint applies only to the title icon; the note icon is hidden just below.
        iconTitle.setColorFilter(colorToApply);
        iconNote = findViewById(R.id.iconNote);
        iconNote.setVisibility(View.GONE);
        note = findViewById(R.id.note);

        // 获取支付材料控件
        text = (TextView) findViewById(R.id.googleSettingtipname);
        btnOpenGoogleSetting = (Button) findViewById(R.id.btnOpenGoogleSetting);
        btnGooglePlayclose = (Button) findViewById(R.id.exit);
        btnPurchase = findViewById(R.id.btnPurchase);
        btnGooglePlayRestore = findViewById(R.id.btnRestoreGoogle);
        specialTip = findViewById(R.id.specialTip);

        // The restore button is shown in both Play-services branches, so a restore can be
        // requested even when purchasing is hidden.
        btnGooglePlayRestore.setVisibility(View.VISIBLE);
        specialTip.setText(getResources().getString(R.string.sp_tip_google));

        // If mSkuDetails is still null, the label becomes the dispaly_amount resource text, then "
        // - ", then the payment_start text; once it is loaded, the store price replaces the first
        // part.
        String display_amount = getResources().getString(R.string.dispaly_amount);
        if (((MainActivity) MainActivity.mContext).mSkuDetails != null) {
            display_amount =  ((MainActivity) MainActivity.mContext).mSkuDetails.getPrice();
        }
        btnPurchase.setText(display_amount + " - "+ getResources().getString(R.string.payment_start));

         // 指导用户使用免费办法，直接使用白板
         freeOption = findViewById(R.id.freeOption);
         sharedtofriend = findViewById(R.id.sharedtofriend);

        // The two branches are exact opposites: the purchase path (buy, free option, note) shows
        // only when services are active, and the settings path (tip, settings, close) shows only
        // when they are not.
        if (((MainActivity) MainActivity.mContext).isGooglePlayServicesActive()) {
            // GooglePlay服务可以用
            text.setVisibility(View.GONE);
            btnOpenGoogleSetting.setVisibility(View.GONE);
            btnGooglePlayclose.setVisibility(View.GONE);
            btnPurchase.setVisibility(View.VISIBLE);
            freeOption.setVisibility(View.VISIBLE);
            note.setVisibility(View.VISIBLE);

        }else {
            // GooglePlay服务不可用
            text.setVisibility(View.VISIBLE);
            btnOpenGoogleSetting.setVisibility(View.VISIBLE);
            btnGooglePlayclose.setVisibility(View.VISIBLE);
            text.setText(getResources().getString(R.string.google_play_store_setting_tip));
            btnOpenGoogleSetting.setText(getResources().getString(R.string.google_play_store_setting));
            btnPurchase.setVisibility(View.GONE);
            freeOption.setVisibility(View.GONE);
            note.setVisibility(View.GONE);
        }

        // The payment flow runs on MainActivity, so finishing right after startPayment returns the
        // user to that screen while the purchase proceeds there.
        btnPurchase.setOnClickListener(v -> {
            Log.d("PurchaseActivity", "开始支付流程");
            // 调用 startPayment 方法开始支付流程
            ((MainActivity) MainActivity.mContext).startPayment();

            finish();

        });


        //用户点击设置，进入GooglePlay服务设置页面
        btnOpenGoogleSetting.setOnClickListener(v -> {
            ((MainActivity) MainActivity.mContext).openGooglePlayServicesSettings();

            // Opening the settings closes this screen, so it must be reopened to reread the
            // service state.
            finish();

                }
        );
        //用户点击，使用免费选项
        freeOption.setOnClickListener(v -> {
                    // The free option only dismisses this screen, leaving the user on the
                    // whiteboard.
                    finish();
                }
        );
        //分享给朋友
        sharedtofriend.setOnClickListener(view -> {
            //获得要分享的文字
            String msg = getString(R.string.more_sharetofriend_note) + ": " + getString(R.string.officeweb_url);
            // The shared text is the note string, then ": ", then the website string.
            SystemUtil.shareTofriends(msg);
            finish();
        });
        //关闭，退出
        btnGooglePlayclose.setOnClickListener(v -> {
                    finish();
                }
        );

        //从GooglePlay恢复支付状态
        btnGooglePlayRestore.setOnClickListener(v -> {
                    ((MainActivity) MainActivity.mContext).queryPurchases();
                    // The restore result is handled by MainActivity's queryPurchases; this screen
                    // closes without waiting for it.
                    finish();
                }
        );
    }

}

/*
 * Shows a tip screen that labels the user as paid or basic and offers three tap targets: one opens
 * the pay screen and closes this one, one shares to friends and clears the main activity's showTip
 * flag, and one simply closes the screen.
 */
package cn.ralbelio.whiteboard;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import cn.ralbelio.Util.SystemUtil;

public class TipActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tip);
        TextView userType=(TextView)findViewById(R.id.user_type);
        // The label follows whatever SystemUtil.isBuy reports when the screen is created; it is
        // not refreshed while the screen stays open.
        if(SystemUtil.isBuy())
            userType.setText(getResources().getString(R.string.user_type_vip));
        else
            userType.setText(getResources().getString(R.string.user_type_base));

        findViewById(R.id.zanshangview).setOnClickListener(v->{
            SystemUtil.gotoPayActivity(this);
            finish();
        });
        findViewById(R.id.shareview).setOnClickListener(v->{
            SystemUtil.shareTofriends();
            MainActivity mainActivity= (MainActivity) MainActivity.getAppContext();
            mainActivity.showTip=false;
        });
        findViewById(R.id.tipview).setOnClickListener(v->{
            finish();
        });
    }
}

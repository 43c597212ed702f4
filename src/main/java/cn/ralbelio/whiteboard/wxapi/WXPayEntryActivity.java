/*
 * Receives the WeChat SDK's pay callback intent and shows a result message built from the
 * response's error code on the pay result layout. The activity closes when that message is tapped.
 * A success code also records the purchase through SystemUtil.saveBuy.
 */
package cn.ralbelio.whiteboard.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import cn.ralbelio.Util.SystemUtil;
import cn.ralbelio.whiteboard.R;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI api;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pay_result);

        api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");
        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent keeps getIntent in step with the callback that this reused
        // activity is now handling.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {}

    @Override
    public void onResp(BaseResp resp) {
        Log.d("微信支付场景","onPayFinish, errCode = " + resp.errCode);

        // Responses of other types set no text and no click listener, so the layout stays as
        // inflated.
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            TextView simpleClearView=(TextView) findViewById(R.id.pay_result_tip);
            simpleClearView.setText(respToString(String.valueOf(resp.errCode)));
            simpleClearView.setOnClickListener(v->{
                finish();
            });
        }
    }

    public String respToString(String str){
        String str1="支付结果提示";
        // Codes other than -2, -1 and 0 fall through to the built-in default text; only "0" calls
        // SystemUtil.saveBuy before returning the success text.
        switch (String.valueOf(str)){
            case "-2":
                str1=getResources().getString(R.string.pay_error2);
                break;
            case "-1":
                str1=getResources().getString(R.string.pay_error1);
                break;
            case "0":
                str1=getResources().getString(R.string.pay_success);
                SystemUtil.saveBuy();
                break;
        }
        return str1;
    }
}

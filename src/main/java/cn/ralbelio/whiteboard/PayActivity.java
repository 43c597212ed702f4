/*
 * Offers three tip options at fixed prices. Tapping one asks the payment server for a prepaid
 * order over HTTP GET, sending a URL-encoded title, a new order ID and the price. The JSON reply
 * fills a PayReq that goes to WeChat through api, which onCreate registers before any request can
 * be sent. After that the screen closes.
 */
package cn.ralbelio.whiteboard;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import cn.ralbelio.Util.AsynNetUtils;
import cn.ralbelio.Util.DoubleUtil;
import cn.ralbelio.Util.SystemUtil;

import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.net.URLEncoder;

import org.json.JSONObject;

public class PayActivity extends Activity {
    private IWXAPI api;
    private TextView tip,price1,price2,price3;

    private String coffee1_title;
    private String coffee2_title;
    private String coffee3_title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pay);
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");//appid是从微信开发平台申请下来的appid
        api.registerApp("YOUR_WECHAT_APP_ID");
        tip = findViewById(R.id.tip);
        price1 = findViewById(R.id.price1);
        price2 = findViewById(R.id.price2);
        price3 = findViewById(R.id.price3);
        // The prices shown here come from the same string resources later sent as totalFee.
        price1.setText("¥"+getResources().getString(R.string.price1));
        price2.setText("¥"+getResources().getString(R.string.price2));
        price3.setText("¥"+getResources().getString(R.string.price3));
        // With no network only the tip text changes; the buttons stay active and requests are
        // still sent.
        if(!SystemUtil.isNetworkAvalible()){
            tip.setText(R.string.nonetwork);
        }

        // The titles are URL-encoded as UTF-8 because they go into a query string. If encoding
        // throws, a title stays null and string concatenation sends the text "null" as body.
        try {
            coffee1_title = URLEncoder.encode(getResources().getString(R.string.coffee1).replace("\\+","%20"), "utf-8");
            coffee2_title = URLEncoder.encode(getResources().getString(R.string.coffee2).replace("\\+","%20"), "utf-8");
            coffee3_title = URLEncoder.encode(getResources().getString(R.string.coffee3).replace("\\+","%20"), "utf-8");
        }catch (Exception e){
            e.printStackTrace();
        }

        // Each tap makes a new order ID with DoubleUtil.createRandom(true, 8).
        findViewById(R.id.coffee1_btn).setOnClickListener(v->{
            weChatPay(coffee1_title  ,DoubleUtil.createRandom(true,8),getResources().getString(R.string.price1));
        });
        findViewById(R.id.coffee2_btn).setOnClickListener(v->{
            weChatPay(coffee2_title  ,DoubleUtil.createRandom(true,8),getResources().getString(R.string.price2));
        });
        findViewById(R.id.coffee3_btn).setOnClickListener(v->{
            weChatPay(coffee3_title  ,DoubleUtil.createRandom(true,8),getResources().getString(R.string.price3));
        });


            // This button is hidden; its listener only queries the supported WeChat API level and
            // ignores the result.
            Button checktowechat2pay  = findViewById(R.id.check_pay_btn);
            checktowechat2pay.setVisibility(View.GONE);
            checktowechat2pay.setOnClickListener(v->{
                api.getWXAppSupportAPI();
            });

        findViewById(R.id.appay_view).setOnClickListener(v->{
            finish();
        });
    }
    /**
     * body must already be URL-encoded, orderId gets the "whiteboard" prefix, and totalFee is
     * appended as is.
     */
    public void weChatPay(String body,String orderId ,String  totalFee){
            String payUrl = "https://pay.whiteboard.example/wechat_whiteboard_pay/wechat_app_pay.php?body=" + body +
                    "&orderId=whiteboard" + orderId + "&totalFee=" +
                    totalFee;
            //需要带中文转义到服务器
            Log.d("url",payUrl);
            AsynNetUtils.get(payUrl, new AsynNetUtils.Callback() {
                @Override
                public void onResponse(byte[] response) {
                    // A null or empty response is only logged; no payment starts.
                    if (response != null && response.length > 0) {
                        String content = new String(response);
                        Log.d("获取服务器内容", content);
                        PayReq req = new PayReq();
                        JSONObject jObj;
                        try {
                            jObj = new JSONObject(content);
                            // A reply without a retcode key counts as an order. All seven fields
                            // are required: getString throws if one is missing, the catch prints
                            // the error, and nothing is sent. A reply with retcode has its retmsg
                            // logged instead.
                            if (!jObj.has("retcode")) {
                                req.appId = jObj.getString("appid");
                                req.partnerId = jObj.getString("partnerid");
                                req.prepayId = jObj.getString("prepayid");
                                req.nonceStr = jObj.getString("noncestr");
                                req.timeStamp = jObj.getString("timestamp");
                                req.packageValue = jObj.getString("package");
                                req.sign = jObj.getString("sign");
                                req.extData = "app data"; // optional
                                // 在支付之前，如果应用没有注册到微信，应该先调用IWXMsg.registerApp将应用注册到微信
                                Toast.makeText(PayActivity.this,
                                        "在正常调起支付", Toast.LENGTH_SHORT).show();
                                api.sendReq(req);
                                // The screen closes right after handing the request to WeChat.
                                finish();
                            } else {
                                Log.d("PAY_GET", "返回错误" + jObj.getString("retmsg"));
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        Log.d("PAY_GET", "服务器请求错误");
                    }
                }
            });
    }
}

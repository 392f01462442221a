/*
 * Shows one order's details from the server and lets the user pay it through Alipay or WeChat Pay,
 * or confirm receipt. onCreate binds the views, reads the orderId extra, requests order/detail,
 * sets up the WeChat API and registers a receiver for WeChat payment results; onDestroy
 * unregisters that receiver. pay opens PayWayDialog, asks pay/unpaidOrder for a payment request,
 * then hands it to AlipayTask or to wxapi.sendReq. In both payment paths success opens
 * PayResultActivity with the orderId, while other outcomes close this screen or leave it open
 * depending on the returned status.
 */
package com.syvono.app.huawei2.ui;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alipay.sdk.app.PayTask;
import com.bumptech.glide.Glide;
import com.syvono.app.huawei2.BaseActivity;
import com.syvono.app.huawei2.R;
import com.syvono.app.huawei2.bean.OrderModel;
import com.syvono.app.huawei2.bean.PayResult;
import com.syvono.app.huawei2.http.HttpClient;
import com.syvono.app.huawei2.http.callback.ErrorCallback;
import com.syvono.app.huawei2.http.callback.JsonResponseCallBack;
import com.syvono.app.huawei2.http.response.JsonResponse;
import com.syvono.app.huawei2.utils.LogUtil;
import com.syvono.app.huawei2.utils.PreferenceUtil;
import com.syvono.app.huawei2.utils.ToastUtil;
import com.syvono.app.huawei2.widget.PayWayDialog;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.Hashtable;
import java.util.Map;

public class MyOrderActivity extends BaseActivity {
    private ImageView iconView;
    private TextView nameView;
    private TextView stateView;
    private TextView payView;
    private TextView contactView;
    private TextView receiverView;
    private TextView addressView;
    private TextView numberView;
    private TextView priceView;
    private TextView countView;
    private TextView sizeView;
    private TextView freightView;
    private TextView totalView;
    /**
     * Read from the intent in onCreate and sent with the detail, payment and receipt requests;
     * PayResultActivity and LogisticsActivity are given it too.
     */
    private String orderId;
    private View actionButtons;
    private View payButton;
    /**
     * Null until order/detail has succeeded once, and logistics does nothing while it is null.
     */
    private OrderModel order;
    //1 支付宝, 2 微信
    private int payType = 1;
    /**
     * Window attributes reused to dim the screen while the pay dialog is open and to restore it on
     * dismiss.
     */
    private WindowManager.LayoutParams params;
    private IWXAPI wxapi;
    /**
     * Kept so onDestroy can unregister the same instance that onCreate registered.
     */
    private WechatPayReceiver wechatReceiver;

    /**
     * Posts the order id and the stored userId to order/detail. Only a response code of 100 fills
     * the views; any other code, or a failure that goes only to the base callback, leaves them
     * unchanged. It runs at creation and again after a receipt is confirmed.
     */
    private void loadOrderDetail() {
        Hashtable<String, Object> params = new Hashtable<>();
        params.put("id", orderId);
        params.put("userId", PreferenceUtil.getString(this, "userId", ""));
        HttpClient.getInstance().post("order/detail", params, new JsonResponseCallBack() {

            @Override
            public void onFailure(Throwable throwable) {
                super.onFailure(throwable);
            }

            @Override
            public void onSuccess(JsonResponse response) {
                if (response.getCode() == 100) {
                    String body = response.getBody();
                    order = JSON.parseObject(body, OrderModel.class);
                    Glide.with(MyOrderActivity.this).load(order.getIcon()).into(iconView);
                    nameView.setText(order.getName());
                    // The raw status decides which buttons show, while stateView displays the
                    // separate orderStatus text.
                    String status = order.getStatus();
                    stateView.setText(order.getOrderStatus());
                    payView.setText(order.getAmount());
                    contactView.setText(order.getPhone());
                    receiverView.setText(order.getReceiver());
                    addressView.setText(order.getAddress());
                    numberView.setText(order.getOrderNo());
                    priceView.setText(order.getPrice());
                    // For num "2", size "30" and freight "5" the views read "x2", "30cm" and "¥
                    // 5".
                    countView.setText(String.format("x%s", order.getNum()));
                    sizeView.setText(String.format("%scm", order.getSize()));
                    freightView.setText(String.format("¥ %s", order.getFreight()));
                    totalView.setText(order.getAmount());

                    // Status "4" shows the action button group and status "0" the pay button; any
                    // other status hides both, and a reload after a status change updates them
                    // again.
                    if ("4".equals(status)) {
                        actionButtons.setVisibility(View.VISIBLE);
                    } else {
                        actionButtons.setVisibility(View.GONE);
                    }
                    if ("0".equals(status)) {
                        payButton.setVisibility(View.VISIBLE);
                    } else {
                        payButton.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    /**
     * Used by the Alipay result handling and the WeChat receiver to leave this screen.
     */
    private void closeActivity() {
        finish();
    }


    /**
     * Runs payV2 in doInBackground with the payment string passed as objects[0], then reads the
     * returned map in onPostExecute, which runs on the main thread.
     */
    @SuppressLint("StaticFieldLeak")
    class AlipayTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] objects) {
            //调用支付宝支付
            PayTask alipay = new PayTask(MyOrderActivity.this);
            Map<String, String> result = alipay.payV2((String) objects[0], true);
            return result;
        }

        @Override
        protected void onPostExecute(Object object) {
            Map<String, String> map = (Map<String, String>) object;
            super.onPostExecute(map);
            // 处理返回全部结果
            PayResult payResult = new PayResult(map);
            String resultInfo = payResult.getResult();
            String resultStatus = payResult.getResultStatus();
            LogUtil.logInfo("payInfo", "resultInfo=" + resultInfo + ";resultStatus=" + resultStatus);

            // Status 9000 opens the result page; this screen is not finished and stays underneath
            // it.
            if (TextUtils.equals(resultStatus, "9000")) {
                openPayResult();
            } else {
                // "6001" 时留在本页, 其余状态关闭页面
                if (TextUtils.equals(resultStatus, "6001")) {
                } else {
                    closeActivity();
                }

            }
        }

    }

    /**
     * String.valueOf turns a null orderId into the text "null" instead of leaving the extra
     * absent.
     */
    private void openPayResult() {
        Intent intent = new Intent(this, PayResultActivity.class);
        intent.putExtra("orderId", String.valueOf(orderId));
        startActivity(intent);
    }

    /**
     * Passes the order id and the product icon to the logistics screen.
     */
    public void logistics(View view) {
        if (order != null) {
            Intent intent = new Intent(this, LogisticsActivity.class);
            intent.putExtra("orderId", orderId);
            intent.putExtra("icon", order.getIcon());
            startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_order);

        iconView = findViewById(R.id.iv_pic);
        nameView = findViewById(R.id.name);
        stateView = findViewById(R.id.state);
        payView = findViewById(R.id.pay);
        receiverView = findViewById(R.id.receiver);
        addressView = findViewById(R.id.shipping_address);
        priceView = findViewById(R.id.price);
        countView = findViewById(R.id.count);
        sizeView = findViewById(R.id.size);
        freightView = findViewById(R.id.freight);
        totalView = findViewById(R.id.total);
        numberView = findViewById(R.id.number);
        // Must be read before loadOrderDetail, which sends it in the request.
        orderId = getIntent().getStringExtra("orderId");
        actionButtons = findViewById(R.id.btnarr);
        payButton = findViewById(R.id.btnpay);
        contactView = findViewById(R.id.contact_number);
        loadOrderDetail();
        // The first call registers the app id with WeChat; the second creates the instance kept in
        // wxapi for sendReq.
        WXAPIFactory.createWXAPI(this, null).registerApp("YOUR_WECHAT_APP_ID");
        wxapi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
        // Registered here and unregistered in onDestroy, so WeChat results are handled only while
        // this activity exists.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.pay.wechat.action");
        wechatReceiver = new WechatPayReceiver();
        registerReceiver(wechatReceiver, intentFilter);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(wechatReceiver);
    }

    /**
     * Opens the pay-way dialog in mode 1 with the last chosen type preselected. The type the
     * dialog passes to onError becomes payType, and only then is the request to pay/unpaidOrder
     * sent.
     */
    public void pay(View view) {
        showPayDialog(1, payType, new ErrorCallback() {
            @Override
            public void onError(int paytype, String errormsg) {
                payType = paytype;
                Map<String, Object> params = new Hashtable<>();
                params.put("orderId", orderId);
                // The server numbers pay types differently: payType 1 is sent as 0, and any other
                // value, such as 2, as 1.
                params.put("payType", payType == 1 ? 0 : 1);
                params.put("userId", PreferenceUtil.getString(MyOrderActivity.this, "userId", ""));
                HttpClient.getInstance().post("pay/unpaidOrder", params, new JsonResponseCallBack() {

                    @Override
                    public void onSuccess(JsonResponse response) {
                        if (response.getCode() == 100) {
                            // Both branches read payRequest from the body. Alipay gets that string
                            // as it is, while for WeChat the string is itself JSON whose fields
                            // fill a PayReq.
                            if (payType == 1) {
                                JSONObject jresponse = JSON.parseObject(response.getBody());
                                final String payInfo = jresponse.getString("payRequest");
                                AlipayTask alipayTask = new AlipayTask();
                                alipayTask.execute(payInfo);
                            } else if (payType == 2) {
                                JSONObject jresponse = JSON.parseObject(response.getBody());
                                final String payInfo = jresponse.getString("payRequest");

                                //--------微信支付json
                                JSONObject wxJson = JSON.parseObject(payInfo);
                                String appid = wxJson.getString("appId");
                                String noncestr = wxJson.getString("nonceStr");
                                String packageValue = wxJson.getString("packageValue");
                                String partnerid = wxJson.getString("partnerId");
                                String sign = wxJson.getString("sign");
                                String prepayid = wxJson.getString("prepayId");
                                String timeStamp = wxJson.getString("timeStamp");

                                final PayReq payReq = new PayReq();
                                payReq.appId = appid;
                                payReq.partnerId = partnerid;
                                payReq.prepayId = prepayid;
                                payReq.nonceStr = noncestr;
                                payReq.timeStamp = timeStamp;
                                payReq.packageValue = packageValue;
                                payReq.sign = sign;
                                // The outcome of this request arrives later through
                                // WechatPayReceiver, not here.
                                wxapi.sendReq(payReq);
                                //--------------------------
                            }
                        }
                    }
                });
            }
        });
    }


    /**
     * Shows the dialog at the bottom centre of main_view and sets the activity window to 0.7
     * alpha. The dismiss listener sets alpha back to 1, so the window is dimmed only while the
     * dialog is open.
     */
    private void showPayDialog(final int mode, int payType, ErrorCallback errorCallback) {
        PayWayDialog dialog = new PayWayDialog(MyOrderActivity.this, mode, payType, errorCallback);
        dialog.showAtLocation((View) findViewById(R.id.main_view), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        params = getWindow().getAttributes();
        params.alpha = 0.7f;
        getWindow().setAttributes(params);
        dialog.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                params = getWindow().getAttributes();
                params.alpha = 1f;
                getWindow().setAttributes(params);
            }
        });
    }

    /**
     * Confirms receipt for this order. On code 100 it hides the tapped view while keeping its
     * space, then reloads the detail so the buttons are set again from the new status.
     */
    public void receipt(final View view) {
        Hashtable<String, Object> params = new Hashtable<>();
        params.put("orderId", orderId);
        HttpClient.getInstance().post("order/confirmReceipt", params, new JsonResponseCallBack() {

            @Override
            public void onFailure(Throwable throwable) {
                super.onFailure(throwable);
            }

            @Override
            public void onSuccess(JsonResponse response) {
                if (response.getCode() == 100) {
                    view.setVisibility(View.INVISIBLE);
                    loadOrderDetail();
                }
            }
        });
    }

    /**
     * Handles WeChat results sent with a code extra: 0 opens the result page, -1 or a missing code
     * closes the screen, -2 shows a cancel toast and closes it, and any other code is ignored.
     */
    private class WechatPayReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pay.wechat.action".equals(action)) {
                int code = intent.getIntExtra("code", -1);
                LogUtil.logInfo("code=", "" + code);
                if (0 == code) {
                    openPayResult();
                } else if (-1 == code) {
                    closeActivity();
                } else if (-2 == code) {
                    ToastUtil.showToast(MyOrderActivity.this, "支付取消");
                    finish();
                }

            }
        }
    }

}

/*
 * Shows the order summary for a customized product and places the order through one of two payment
 * paths. onCreate reads the product details from intent extras and shows the first price. onResume
 * then loads the default address and the freight for its province and city, and the totals are
 * redrawn from those. Tapping pay needs an address; it uploads the order fields, a zip of the head
 * directory and the screenshot, and gets back the order id and a payment request. That request
 * goes to the Alipay PayTask on a background thread, or to the WeChat API with the result coming
 * back by broadcast. Success on either path opens the result screen; any other outcome opens the
 * order list.
 */
package com.syvono.app.huawei2.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alipay.sdk.app.PayTask;
import com.syvono.app.huawei2.AppHelper;
import com.syvono.app.huawei2.BaseActivity;
import com.syvono.app.huawei2.R;
import com.syvono.app.huawei2.bean.Address;
import com.syvono.app.huawei2.bean.PayResult;
import com.syvono.app.huawei2.bean.Size;
import com.syvono.app.huawei2.http.HttpClient;
import com.syvono.app.huawei2.http.callback.ErrorCallback;
import com.syvono.app.huawei2.http.callback.JsonResponseCallBack;
import com.syvono.app.huawei2.http.callback.UploadProgressCallBack;
import com.syvono.app.huawei2.http.response.JsonResponse;
import com.syvono.app.huawei2.utils.LogUtil;
import com.syvono.app.huawei2.utils.PreferenceUtil;
import com.syvono.app.huawei2.utils.ToastUtil;
import com.syvono.app.huawei2.widget.LoadingDialog;
import com.syvono.app.huawei2.widget.PayWayDialog;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ConfirmOrderActivity extends BaseActivity implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {
    /**
     * Size chosen on the previous screen; its price times num is the base of every amount computed
     * here.
     */
    private Size size;
    private int num;
    private TextView totalView;
    private TextView costView;
    private TextView deliverCostView;
    private String head;
    private String body;
    private String shotPath;
    private String productName;
    private EditText codeInput;
    private TextView payWayView;
    private LoadingDialog loadingDialog;
    private WindowManager.LayoutParams layoutParams;
    private TextView nameView;
    private TextView phoneView;
    private TextView addressView;
    private Address address;
    private View codeContainer;
    private String rebateCode;
    private String rebateId;
    /**
     * Selected payment path: 1 sends the order through payAli, any other value through payWechat.
     * It is changed only by the pay-way dialog in onClick.
     */
    private int payType=1;
    /**
     * Multiplier applied to the whole amount, freight included; 1.0 means no rebate. Example:
     * discount 0.9, freight 10, num 2, price 50 gives 0.9 * (10 + 100) = 99.0.
     */
    private Double discount=1.0;
    /**
     * Stays 0.0 until order/getFreight answers for the loaded address, so the first totals shown
     * leave out shipping.
     */
    private Double freight=0.0;
    /**
     * Set from the server reply when an order is created. openMyOrder and openPayResult read it to
     * pass the id on.
     */
    private int orderId;
    private WxPayReceiver payResultReceiver;
    private IWXAPI wxApi;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acitivity_confirm_order);
        // The receiver is registered for the whole life of the screen and unregistered in
        // onDestroy, because the WeChat result arrives as this broadcast rather than as a
        // callback.
        IntentFilter myFilter = new IntentFilter();
        myFilter.addAction("com.pay.wechat.action");
        payResultReceiver = new WxPayReceiver();
        // From Android 13 on, a receiver for a non-system broadcast needs an export flag. Not
        // exported limits it to broadcasts from inside the app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(payResultReceiver, myFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(payResultReceiver, myFilter);
        }
        totalView = findViewById(R.id.tv_total);
        costView = findViewById(R.id.tv_cost);
        deliverCostView = findViewById(R.id.tv_delever_cost);
        ImageView shotView = findViewById(R.id.iv_shot);
        TextView sizeView = findViewById(R.id.tv_size);
        TextView priceView = findViewById(R.id.tv_price);
        TextView numView = findViewById(R.id.tv_num);

        head = getIntent().getStringExtra("head");
        body = getIntent().getStringExtra("body");
        shotPath = getIntent().getStringExtra("shot");
        productName = getIntent().getStringExtra("name");
        shotView.setImageURI(Uri.fromFile(new File(shotPath)));
        size = (Size) getIntent().getSerializableExtra("size");
        // A missing "num" extra counts as a quantity of 1.
        num = getIntent().getIntExtra("num", 1);
        sizeView.setText(String.format(Locale.getDefault(), "%s (%dcm)", size.getName(), size.getSize()));
        numView.setText(String.format(Locale.getDefault(), "X%d", num));
        priceView.setText(String.valueOf(size.getPrice()));
        // The amount is rounded to two places and then turned back into a double, so "%s" prints
        // Double.toString. A total of 99 shows as "¥ 99.0", not "¥ 99.00".
        costView.setText(String.format("¥ %s", ((new BigDecimal(discount * (freight + num*size.getPrice()))
                .setScale(2, BigDecimal.ROUND_HALF_DOWN)).doubleValue())));
        totalView.setText(String.format("¥ %s", ((new BigDecimal(discount * (freight + num*size.getPrice()))
                .setScale(2, BigDecimal.ROUND_HALF_DOWN)).doubleValue())));
        codeInput = findViewById(R.id.et_code);
        payWayView = findViewById(R.id.tv_pay_way);
        payWayView.setOnClickListener(this);
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.tv_delever_way).setOnClickListener(this);
        findViewById(R.id.rl_location).setOnClickListener(this);
        findViewById(R.id.rl_no_location).setOnClickListener(this);
        findViewById(R.id.ib_pay).setOnClickListener(this);
        nameView = findViewById(R.id.tv_name);
        phoneView = findViewById(R.id.tv_phone);
        addressView = findViewById(R.id.tv_address);
        CheckBox sw = findViewById(R.id.sw);
        sw.setOnCheckedChangeListener(this);
        codeContainer = findViewById(R.id.ll_et_code);
        loadingDialog = new LoadingDialog(this);

        // registerApp ties the app id to the WeChat client. wxApi later answers the version check
        // and sends the pay request in payWechat.
        wxApi = WXAPIFactory.createWXAPI(this, null);
        wxApi.registerApp("YOUR_WECHAT_APP_ID");
        wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
    }
    private class WxPayReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.pay.wechat.action".equals(intent.getAction())) {
                // A broadcast without a "code" extra reads as -1, so it is handled as a failed
                // payment.
                int code = intent.getIntExtra("code", -1);
                LogUtil.logInfo("code=", "" + code);
                if (loadingDialog != null) {
                    loadingDialog.dismissLoading();
                }
                // Code 0 is treated as a paid order. Every other code, cancel included, leads to
                // the order list where the order can still be seen.
                if (code == 0) {
                    openPayResult();
                } else {
                    openMyOrder();
                }
            }
        }
    }
    private void payWechat() {
        // The order is not uploaded at all when the installed client reports a supported API level
        // below this threshold. The loading dialog shown in onClick is dismissed here, since no
        // callback will dismiss it.
        int wxSdkVersion = wxApi.getWXAppSupportAPI();
        if (wxSdkVersion < 570425345){
            ToastUtil.showToast(this, "您未安装最新版本微信，不支持微信支付，请安装或升级微信版本");
            loadingDialog.dismissLoading();
            return;
        }
        // buildOrderFiles runs before the upload starts, so the zip exists on disk while the
        // request is in flight.
        HttpClient.getInstance().upload("pay/wxUnifiedOrder", buildOrderParams(), buildOrderFiles(), new UploadProgressCallBack() {
            @Override
            public void onCompleted() {
                super.onCompleted();
                // Removes the zip that buildOrderFiles wrote, once the upload has finished either
                // way.
                File file = new File(getExternalFilesDir("head"), head + ".zip");
                file.delete();
            }

            @Override
            public void onSuccess(JsonResponse jsonResponse) {
                // 100 is the success code the server uses in every reply checked here.
                if (jsonResponse.getCode() == 100) {
                    JSONObject object = JSON.parseObject(jsonResponse.getBody());
                    orderId = object.getInteger("orderId");
                    // The pay request comes back as a nested JSON string, so it is parsed a second
                    // time before its fields are copied into PayReq.
                    JSONObject orderObj = JSON.parseObject(object.getString("payRequest"));
                    PayReq request = new PayReq();
                    request.appId = orderObj.getString("appId");
                    request.partnerId = orderObj.getString("partnerId");
                    request.prepayId= orderObj.getString("prepayId");
                    request.nonceStr= orderObj.getString("nonceStr");
                    request.timeStamp= orderObj.getString("timeStamp");
                    request.packageValue= orderObj.getString("packageValue");
                    request.sign= orderObj.getString("sign");
                    // sendReq only hands the request to the WeChat client. The outcome arrives
                    // later through WxPayReceiver.
                    wxApi.sendReq(request);
                    if (loadingDialog != null) loadingDialog.dismissLoading();
                }
            }
        });
    }
    /**
     * Both exits set AppHelper.orderPlaced and pass the order id as a String, then finish this screen
     * so the user cannot go back and pay the same order twice.
     */
    private void openMyOrder() {
        AppHelper.orderPlaced=true;
        Intent intent = new Intent(this, MyOrderActivity.class);
        intent.putExtra("orderId", String.valueOf(orderId));
        startActivity(intent);
        finish();
    }


    private void openPayResult() {
        AppHelper.orderPlaced=true;
        Intent intent = new Intent(this, PayResultActivity.class);
        intent.putExtra("orderId", String.valueOf(orderId));
        startActivity(intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(payResultReceiver);
    }

    /**
     * Collects the form fields for both unified-order endpoints. address must already be loaded,
     * which onClick checks before either pay path runs.
     */
    private Map<String, Object> buildOrderParams() {
        Map<String, Object> params = new Hashtable<>();

        Object modelId;
        // Bodies "d1" to "d4" are sent as the Integer ids -1 to -4. Any other body is sent as its
        // own string. Example: "d3" becomes -3 and "abc" stays "abc".
        switch (body){
            case "d1":
                modelId=-1;
                break;
            case "d2":
                modelId=-2;
                break;
            case "d3":
                modelId=-3;
                break;
            case "d4":
                modelId=-4;
                break;
            default:
                modelId=body;
                break;
        }
        params.put("modelId", modelId);
        // Falls back to "2" when no userId is stored.
        params.put("userId", PreferenceUtil.getString(this, "userId", "2"));
        params.put("size", size.getSize());
        params.put("receiver", address.getName());
        params.put("phone", address.getPhone());
        params.put("shipmentId", "shunfeng");//提供默认值
        // Only area and street go into "address"; province and city are sent as fields of their
        // own.
        params.put("address", address.getArea()+address.getStreet());
        // Hashtable does not accept null values, so a missing rebate is sent as an empty string.
        params.put("rebateId", rebateId==null?"":rebateId);
        params.put("code", rebateCode==null?"":rebateCode);
        // Uses the same formula and rounding as the displayed total, so the amount charged matches
        // the amount shown.
        params.put("amount", ((new BigDecimal(discount * (freight + num*size.getPrice()))
                .setScale(2, BigDecimal.ROUND_HALF_DOWN)).doubleValue()));
        params.put("price", size.getPrice());
        params.put("num", num);
        params.put("province", address.getProvince());
        params.put("city", address.getCity());
        params.put("freight", freight);
        params.put("name", productName);
        return params;
    }

    /**
     * Packs every entry of the head directory into head.zip beside it and returns it with the
     * screenshot. The entries are stored flat, each under its bare file name.
     */
    private Map<String, File> buildOrderFiles() {
        File dest = new File(getExternalFilesDir("head"),head+".zip");
        // Removes any zip left by an earlier attempt, so the archive holds only the current files.
        if(dest.exists())dest.delete();
        ZipOutputStream outputStream = null;
        InputStream is = null;
        try {
            int len = 0;
            outputStream = new ZipOutputStream(new FileOutputStream(dest));

            File file = new File(getExternalFilesDir("head"),head);
            String[] list = file.list();
            for (String item : list) {
                File item_file =new File(file,item);
                ZipEntry zipEntry ;
                is = new FileInputStream(item_file);
                // The entry name is the part of the path after the last separator. For example,
                // "…/head/abc/face.png" becomes "face.png".
                zipEntry = new ZipEntry(item_file.getPath().substring(item_file.getPath().lastIndexOf(File.separator) + 1, item_file.getPath().length()));
                outputStream.putNextEntry(zipEntry);
                byte buffer[] = new byte[1024];
                while ((len=is.read(buffer))!=-1) {
                    outputStream.write(buffer,0,len);
                }
                is.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (is!=null){
                    is.close();
                }
                if (outputStream!=null){
                    outputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Map<String, File> files = new Hashtable<>();
        // Keys "modelResource" and "headImg" are the multipart field names the upload sends the
        // two files under.
        files.put("modelResource", dest);
        files.put("headImg", new File(shotPath));
        return files;
    }

    public void payAli() {
        // 订单信息
        HttpClient.getInstance().upload("pay/aliUnifiedOrder", buildOrderParams(), buildOrderFiles(), new UploadProgressCallBack() {
            @Override
            public void onSuccess(JsonResponse jsonResponse) {
                if(jsonResponse.getCode()==100){
                    JSONObject object = JSON.parseObject(jsonResponse.getBody());
                    orderId = object.getInteger("orderId");
                    String orderInfo = object.getString("payRequest");
                    // payV2 blocks until the user leaves the payment UI, so it runs on AsyncTask's
                    // worker thread, not the main thread.
                    AliPayTask aliPayTask = new AliPayTask();
                    aliPayTask.execute(new String[]{orderInfo});
                }
            }
        });
    }

    class AliPayTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] objects) {
            return doPay((String[]) objects);
        }

        @Override
        protected void onPostExecute(Object result) {
            // onPostExecute runs on the main thread, which is why the dialog and navigation work
            // happens in onPayResult.
            onPayResult((Map<String, String>) result);
        }

        protected Map<String, String> doPay(String... orderInfo) {
            PayTask alipay = new PayTask(ConfirmOrderActivity.this);
            // true asks the SDK to show its own loading view while the payment is in progress.
            Map<String, String> result = alipay.payV2(orderInfo[0], true);
            return result;
        }

        protected void onPayResult(Map<String, String> payInfo) {
            super.onPostExecute(payInfo);
            PayResult payResult = new PayResult(payInfo);
            String resultInfo = payResult.getResult();
            String resultStatus = payResult.getResultStatus();
            LogUtil.logInfo("payInfo","resultInfo="+resultInfo+";resultStatus="+resultStatus);
            try {
                if (loadingDialog != null) loadingDialog.dismissLoading();
                // Only result status "9000" opens the result screen. Any other status leads to the
                // order list with the same orderId.
                if (TextUtils.equals(resultStatus, "9000")) {
                    openPayResult();
                } else {
                    openMyOrder();
                }
            } catch (Exception e) {

            }
        }
    }


    /**
     * Dims the window to 70% opacity while the dialog is up; the dismiss listener sets it back to
     * full opacity. The callback gets the chosen type and its label.
     */
    public void showPayWayDialog(int options, int def, ErrorCallback callback) {
        PayWayDialog dialog = new PayWayDialog(this, options, def, callback);
        dialog.showAtLocation((View) findViewById(R.id.main_view), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        layoutParams = getWindow().getAttributes();
        layoutParams.alpha = 0.7f;
        getWindow().setAttributes(layoutParams);
        dialog.setOnDismissListener(() -> {
            layoutParams = getWindow().getAttributes();
            layoutParams.alpha = 1.0f;
            getWindow().setAttributes(layoutParams);
        });
    }

    /**
     * Called from onResume, so returning from the address screens reloads the address and the
     * freight.
     */
    public void loadDefaultAddress() {
        Map<String, Object> params = new Hashtable<>();
        params.put("userId",PreferenceUtil.getString(ConfirmOrderActivity.this, "userId", "2"));
        HttpClient.getInstance().post("address/findDefultAddress", params, new JsonResponseCallBack() {
            @Override
            public void onFailure(Throwable e) {
                super.onFailure(e);
            }

            @Override
            public void onSuccess(JsonResponse jsonResponse) {
                if(jsonResponse.getCode()==100){
                    String result = jsonResponse.getBody();
                    // A success reply with an empty body changes no views and leaves address as it
                    // was. After onStop that means null, so paying stays blocked.
                    if (!TextUtils.isEmpty(result)) {
                        findViewById(R.id.rl_no_location).setVisibility(View.GONE);
                        findViewById(R.id.rl_location).setVisibility(View.VISIBLE);
                        address = JSON.parseObject(result, Address.class);
                        String province = address.getProvince();
                        String city = address.getCity();
                        String area = address.getArea();
                        String street = address.getStreet();
                        nameView.setText(address.getName());
                        phoneView.setText(address.getPhone());
                        addressView.setText(province + city + area + street);
                        /**
                         * 获取运费
                         */
                        Map<String, Object> params = new Hashtable<>();
                        params.put("province", province);
                        params.put("city", city);
                        // Freight depends on the address, so it is requested only after an address
                        // has been parsed. Both totals are redrawn with the current discount when
                        // it arrives.
                        HttpClient.getInstance().post("order/getFreight", params, new JsonResponseCallBack(){
                            @Override
                            public void onSuccess(JsonResponse jsonResponse) {
                                if(jsonResponse.getCode()==100){
                                    // The body is expected to be a plain number; Double's
                                    // constructor throws NumberFormatException for any other text.
                                    freight =new Double(jsonResponse.getBody());
                                    deliverCostView.setText(jsonResponse.getBody());
                                    costView.setText(String.format("¥ %s", ((new BigDecimal(discount * (freight + num*size.getPrice()))
                                            .setScale(2, BigDecimal.ROUND_HALF_DOWN)).doubleValue())));
                                    totalView.setText(String.format("¥ %s", ((new BigDecimal(discount * (freight + num*size.getPrice()))
                                            .setScale(2, BigDecimal.ROUND_HALF_DOWN)).doubleValue())));
                                }
                            }
                        });

                    }
                }else {
                    findViewById(R.id.rl_no_location).setVisibility(View.VISIBLE);
                    findViewById(R.id.rl_location).setVisibility(View.GONE);
                }
            }
        });
    }
    /**
     * Takes the rebate code from the input box, asks pay/checkRebate about it, and on success
     * stores the discount, id and code used by buildOrderParams.
     */
    public void checkRebate(View view) {
        String userInput = codeInput.getText().toString().trim();
        if (TextUtils.isEmpty(userInput)) {
            // A blank code is rejected locally and never sent to the server.
            AppHelper.showToast("新输入优惠码");
            return;
        }
        // Any earlier rebate and its discount are dropped before the check, so a failed check
        // leaves no rebate attached to the order and the full price shown.
        rebateId = null;
        rebateCode = null;
        discount = 1.0;
        costView.setText(String.format("¥ %s", ((new BigDecimal(discount * (freight + num*size.getPrice()))
                .setScale(2, BigDecimal.ROUND_HALF_DOWN)).doubleValue())));
        totalView.setText(String.format("¥ %s", ((new BigDecimal(discount * (freight + num*size.getPrice()))
                .setScale(2, BigDecimal.ROUND_HALF_DOWN)).doubleValue())));
        Map<String, Object> params = new Hashtable<>();
        params.put("code", userInput);
        HttpClient.getInstance().post("pay/checkRebate", params, new JsonResponseCallBack() {
            @Override
            public void onCompleted() {
                super.onCompleted();
                loadingDialog.dismissLoading();
            }

            @Override
            public void onSuccess(JsonResponse jsonResponse) {
                String msg = "优惠码错误";
                if(jsonResponse.getCode()==100){
                    JSONObject object = JSON.parseObject(jsonResponse.getBody());
                    // "amount" is used as the multiplier, not as money taken off. Example: 0.8
                    // with freight 12, num 1 and price 88 gives 0.8 * 100 = 80.0.
                    discount = object.getDouble("amount");
                    costView.setText(String.format("¥ %s", ((new BigDecimal(discount * (freight + num*size.getPrice()))
                            .setScale(2, BigDecimal.ROUND_HALF_DOWN)).doubleValue())));
                    totalView.setText(String.format("¥ %s", ((new BigDecimal(discount * (freight + num*size.getPrice()))
                            .setScale(2, BigDecimal.ROUND_HALF_DOWN)).doubleValue())));
                    rebateId = object.getString("id");
                    rebateCode = object.getString("code");
                    msg = "优惠码可用";
                }
                AppHelper.showToast(msg);
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();

        loadDefaultAddress();
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        // Unchecking only hides the code field. A rebate already applied stays in discount,
        // rebateId and rebateCode.
        codeContainer.setVisibility(b ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Clearing address makes pay wait until loadDefaultAddress in the next onResume has set it
        // again.
        address = null;
    }

    @Override
    public void onClick(View view) {
        Class target;
        switch (view.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.tv_pay_way:
                // Option set 1 is passed to the dialog, with the current payType as the
                // preselected choice.
                showPayWayDialog(1, payType, (type, label) -> {
                    payType = type;
                    payWayView.setText(label);
                });
                break;
            case R.id.rl_location:
                target = AddressManageActivity.class;
                startActivity(target, false);
                break;
            case R.id.rl_no_location:
                target = CreateAddressActivity.class;
                startActivity(target, false);
                break;
            case R.id.ib_pay:
                // Without an address, buildOrderParams would read its fields, so pay is blocked
                // here with a prompt.
                if(address == null){
                    ToastUtil.showToast(ConfirmOrderActivity.this, "请选择收货地址");
                    return;
                }
                // The loading dialog stays up until a payment path dismisses it, either after the
                // WeChat request is sent or refused, or once the Alipay result arrives.
                loadingDialog.showLoading();
                if(payType==1){
                    payAli();
                }else {
                    payWechat();
                }

                break;
            // Tapping the delivery way does nothing; shipmentId is always sent as "shunfeng".
            case R.id.tv_delever_way:
                break;
        }

    }
}

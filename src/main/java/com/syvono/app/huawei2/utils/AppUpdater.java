/*
 * Checks a server for a newer build of the app and walks the user through updating it. checkUpdate
 * starts VersionCheckTask, which fetches and parses version XML off the main thread, stores a
 * VersionModel and posts message 1 to updateHandler; that handler compares it with the installed
 * versionCode and either opens the update dialog or reports 7. With updateStatus "2" (forced) the
 * dialog downloads in place through downloadApk, whose callbacks post messages 2, 3 and 4 to
 * downloadHandler before installApk runs; any other status hands the URL to DownLoadService.
 * Outcomes reach the PositionListener as integer codes.
 */
package com.syvono.app.huawei2.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.util.Xml;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvono.app.huawei2.R;
import com.syvono.app.huawei2.listener.PositionListener;
import com.syvono.app.huawei2.bean.VersionModel;
import com.syvono.app.huawei2.http.HttpClient;
import com.syvono.app.huawei2.http.callback.FileDownloadCallBack;
import com.syvono.app.huawei2.service.DownLoadService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import okhttp3.ResponseBody;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AppUpdater {
    private Context context;

    private ProgressBar progressBar;
    private TextView progressText;
    private TextView confirmButton;
    private TextView cancelButton;
    /**
     * Receives integer outcome codes: 1 and 2 for Back on an optional or forced update, 7 when no
     * update is needed, 8 when the dialog is cancelled, 9 for the cancel button and 10 once the
     * download is handed to DownLoadService.
     */
    private PositionListener callback;

    public AppUpdater(Context context, PositionListener callback) {
        this.context = context;
        this.callback = callback;
    }

    /**
     * Collapses the notification shade through reflection on the "statusbar" system service,
     * calling collapse on API 16 and below and collapsePanels above. Every exception, such as a
     * missing class or method or a denied call, is swallowed, so a failure leaves the shade as it
     * is.
     */
    public static void collapseStatusBar(Context mContext) {
        int currentapiVersion = android.os.Build.VERSION.SDK_INT;
        // 收起状态栏
        try {
            Object statusBarManager = mContext.getSystemService("statusbar");
            Class<?> statusBarManagerClass = Class.forName("android.app.StatusBarManager");
            if (statusBarManager != null) {
                Method collapse = statusBarManagerClass.getMethod(currentapiVersion <= Build.VERSION_CODES.JELLY_BEAN ? "collapse" : "collapsePanels");
                collapse.setAccessible(true);
                collapse.invoke(statusBarManager);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Set only in VersionCheckTask.onPostExecute; updateHandler, the dialog and keyListener all
     * read it, so they rely on a completed check.
     */
    VersionModel versionModel = null;
    /**
     * Built with the no-argument Handler constructor, so it runs on the looper of the thread that
     * creates AppUpdater. For message 1 it compares versions: server 12 against installed 11 opens
     * the dialog, while 11 against 11 reports 7.
     */
    private Handler updateHandler = new Handler() {
        public void dispatchMessage(android.os.Message msg) {
            // 出来更新UI
            if (msg.what == 1) {
                // 判断是否需要更新
                if (versionModel.getNewversion() > currentVersionCode) {
                    // 需要更新
                    showUpdateDialog("发现新版本" + versionModel.getNewversionName() + "，请及时更新！");   //提示框中的更新内容
                } else {
                    // 不需要更新
                    callback.onResult(7);
                }
            }
        }
    };
    private AlertDialog updateDialog = null;

    /**
     * Cleared by the first confirm tap so the download starts once; downloadHandler sets it back
     * on failure (message 2) to allow a retry.
     */
    private boolean confirmEnabled = true;
    /**
     * Set by message 4; until then taps on the progress text or confirm button never start
     * installation.
     */
    private boolean downloadFinished = false;

    /**
     * 显示更新的dialog
     */
    private void showUpdateDialog(String information) {
        updateDialog = new AlertDialog.Builder(context, R.style.dialog).create();
        View mView = LayoutInflater.from(context).inflate(R.layout.dialog_update, null);
        updateDialog.setView(mView);

        // Only the forced status "2" blocks closing by an outside touch; both branches install the
        // same Back handling.
        if ("2".equals(versionModel.getUpdateStatus())) {
            //强制更新
            updateDialog.setCanceledOnTouchOutside(false);
            updateDialog.setOnKeyListener(keyListener);
        } else {
            updateDialog.setOnKeyListener(keyListener);
            updateDialog.setCanceledOnTouchOutside(true);
        }
        //判断取消
        updateDialog.setOnCancelListener(dialog -> callback.onResult(8));
        updateDialog.show();

        Window window = updateDialog.getWindow();
        window.setGravity(Gravity.CENTER_VERTICAL); //设置dialog居中显示

        // The child views below are looked up through window.findViewById, so they come from the
        // layout set on the window here, after show.
        window.setContentView(R.layout.dialog_update);


        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        //宽度铺满屏幕
        window.setAttributes(lp);





        confirmButton = window.findViewById(R.id.img_confirm);
        cancelButton = window.findViewById(R.id.img_cancel);
        if ("2".equals(versionModel.getUpdateStatus())) {
            cancelButton.setVisibility(View.GONE);
        } else {
            cancelButton.setVisibility(View.VISIBLE);
        }
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateDialog.dismiss();
                callback.onResult(9);
            }
        });
        TextView info = window.findViewById(R.id.txt_info);
        info.setText(information);
        RelativeLayout rel_down = window.findViewById(R.id.rel_down);
        progressBar = window.findViewById(R.id.progressBar);
        progressText = window.findViewById(R.id.txt_setp);
        // Once the download has finished the progress text doubles as an install button; earlier
        // taps do nothing.
        progressText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(downloadFinished){
                    installApk();
                }
            }
        });
        // The first tap switches to the progress view, hides the button and clears confirmEnabled.
        // A forced update downloads inside this dialog so progress stays visible; otherwise the
        // dialog closes, DownLoadService receives the URL as the "apkUrlPath" extra and the
        // listener gets 10. With confirmEnabled cleared, a tap installs once the file is ready and
        // otherwise shows the downloading toast.
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (confirmEnabled) {
                    info.setVisibility(View.GONE);
                    rel_down.setVisibility(View.VISIBLE);
                    info.setVisibility(View.GONE);
                    view.setVisibility(View.GONE);
                    confirmEnabled = false;
                    if("2".equals(versionModel.getUpdateStatus())){
                        downloadApk(versionModel.getApkUrlPath());
                    }
                    else{
                        updateDialog.dismiss();
                        ToastUtil.showToast(context, "正在下载中...");
                        Intent intent = new Intent(context, DownLoadService.class);
                        intent.putExtra("apkUrlPath", versionModel.getApkUrlPath());
                        context.startService(intent);
                        callback.onResult(10);
                    }
                } else {
                    if(downloadFinished){
                        installApk();
                    }
                    else {
                        ToastUtil.showToast(context, "正在下载中...");
                    }
                }
            }
        });
    }

    /**
     * Acts only on the first Back key-up, ignoring repeats and key-down. For a forced update it
     * reports 2 and returns false, leaving the event to the dialog's default handling; for an
     * optional one it reports 1, dismisses the dialog and consumes the event.
     */
    private DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener() {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_BACK
                    && event.getRepeatCount() == 0
                    && event.getAction() == KeyEvent.ACTION_UP) {
                if ("2".equals(versionModel.getUpdateStatus())) {
                    // 强制更新
                    callback.onResult(2);

                    return false;
                } else {
                    // 隐藏更新对话框
                    callback.onResult(1);
                    updateDialog.dismiss();
                    return true;
                }
            } else
                return false;
        }
    };


    /**
     * Name of the APK inside the external cache directory: downloadApk passes it to
     * FileDownloadCallBack and installApk opens the same file, so both must agree.
     */
    private String apkFileName = "appupdate.apk";
    /**
     * Shows download results on the thread that created AppUpdater. Message 2 re-shows confirm and
     * re-enables it for a retry; message 3 carries a Float rate in obj, e.g. 0.375 gives progress
     * 37 and the text 37% after truncation; message 4 fills the bar, marks the download finished
     * and starts installation.
     */
    private Handler downloadHandler = new Handler() {
        public void dispatchMessage(android.os.Message msg) {
            if (msg.what == 2) {
                // 下载失败
                ToastUtil.showToast(context, "下载失败");
                confirmEnabled = true;
                confirmButton.setVisibility(View.VISIBLE);
            } else if (msg.what == 3) {
                float rate = (float) msg.obj;
                progressBar.setMax(100);
                progressBar.setProgress((int) (rate * 100));
                progressText.setText("下载中...   " + (int) (rate * 100) + "%");
            } else if (msg.what == 4) {
                //下载完成
                progressText.setText("下载完成");
                progressBar.setMax(1);
                progressBar.setProgress(1);
                downloadFinished =true;
                progressText.setText("点击安装");
                installApk();
            }
        }
    };

    /**
     * Waits 500 ms on a Handler of the calling thread, then opens the downloaded APK with an
     * ACTION_VIEW intent of the package-archive MIME type; FLAG_ACTIVITY_NEW_TASK lets a
     * non-Activity context start it.
     */
    private void installApk() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                //版本在7.0以上是不能直接通过uri访问的
                Uri data;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    data =FileProvider.getUriForFile(context, context.getResources().getString(R.string.fileprov), new File(context.getExternalCacheDir(), apkFileName));
                    LogUtil.logInfo("进来了：",data.toString());
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                } else {
                    data = Uri.fromFile(new File(context.getExternalCacheDir(), apkFileName));
                }
              intent.setDataAndType(data, "application/vnd.android.package-archive");
               context.startActivity(intent);
            }
        }, 500);
    }

    /**
     * Opens a GET connection with a 10-second connect timeout and returns its body stream only for
     * HTTP 200; any other status, or an exception while reading the status, yields null. A
     * malformed path throws from the URL constructor, and the caller must close the returned
     * stream.
     */
    public InputStream openInputStream(String path) throws IOException {
        InputStream is = null;
        URL url = new URL(path);
        HttpURLConnection connection = null;
        if (url == null){
            return null;
        }
        connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(10000);
        connection.setRequestMethod("GET");
        connection.setDoInput(true);
        try {
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                is = connection.getInputStream();
                return is;
            }
        } catch (Exception e) {
            LogUtil.logInfo("xx", e.toString());
        }
        return null;
    }

    /**
     * Filled from getVersionCode in onPostExecute just before message 1 is posted.
     */
    private int currentVersionCode;

    /**
     * 检查是否应该更新
     */
    public void checkUpdate() {
        // Without a network nothing happens and the listener gets no code.
        if (NetUtil.isNetworkAvailable(context)) {
            new VersionCheckTask().execute();
        }
    }

    class VersionCheckTask extends AsyncTask<Void, Void, HashMap<String, String>> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected HashMap<String, String> doInBackground(Void... arg0) {
            // IO and parse failures are logged and leave map null, which onPostExecute treats as
            // no update information.
            HashMap<String, String> map = null;
            try {
                map = fetchVersionInfo();
            } catch (IOException e) {
                e.printStackTrace();
                LogUtil.logInfo("xx", "catch1=" + e.toString());
            } catch (XmlPullParserException e) {
                e.printStackTrace();
                LogUtil.logInfo("xx", "catch2=" + e.toString());
            }
            LogUtil.logInfo("xx", "map11111=" + map);
            return map;
        }

        @Override
        protected void onPostExecute(HashMap<String, String> map) {
            super.onPostExecute(map);
            currentVersionCode = getVersionCode();
            // A null map ends the check silently with no listener code. A missing or non-numeric
            // versionCode makes Integer.valueOf throw NumberFormatException here, while missing
            // string fields become the text "null" through String.valueOf.
            if (map != null) {
                int newVersionCode = Integer.valueOf(map.get("versionCode"));
                String versionName = String.valueOf(map.get("versionName"));
                String apkUrlPath = String.valueOf(map.get("apkUrlPath"));
                String updateStatus = String.valueOf(map.get("updateStatus"));
                //获取版本号信息
                versionModel = new VersionModel(newVersionCode, updateStatus, versionName, apkUrlPath);
                Message msg = Message.obtain();
                msg.what = 1;
                updateHandler.sendMessage(msg);
            }

        }

    }

    /**
     * Builds the URL from the "huawei2.server" system property, falling back to a fixed default,
     * and reads a flat XML reply. Returns null when no stream is obtained; otherwise the map
     * exists from START_DOCUMENT on and holds whichever of the five known tags appeared, e.g.
     * <versionCode>12</versionCode> stores "versionCode" → "12". A repeated tag overwrites the
     * earlier value.
     */
    public HashMap<String, String> fetchVersionInfo() throws IOException, XmlPullParserException {
        String path = System.getProperty("huawei2.server", "http://203.0.113.1:8153") + "/api/app/getVersion";
        // 通过网路获取xml文件，写入流
        InputStream is = openInputStream(path);
        HashMap<String, String> map = null;
        // 如果获取到流
        if (null != is) {
            // 创建xmlPullParser解析器
            XmlPullParser parser = Xml.newPullParser();
            // 把流交给解析器
            // 现在开始，你就可以开始读取xml流了
            parser.setInput(is, "UTF-8");
            // 返回产生的下一个事件类型
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        map = new HashMap<String, String>();
                        break;
                    case XmlPullParser.START_TAG:
                        // 开始获取xml数据
                        if ("versionCode".equals(parser.getName())) {
                            // 判断节点
                            map.put("versionCode", parser.nextText());
                            // 找到节点后取得文本 并保存在map中
                        }
                        if ("versionName".equals(parser.getName())) {
                            map.put("versionName", parser.nextText());
                        }
                        if ("package".equals(parser.getName())) {
                            map.put("package", parser.nextText());
                        }
                        if ("apkUrlPath".equals(parser.getName())) {
                            map.put("apkUrlPath", parser.nextText());
                        }
                        if ("updateStatus".equals(parser.getName())) {
                            map.put("updateStatus", parser.nextText());
                        }
                        break;
                }
                eventType = parser.next();
            }
            is.close();
        }
        return map;
    }

    /**
     * Downloads the APK into the external cache directory under apkFileName via HttpClient, with
     * downUrl appended unencoded as the name query value. The callback turns progress (3 of 8
     * bytes gives rate 0.375) into message 3, failure into message 2 and completion into message 4
     * for downloadHandler.
     */
    public void downloadApk(String downUrl) {
        LogUtil.logInfo("xx", "downUrl=" + downUrl);
        String path = context.getExternalCacheDir().getPath();
        //如果缓存目录存在 删除
        if (FileUtil.fileExists(path)) {
            File file = new File(path);
            file.delete();
        }
        FileDownloadCallBack downloadCall = new FileDownloadCallBack(path, apkFileName) {
            @Override
            public void onStart() {

            }

            @Override
            public void onProgress(long current, long total) {
                LogUtil.logDebug("xx", current + "/" + total);
                float rate = (float) (current) / (float) (total);
                Message message = Message.obtain();
                message.what = 3;
                message.obj = rate;
                downloadHandler.sendMessage(message);
                LogUtil.logDebug("xx", (int) (rate * 100) + "%");
            }

            @Override
            public void onSuccess(Object o) {
                writeToFile((ResponseBody) o);
            }

            @Override
            public void onFailure(Throwable t) {
                LogUtil.logInfo("xx", t.toString());
                downloadHandler.sendEmptyMessage(2);
            }

            @Override
            public void onFinish() {
                Message message = Message.obtain();
                message.what = 4;
                downloadHandler.sendMessage(message);
            }
        };
        // 开始下载文件：
        HttpClient.getInstance().enqueue("download2?type=app&name=" + downUrl, downloadCall);
    }

    /**
     * Reads the installed package's versionCode; if the lookup fails it returns 0, so any positive
     * server version counts as newer.
     */
    public int getVersionCode() {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.logInfo("xx", "e=" + e.toString());
            e.printStackTrace(System.err);
            return 0;
        }

    }
}

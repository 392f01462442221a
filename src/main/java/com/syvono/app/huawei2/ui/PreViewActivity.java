/*
 * Hosts a Unity player view that previews a body model with a head model and saves the
 * combination. Creation lists model types and models from the server, copies the bundled body
 * assets into external storage, then tells Unity through UnitySendMessage which body and head
 * files to load. Unity answers through initCallback, setBodyCallback and saveCallback.
 * isUnityLoadComplete gates body clicks, saving and doll switching until Unity reports load code
 * 0, and preCheckedID carries a body id from a setBody request to its callback. A save with check
 * flag "0" opens Choose3DSizeActivity, while "1" writes a new numbered head directory holding the
 * screenshot, a config properties file and copies of the current head's files.
 */
package com.syvono.app.huawei2.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.alibaba.fastjson.JSON;
import com.syvono.app.huawei2.AppHelper;
import com.syvono.app.huawei2.R;
import com.syvono.app.huawei2.UnityPlayer;
import com.syvono.app.huawei2.UnityPlayerActivity;
import com.syvono.app.huawei2.adapter.BodyModelAdapter;
import com.syvono.app.huawei2.adapter.BodyModelTypeAdapter;
import com.syvono.app.huawei2.adapter.SpacingDecoration;
import com.syvono.app.huawei2.bean.BodyModelType;
import com.syvono.app.huawei2.bean.BodyModle;
import com.syvono.app.huawei2.http.HttpClient;
import com.syvono.app.huawei2.http.callback.BinaryCallBack;
import com.syvono.app.huawei2.http.callback.JsonResponseCallBack;
import com.syvono.app.huawei2.http.response.JsonResponse;
import com.syvono.app.huawei2.utils.LogUtil;
import com.syvono.app.huawei2.utils.PreferenceUtil;
import com.syvono.app.huawei2.utils.ZipUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.List;
import java.util.Objects;
import java.util.Properties;

/**
 * 可以预览模型并保存信息
 */
public class PreViewActivity extends UnityPlayerActivity implements Handler.Callback {
    private static final String TAG = "PreViewActivity";

    /**
     * Overlay shown at each loadDoll and hidden only when initCallback receives 0.
     */
    private FrameLayout mask;
    /**
     * Statement panel shown by buy until the "statement" preference is true.
     */
    private LinearLayout ll_statement;
    /**
     * Directory name under external "body" of the loaded body; sent as the "body" extra and stored
     * in a saved head's config.
     */
    private String BODY;
    /**
     * Directory name under external "head" of the loaded head, taken from the intent or defaulting
     * to "0".
     */
    private String HEAD;
    /**
     * Display name of the body, set in setBodyCallback and passed to Choose3DSizeActivity.
     */
    private String NAME = "";
    /**
     * Reset to false by every loadDoll, set true only by initCallback with code 0.
     */
    private boolean isUnityLoadComplete = false;

    private BodyModelTypeAdapter typeAdapter;
    private BodyModelAdapter bodyAdapter;

    //背景线程
    private HandlerThread mBackgroundThread;
    /**
     * Delivers to this activity's handleMessage on mBackgroundThread; exists only between onResume
     * and onPause.
     */
    private Handler mBackgroundHandler;
    /**
     * Body id sent to Unity and awaiting setBodyCallback, or null when none is pending; a click on
     * this same id is ignored while it is pending.
     */
    private String preCheckedID = null;
    /**
     * Id of the selected type, changed only when a findModelList reply arrives for a clicked type;
     * starting at "" means even the first type triggers a request when clicked.
     */
    private String checkTypeId = "";

    /**
     * Empties the shot directory, mirrors assets under body/0 into external body/0, then calls
     * loadDoll. An asset is copied only when its target is missing, is a directory or differs in
     * length from the stream's available() count; a 2048-byte asset with a 2048-byte target is
     * skipped, so a partial copy from an earlier run is rewritten.
     */
    private void prepareModels() {
        // Deleting and recreating "shot" leaves an empty directory for screenshots Unity writes
        // after callSave.
        File shotFile = getExternalFilesDir("shot");
        if (shotFile.exists() && shotFile.isDirectory()) AppHelper.deleteRecursively(shotFile);
        shotFile.mkdirs();

        try {
            String[] files = getAssets().list("body/0");
            File dir = new File(getExternalFilesDir("body"), "0");
            if (!dir.exists() || dir.isFile())
                dir.mkdirs();
            for (String file : files) {
                File target = new File(dir, file);
                InputStream inputStream = getAssets().open("body/0/" + file);
                if (!target.exists() || target.isDirectory() || target.length() != inputStream.available()) {
                    //需要进行复制
                    LogUtil.logDebug(TAG, "copy " + file);
                    FileOutputStream fos = new FileOutputStream(target);
                    // Copies in 1024-byte chunks, writing only the len bytes each read returned.
                    byte[] buffer = new byte[1024];
                    int len;
                    while ((len = inputStream.read(buffer)) != -1)
                        fos.write(buffer, 0, len);
                    fos.flush();
                    fos.close();
                }
                inputStream.close();
            }

            // loadDoll runs only after every asset copy succeeded; any IOException during copying
            // skips loading the model entirely.
            loadDoll();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the mask, clears isUnityLoadComplete and sends Unity two messages: setBody with the
     * first .obj or .OBJ file in the body directory, then setHead with the first such file in the
     * head directory followed by the transform. If no body file is found it shows a toast and
     * returns before touching the head.
     */
    private void loadDoll() {
        runOnUiThread(() -> mask.setVisibility(View.VISIBLE));
        isUnityLoadComplete = false;
        Intent intent = getIntent();
        String bodyDir = intent.getStringExtra("body");
        // A missing "body" extra falls back to directory "0", the one prepareModels copies from
        // assets.
        if (bodyDir == null) bodyDir = "0";
        File bodyFile = new File(getExternalFilesDir("body"), bodyDir);
        String body = null;
        String[] names;
        // File.list returns null for a missing or unreadable directory; body then stays null, so
        // the branch below also returns.
        if ((names = bodyFile.list()) != null) {
            for (String name : names) {
                if (name.endsWith(".obj") || name.endsWith(".OBJ")) {
                    body = name;
                    break;
                }
            }
        } else AppHelper.showToast("身体模型错误");
        if (!TextUtils.isEmpty(body)) {
            // BODY and preCheckedID are both set before setBody, so setBodyCallback can name the
            // body; for directory "0" it picks the fixed name for "0".
            BODY = bodyDir;
            preCheckedID = bodyDir;
            UnityPlayer.UnitySendMessage("ActorLogic", "setBody", new File(bodyFile, body).getPath());
        } else {
            AppHelper.showToast("身体模型错误");
            return;
        }

        String headDir = intent.getStringExtra("head");
        // Unlike the body extra, an empty string here also falls back to "0", since
        // TextUtils.isEmpty covers null and "".
        if (TextUtils.isEmpty(headDir)) headDir = "0";
        File headFile = new File(getExternalFilesDir("head"), headDir);
        String head = null;
        if ((names = headFile.list()) != null) {
            for (String name : names) {
                if (name.endsWith(".obj") || name.endsWith(".OBJ")) {
                    head = name;
                    break;
                }
            }
        } else AppHelper.showToast("身体模型错误");
        HEAD = headDir;

        String transform = intent.getStringExtra("transform");
        // With no transform extra the head message ends in ";null;true", e.g.
        // ".../head/0/a.obj;null;true".
        if (TextUtils.isEmpty(transform)) {
            transform = "null;true";
        }

        UnityPlayer.UnitySendMessage("ActorLogic", "setHead", new File(getExternalFilesDir("head"), headDir).getPath()
                + File.separator + head + ";" + transform);
    }

    /**
     * True only when child's canonical path lies strictly below base's; canonicalization resolves
     * ".." and links, so an id like "../x" that leaves base yields false. A null base or an
     * IOException also yields false, and base is not inside itself.
     */
    private static boolean isInside(File base, File child) {
        if (base == null) return false;
        try {
            String basePath = base.getCanonicalPath();
            String childPath = child.getCanonicalPath();
            // Appending the separator keeps a sibling with the same prefix out: for base
            // "/a/body", "/a/body2/x" fails while "/a/body/7" passes.
            return childPath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The handler sends messages to this activity's handleMessage on the new thread.
     */
    private void startBackgroundThread() {
        mBackgroundThread = new HandlerThread("PreViewBackground");
        mBackgroundThread.start();
        mBackgroundHandler = new Handler(mBackgroundThread.getLooper(), this);
    }

    private void stopBackgroundThread() {
        // quitSafely lets already-queued messages run before the looper ends, and join waits for
        // the thread; if interrupted, the fields are left set.
        mBackgroundThread.quitSafely();
        try {
            mBackgroundThread.join();
            mBackgroundThread = null;
            mBackgroundHandler = null;
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Sets up horizontal type and model lists, starts the server requests, then prepares and
        // loads the models synchronously.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview);

        ((FrameLayout) findViewById(R.id.fl)).addView(mUnityPlayer.getView());
        mask = findViewById(R.id.mask);
        ll_statement = findViewById(R.id.ll_statement);

        RecyclerView list_type = findViewById(R.id.list_type);
        RecyclerView list_body = findViewById(R.id.list_body);
        list_type.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        list_type.addItemDecoration(new SpacingDecoration(getResources().getDimension(R.dimen.common_left_margin)));
        list_body.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        list_body.addItemDecoration(new SpacingDecoration(getResources().getDimension(R.dimen.common_left_margin)));

        typeAdapter = new BodyModelTypeAdapter();
        // A click on a type other than checkTypeId asks for its models; selection and checkTypeId
        // change on any successful reply, but the model list is replaced only for code 100.
        typeAdapter.setOnItemClickListener((position) -> {
            BodyModelType type = typeAdapter.getItem(position);
            if (!checkTypeId.equals(type.getId())) {
                Hashtable<String, Object> params = new Hashtable<>();
                params.put("typeId", type.getId());
                HttpClient.getInstance().post("model/findModelList", params, new JsonResponseCallBack() {
                    @Override
                    public void onSuccess(JsonResponse response) {
                        typeAdapter.setSelected(position);
                        checkTypeId = type.getId();
                        if (response.getCode() == 100) {
                            List<BodyModle> models = JSON.parseArray(response.getBody(), BodyModle.class);
                            bodyAdapter.setModels(models);
                        }
                    }
                });
            }
        });

        bodyAdapter = new BodyModelAdapter();
        // Body click: ignored before Unity has loaded and while the clicked id is pending. An
        // empty model directory starts a download, unzips the pack into it and returns without
        // loading, so a later click finds the files and sends setBody.
        bodyAdapter.setListener((position) -> {
            if (!isUnityLoadComplete) return;
            BodyModle model = bodyAdapter.getModel(position);
            if (preCheckedID == null || !preCheckedID.equals(model.getId())) {
                File dirPackage = new File(getExternalFilesDir("body"), model.getId());
                // The model id becomes a directory name, so ids whose canonical path leaves the
                // body directory are refused.
                if (!isInside(getExternalFilesDir("body"), dirPackage)) return;
                if (!dirPackage.exists() || !dirPackage.isDirectory()) dirPackage.mkdirs();
                // After mkdirs the directory normally exists, so this mostly means it has no
                // entries yet, i.e. the model was never downloaded.
                if (!dirPackage.exists() || dirPackage.isFile() || dirPackage.list().length == 0) {
                    File file = new File(dirPackage, model.getModelPack());
                    // The pack name is also used in the download URL and as a file name, so it
                    // must stay inside the model directory.
                    if (!isInside(dirPackage, file)) return;

                    //下载模型文件
                    if (!bodyAdapter.isDownloading(model.getId())) {
                        HttpClient.getInstance().request("download2?name=" + model.getModelPack(), new BinaryCallBack() {

                            @Override
                            public void onError(Throwable error) {
                                super.onError(error);
                                runOnUiThread(() -> {
                                    bodyAdapter.removeDownloading(model.getId());
                                });
                            }

                            @Override
                            public void onData(byte[] data) {
                                // Writes the received bytes to the pack file, unzips it into the
                                // model directory, deletes the pack and clears the downloading
                                // mark on the UI thread; an IOException only clears the mark.
                                ByteArrayInputStream inputStream = new ByteArrayInputStream(data);
                                try {
                                    FileOutputStream fos = new FileOutputStream(file);
                                    byte[] buffer = new byte[1024];
                                    int len;
                                    while ((len = inputStream.read(buffer)) != -1) fos.write(buffer, 0, len);
                                    fos.flush();
                                    fos.close();
                                    inputStream.close();

                                    // The unzip result is only logged; whether a later click can
                                    // load depends on the directory's contents.
                                    LogUtil.logDebug(TAG, String.valueOf(ZipUtil.unzip(file.getPath(), dirPackage.getPath())));
                                    file.delete();
                                    runOnUiThread(() -> {
                                        bodyAdapter.removeDownloading(model.getId());
                                    });
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    runOnUiThread(() -> bodyAdapter.removeDownloading(model.getId()));
                                }
                            }

                            @Override
                            public void onStart() {
                                super.onStart();
                                runOnUiThread(() -> {
                                    bodyAdapter.addDownloading(model.getId());
                                });
                            }
                        });
                    }
                    // A click that started or found a download never loads a model; the user
                    // clicks again once it finishes.
                    return;
                }

                // Set before setBody so setBodyCallback records this id.
                preCheckedID = model.getId();
                for (String name : dirPackage.list()) {
                    if (name.endsWith(".obj") || name.endsWith(".OBJ")) {
                        UnityPlayer.UnitySendMessage("ActorLogic", "setBody", new File(dirPackage, name).getPath());
                        return;
                    }
                }
                //没有obj,模型错误需要删除文件
                AppHelper.deleteRecursively(dirPackage);
                // Clearing the id and deleting the directory make the next click on this model
                // download it again.
                preCheckedID = null;
            }
        });
        list_type.setAdapter(typeAdapter);
        list_body.setAdapter(bodyAdapter);

        // Initial load: on code 100 the first type's models are requested before the type list is
        // shown; checkTypeId stays "", so clicking that type later fetches its models again.
        HttpClient.getInstance().post("model/findTypes", new Hashtable<>(), new JsonResponseCallBack(){
            @Override
            public void onSuccess(JsonResponse response) {
                if(response.getCode()==100){
                    List<BodyModelType> types = JSON.parseArray(response.getBody(), BodyModelType.class);
                    Hashtable<String, Object> params = new Hashtable<>();
                    // Models of the first type are loaded initially; there are none to load
                    // without types.
                    if (types.isEmpty()) return;
                    params.put("typeId",types.get(0).getId());
                    HttpClient.getInstance().post("model/findModelList", params, new JsonResponseCallBack(){
                        @Override
                        public void onSuccess(JsonResponse response) {
                            if(response.getCode()==100){
                                List<BodyModle> models = JSON.parseArray(response.getBody(), BodyModle.class);
                                bodyAdapter.setModels(models);
                            }
                        }
                    });
                    typeAdapter.setTypes(types);
                }
            }
        });

        // Runs on the UI thread, so asset copying finishes before loadDoll sends the first
        // messages.
        prepareModels();
    }

    @Override
    protected void onPause() {
        // The background thread lives only while the activity is in the foreground, stopped here
        // and restarted in onResume.
        stopBackgroundThread();
        super.onPause();
    }

    @Override
    protected void onResume() {
        startBackgroundThread();
        super.onResume();

    }

    //回调
    @SuppressWarnings("unused")//called by unity
    public void initCallback(int code) {
        // Unity reports its load result; 0 hides the mask and enables clicks, saving and
        // switching, while any other code only shows a toast and leaves the flag false.
        LogUtil.logDebug(TAG, "initCallback(" + code + ")");
        if (code == 0) {
            isUnityLoadComplete = true;
            runOnUiThread(() -> mask.setVisibility(View.GONE));
        } else {
            AppHelper.showToast("模型出错了,新重新扫描试试");
        }
    }

    @SuppressWarnings("unused")//called by unity
    public void log(String message) {//called by unity
        // Forwards Unity-side messages to the debug log under the tag "unity".
        LogUtil.logDebug("unity", message);
    }

    @SuppressWarnings("unused")//called by unity
    public void setBodyCallback(int code) {
        // The code is only logged; any answer records the pending id. The id is copied to a local
        // because the field is cleared before the UI lambda runs.
        LogUtil.logDebug(TAG, "setBodyCallback(" + code + ")");
        String checkedId = preCheckedID;
        // A second answer after the id was cleared has nothing left to record.
        if (checkedId == null) return;
        // BODY changes here for clicked bodies, so a save before Unity answers still uses the
        // previous body.
        BODY = preCheckedID;
        switch (BODY) {
            case "d1":
                NAME = "狗";
                break;
            case "d2":
                NAME = "虎";
                break;
            case "d3":
                NAME = "龙";
                break;
            case "d4":
                NAME = "蛇";
                break;
            case "0":
                NAME = "巨蟹座";
                break;
            default:
                // Ids other than the five fixed ones take their name from the loaded model list.
                NAME = bodyAdapter.getNameById(preCheckedID);
                break;
        }
        // Clearing lets a click on the same model send setBody again.
        preCheckedID = null;

        runOnUiThread(() -> {
            bodyAdapter.setSelectedId(checkedId);
        });
    }

    //回调
    @SuppressWarnings("unused")//called by unity
    public void saveCallback(String path, String transform, String checksize) {//called by unity
        // Unity answers callSave with the screenshot path, the current transform and the flag sent
        // after ";". "0", from buy or agree, opens the size chooser with shot, transform, body,
        // head and name; "1", from addDoll, saves a new head; other values do nothing.
        LogUtil.logDebug(TAG, "saveCallback(" + path + "," + transform + "," + checksize + ")");
        switch (checksize) {
            case "0": {
                Intent intent = new Intent(this, Choose3DSizeActivity.class);
                intent.putExtra("shot", path);
                intent.putExtra("transform", transform);
                intent.putExtra("body", BODY);
                intent.putExtra("head", HEAD);
                intent.putExtra("name", NAME);
                startActivity(intent, false);
                break;
            }
            case "1": {
                // The add button stays disabled until the finally block re-enables it, whether the
                // save succeeds or fails.
                runOnUiThread(()->findViewById(R.id.iv_add_doll).setEnabled(false));
                // The new head directory is one above the largest numeric name and at least 1:
                // heads "0", "1", "3" and "x" give 4, with "x" only logging a
                // NumberFormatException; heads "0" alone give 1.
                int maxId = 1;
                for (String head : getExternalFilesDir("head").list()) {
                    try {
                        int id = Integer.parseInt(head);
                        if (id >= maxId) maxId = id + 1;
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
                File headFile = new File(getExternalFilesDir("head"), String.valueOf(maxId));
                headFile.mkdirs();
                File jpgFile = new File(path);
                try {
                    //复制截图
                    FileInputStream fis = new FileInputStream(jpgFile);
                    FileOutputStream fos = new FileOutputStream(new File(headFile, "shot.jpg"));
                    byte[] temp = new byte[1024];
                    int len;
                    while ((len = fis.read(temp)) != -1) fos.write(temp, 0, len);
                    fos.flush();
                    fos.close();
                    fis.close();

                    //保存配置
                    Properties properties = new Properties();
                    // The config records which transform and body this head was saved with, as
                    // Java properties.
                    properties.setProperty("transform", transform);
                    properties.setProperty("body", BODY);
                    File config = new File(headFile, "config");
                    FileOutputStream fos2 = new FileOutputStream(config);
                    properties.store(fos2, null);
                    fos2.close();

                    //复制模型文件
                    File oldfile = new File(getExternalFilesDir("head"), HEAD);
                    // Model files are copied from the current head, excluding its own screenshot
                    // and config, which were written fresh above; a missing head fails the save.
                    if (!oldfile.isDirectory()) throw new FileNotFoundException(oldfile.getPath());
                    for (String tempFileName : oldfile.list()) {
                        if ("shot.jpg".equals(tempFileName) || "config".equals(tempFileName)) continue;
                        fis = new FileInputStream(new File(oldfile, tempFileName));
                        fos = new FileOutputStream(new File(headFile, tempFileName));
                        temp = new byte[1024];
                        while ((len = fis.read(temp)) != -1) fos.write(temp, 0, len);
                        fos.flush();
                        fos.close();
                        fis.close();
                    }

                    runOnUiThread(() -> {
                        AppHelper.showToast("保存成功");
                    });
                } catch (IOException e) {
                    e.printStackTrace();
                    // Any IOException removes the partly filled new head directory so no
                    // incomplete head remains.
                    AppHelper.deleteRecursively(headFile);
                    runOnUiThread(() -> {
                        AppHelper.showToast("保存失败");
                    });
                }finally {
                    runOnUiThread(() -> {
                        findViewById(R.id.iv_add_doll).setEnabled(true);
                    });
                }
                break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with other codes, a cancel or no data keep the current doll unchanged.
        super.onActivityResult(requestCode, resultCode, data);
        // 4 is the request code used by switchDoll; the returned intent replaces the current one
        // so loadDoll reads the chosen head and body.
        if (requestCode == 4 && resultCode == Activity.RESULT_OK && data != null) {
            setIntent(data);
            loadDoll();
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Returns false for every message, so the background handler has no handling of its own.
        return false;
    }

    /**
     * Asks Unity to save a screenshot into the shot directory with flag "1", which saveCallback
     * turns into a new head; only after Unity has loaded.
     */
    public void addDoll(View view) {
        if (isUnityLoadComplete)
            UnityPlayer.UnitySendMessage("ActorLogic", "callSave", Objects.requireNonNull(getExternalFilesDir("shot")).getPath() + ";1");
    }

    /**
     * The first purchase shows the statement panel; once the "statement" preference is true it
     * sends callSave with flag "0", which leads to the size chooser.
     */
    public void buy(View view) {
        if (!isUnityLoadComplete) return;
        if (!PreferenceUtil.getBoolean(this, "statement", false)) {
            ll_statement.setVisibility(View.VISIBLE);
            return;
        }
        UnityPlayer.UnitySendMessage("ActorLogic", "callSave", Objects.requireNonNull(getExternalFilesDir("shot")).getPath() + ";0");
    }

    /**
     * Stores acceptance so later buys skip the panel, then sends the same save request as buy.
     */
    public void agree(View view) {
        PreferenceUtil.putBoolean(this, "statement", true);
        ll_statement.setVisibility(View.GONE);
        UnityPlayer.UnitySendMessage("ActorLogic", "callSave", Objects.requireNonNull(getExternalFilesDir("shot")).getPath() + ";0");
    }

    public void disagree(View view) {
        // Storing false makes the next buy show the statement panel again.
        PreferenceUtil.putBoolean(this, "statement", false);
        ll_statement.setVisibility(View.GONE);
    }

    /**
     * Opens DollActivity with request code 4; onActivityResult reloads the doll from the returned
     * intent.
     */
    public void switchDoll(View view) {
        if (!isUnityLoadComplete) return;
        Intent intent = new Intent(this, DollActivity.class);
        startActivityForResult(intent, 4);
    }
}

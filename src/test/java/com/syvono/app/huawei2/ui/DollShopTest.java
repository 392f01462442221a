/*
 * Tests the doll shop: the home banner, preset dolls copied to disk and previewed, saving custom
 * dolls into numbered folders, the size and confirm screens, rebate codes, the pay-way choice, and
 * the WeChat pay callback. Calls the preview makes to the 3D scene are recorded in
 * UnityPlayer.messages as object, method and argument triples. The test reads them with last() and
 * answers for the scene by calling the preview's initCallback, setBodyCallback and saveCallback
 * itself, using shot images written by renderShot. The order of those answers matters: the preview
 * ignores model taps before initCallback, and buy or save are answered only after setBodyCallback.
 * Order and login state pass between screens through intents, the server, and the static
 * AppHelper.orderPlaced flag.
 */
package com.syvono.app.huawei2.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.syvono.app.huawei2.AppHelper;
import com.syvono.app.huawei2.MainActivity;
import com.syvono.app.huawei2.R;
import com.syvono.app.huawei2.ShopTest;
import com.syvono.app.huawei2.utils.PreferenceUtil;
import com.syvono.app.huawei2.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipInputStream;

@RunWith(RobolectricTestRunner.class)
public class DollShopTest extends ShopTest {

    @Before
    public void clearScene() {
        // The message list is static, so without clearing it last() could return a call left over
        // from an earlier test.
        UnityPlayer.messages.clear();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Returns the argument of the latest ActorLogic call to the given method, or null if there is
     * none. It scans a copy, so calls recorded during the scan cannot disturb the loop.
     */
    private static String last(String method) {
        String text = null;
        for (String[] message : new ArrayList<>(UnityPlayer.messages)) {
            if (message[0].equals("ActorLogic") && message[1].equals(method)) {
                text = message[2];
            }
        }
        return text;
    }

    /** Unity's part of a save: it renders the doll into the shot folder it was given. */
    private static String renderShot(String callSave) throws Exception {
        // The callSave argument is a folder, then ';', then a flag; for example ".../shots;0"
        // yields ".../shots". A string with no ';' makes substring throw. The nanoTime suffix
        // keeps repeated shots from overwriting one another.
        File shot = new File(callSave.substring(0, callSave.lastIndexOf(';')), "shot" + System.nanoTime() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(shot)) {
            // A blank 40x40 bitmap compressed as JPEG at quality 80 gives a real image file for
            // the app to copy.
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
        return shot.getPath();
    }

    /** Taps a preset doll on the home tab and returns the preview it opens. */
    private static Intent tapPreset(int tile) {
        // The preview may start only after the preset's files are copied, so the test keeps
        // polling. Each poll removes the intent it returns, which is why the first one found is
        // kept in a list.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(tile).performClick();
        List<Intent> started = new ArrayList<>();
        await(() -> {
            Intent next = shadowOf(main).getNextStartedActivity();
            if (next != null) {
                started.add(next);
            }
            return !started.isEmpty();
        });
        return started.get(0);
    }

    private static PreViewActivity preview(Intent intent) {
        PreViewActivity preview = Robolectric.buildActivity(PreViewActivity.class, intent).setup().get();
        // initCallback(0) reports the scene as loaded, and idling runs the work it posts,
        // including the first setBody call.
        preview.initCallback(0);
        shadowOf(preview.getMainLooper()).idle();
        return preview;
    }

    @Test
    public void bannerTurnsAndOpensItsText() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View banner = main.findViewById(R.id.banner);
        // After five seconds the banner shows the page whose index extra is 1.
        shadowOf(main.getMainLooper()).idleFor(Duration.ofSeconds(5));
        banner.performClick();
        Intent jump = shadowOf(main).getNextStartedActivity();
        assertEquals(1, jump.getIntExtra("index", -1));
        BannerJumpActivity page = Robolectric.buildActivity(BannerJumpActivity.class, jump).setup().get();
        assertEquals("3D打印人像属于你的星座baby", text(page, R.id.tv_title));
        // The view with id iv_img holds the third banner text.
        assertEquals(page.getString(R.string.banner_txt3), text(page, R.id.iv_img));
    }

    @Test
    public void presetDollGoesThroughPreviewSizeAndConfirmToAnOrder() throws Exception {
        String userId = AccountTest.login("13800000031");
        // Leaving while the files copy opens no preview, and the doll opens on the next tap.
        org.robolectric.android.controller.ActivityController<MainActivity> left = Robolectric.buildActivity(MainActivity.class).setup();
        left.get().findViewById(R.id.d2).performClick();
        left.pause().stop().destroy();
        java.lang.reflect.Field loading = com.syvono.app.huawei2.ui.fragment.HomeFragment.class.getDeclaredField("loadingIds");
        loading.setAccessible(true);
        List<?> loadingIds = (List<?>) loading.get(null);
        await(loadingIds::isEmpty);
        // With the files already on disk, the second tap opens the preview with head "d2".
        Intent open = tapPreset(R.id.d2);
        Context app = RuntimeEnvironment.getApplication();
        assertTrue(new File(app.getExternalFilesDir("head"), "d2/head.obj").isFile());
        assertTrue(new File(app.getExternalFilesDir("body"), "d2/body.obj").isFile());
        assertEquals("d2", open.getStringExtra("head"));

        PreViewActivity preview = preview(open);
        assertTrue(last("setBody").endsWith("body/d2/body.obj"));
        // The setHead argument is path;transform;flag, and a preset starts at the transform
        // 0,0,0,0,180,0.
        assertTrue(last("setHead").endsWith("head/d2/head.obj;0,0,0,0,180,0;false"));
        // Answering setBody finishes loading, after which buy and save are acted on.
        preview.setBodyCallback(0);

        // Buying asks for the statement first; agreeing asks the scene for a shot.
        PreferenceUtil.putBoolean(preview, "statement", false);
        preview.buy(null);
        assertEquals(View.VISIBLE, preview.findViewById(R.id.ll_statement).getVisibility());
        assertEquals(null, last("callSave"));
        preview.agree(null);
        // The trailing ";0" marks a save made for buying; the later ";1" marks one made for the
        // doll list.
        assertTrue(last("callSave").endsWith(";0"));
        preview.saveCallback(renderShot(last("callSave")), "1,2,3,0,180,0;false", "0");
        Intent size = shadowOf(preview).getNextStartedActivity();
        assertEquals(Choose3DSizeActivity.class.getName(), size.getComponent().getClassName());
        assertEquals("虎", size.getStringExtra("name"));

        // Turning the screen keeps the shot the size screen shows.
        Choose3DSizeActivity choose = Robolectric.buildActivity(Choose3DSizeActivity.class, size).setup().recreate().get();
        assertTrue(new File(size.getStringExtra("shot")).isFile());
        // The default size costs 99.00; add raises the count to 2, so 2 × 99.00 = 198.00.
        await(() -> text(choose, R.id.total_price).equals("¥ 99.00"));
        choose.add(null);
        assertEquals("¥ 198.00", text(choose, R.id.total_price));
        // The cast selects the View overload of confirm.
        choose.confirm((View) null);
        Intent confirm = shadowOf(choose).getNextStartedActivity();
        assertEquals(ConfirmOrderActivity.class.getName(), confirm.getComponent().getClassName());
        assertEquals(2, confirm.getIntExtra("num", 0));

        // An address is needed to pay; the first one added is the default.
        ConfirmOrderActivity order = Robolectric.buildActivity(ConfirmOrderActivity.class, confirm).setup().get();
        // Without any address the no-location panel shows, and paying only toasts a request to
        // choose one.
        await(() -> order.findViewById(R.id.rl_no_location).getVisibility() == View.VISIBLE);
        order.findViewById(R.id.ib_pay).performClick();
        assertEquals("请选择收货地址", toast());
        Intent add = new Intent().putExtra("fix", "");
        CreateAddressActivity form = Robolectric.buildActivity(CreateAddressActivity.class, add).setup().get();
        ((TextView) form.findViewById(R.id.et_name)).setText("王五");
        ((TextView) form.findViewById(R.id.et_phone)).setText("13800000031");
        ((TextView) form.findViewById(R.id.et_address)).setText("长安街1号");
        form.findViewById(R.id.tv_province).performClick();
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(form.getMainLooper()).idle();
        // This is the user's first address, so it becomes the default the next confirm screen
        // loads.
        form.findViewById(R.id.tv_finish).performClick();
        await(form::isFinishing);

        // A fresh confirm screen from the same intent picks up the new address and a delivery cost
        // of 8.0, so the total is 2 × 99 + 8 = 206.0.
        ConfirmOrderActivity pay = Robolectric.buildActivity(ConfirmOrderActivity.class, confirm).setup().get();
        await(() -> text(pay, R.id.tv_delever_cost).equals("8.0"));
        assertEquals("¥ 206.0", text(pay, R.id.tv_total));
        // WeChat is not installed here: paying with it says so and the spinner closes.
        choosePayWay(pay, 1);
        pay.findViewById(R.id.ib_pay).performClick();
        assertEquals("您未安装最新版本微信，不支持微信支付，请安装或升级微信版本", toast());
        assertFalse(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
        // Index 0 is the other way, which completes the order, finishes the screen and opens
        // MyOrderActivity with the orderId.
        choosePayWay(pay, 0);
        pay.findViewById(R.id.ib_pay).performClick();
        await(pay::isFinishing);
        Intent myOrder = shadowOf(pay).getNextStartedActivity();
        assertEquals(MyOrderActivity.class.getName(), myOrder.getComponent().getClassName());
        assertTrue(AppHelper.orderPlaced);
        // The server's copy of the order records the user, modelId "-2" for this preset, the
        // amount including delivery, and the receiver.
        JSONObject placed = server.order(Integer.parseInt(myOrder.getStringExtra("orderId")));
        assertEquals(userId, placed.getString("userId"));
        assertEquals("-2", placed.getString("modelId"));
        assertEquals("206.0", placed.getString("amount"));
        assertEquals("王五", placed.getString("receiver"));
        // The uploaded modelResource is a zip whose first entry is head.obj.
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(
                server.orderFile(Integer.parseInt(myOrder.getStringExtra("orderId")), "modelResource")))) {
            assertEquals("head.obj", zip.getNextEntry().getName());
        }
        // orderPlaced is static, so it is reset here to keep the flag out of later tests.
        AppHelper.orderPlaced = false;
    }

    @Test
    public void savedDollsListNewestFirstDeleteAndReopen() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        PreViewActivity preview = preview(tapPreset(R.id.d1));
        preview.setBodyCallback(0);
        // addDoll asks the scene to save with flag 1, meaning the shot is kept as a doll.
        preview.addDoll(null);
        assertTrue(last("callSave").endsWith(";1"));
        // The first save creates folder 1 holding shot.jpg and head.obj, and the next creates
        // folder 2 holding a config file.
        preview.saveCallback(renderShot(last("callSave")), "5,0,0,0,180,0;false", "1");
        File first = new File(app.getExternalFilesDir("head"), "1");
        assertTrue(new File(first, "shot.jpg").isFile());
        assertTrue(new File(first, "head.obj").isFile());
        assertEquals("保存成功", toast());
        preview.saveCallback(renderShot(last("callSave")), "6,0,0,0,180,0;false", "1");
        File second = new File(app.getExternalFilesDir("head"), "2");
        assertTrue(new File(second, "config").isFile());
        // Fixed modification times make folder 2 newer than folder 1; folder 8, written
        // afterwards, is newest of all.
        first.setLastModified(1000000000000L);
        second.setLastModified(1100000000000L);
        // The next number is one above the largest numeric folder.
        assertTrue(new File(app.getExternalFilesDir("head"), "7").mkdirs());
        preview.saveCallback(renderShot(last("callSave")), "7,0,0,0,180,0;false", "1");
        assertTrue(new File(app.getExternalFilesDir("head"), "8/config").isFile());

        DollActivity dolls = Robolectric.buildActivity(DollActivity.class).setup().get();
        RecyclerView list = dolls.findViewById(R.id.list);
        assertEquals(3, list.getAdapter().getItemCount());
        View[] rows = rows(list);
        // Delete buttons stay hidden until manage mode is switched on.
        assertEquals(View.GONE, rows[0].findViewById(R.id.del).getVisibility());
        dolls.manage(null);
        rows = rows(list);
        assertEquals(View.VISIBLE, rows[0].findViewById(R.id.del).getVisibility());
        // Two deletes before the rows are bound again each remove their own doll.
        rows[0].findViewById(R.id.del).performClick();
        rows[2].findViewById(R.id.del).performClick();
        assertFalse(new File(app.getExternalFilesDir("head"), "8").exists());
        assertFalse(new File(app.getExternalFilesDir("head"), "1").exists());
        rows = rows(list);
        assertEquals(1, list.getAdapter().getItemCount());

        // Newest first: "2" before "1"; picking returns it to the preview, which switches to it.
        rows[0].performClick();
        assertTrue(dolls.isFinishing());
        Intent picked = shadowOf(dolls).getResultIntent();
        assertEquals("2", picked.getStringExtra("head"));
        assertEquals("d1", picked.getStringExtra("body"));
        assertEquals("6,0,0,0,180,0;false", picked.getStringExtra("transform"));

        // switchDoll opens DollActivity for a result; feeding the picked intent back makes the
        // preview set head 2 with its saved transform.
        preview.switchDoll(null);
        Intent switching = shadowOf(preview).getNextStartedActivity();
        assertEquals(DollActivity.class.getName(), switching.getComponent().getClassName());
        shadowOf(preview).receiveResult(switching, Activity.RESULT_OK, picked);
        assertTrue(last("setHead").endsWith("head/2/head.obj;6,0,0,0,180,0;false"));
    }

    @Test
    public void previewLoadsTypesAndDownloadsAModel() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Opened without an intent, the preview starts on body "0".
        PreViewActivity preview = Robolectric.buildActivity(PreViewActivity.class).setup().get();
        assertTrue(last("setBody").endsWith("body/0/body.obj"));
        // The page's own mask (the model rows have views with the same id).
        View mask = ((ViewGroup) ((ViewGroup) preview.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
        assertEquals(R.id.mask, mask.getId());
        assertEquals(View.VISIBLE, mask.getVisibility());
        RecyclerView types = preview.findViewById(R.id.list_type);
        RecyclerView models = preview.findViewById(R.id.list_body);
        // The server answers with two types and two models, and their icons load from image URLs.
        await(() -> types.getAdapter().getItemCount() == 2 && models.getAdapter().getItemCount() == 2);
        // The icons are the server's images, loaded by URL.
        await(() -> ((android.widget.ImageView) rows(types)[0].findViewById(R.id.iv)).getDrawable() != null
                && ((android.widget.ImageView) rows(models)[0].findViewById(R.id.iv)).getDrawable() != null);

        // Type 1 holds one model; selecting type 0 again restores two.
        rows(types)[1].performClick();
        await(() -> models.getAdapter().getItemCount() == 1);
        rows(types)[0].performClick();
        await(() -> models.getAdapter().getItemCount() == 2);

        // Nothing answers before the scene is loaded.
        rows(models)[0].performClick();
        assertFalse(new File(app.getExternalFilesDir("body"), "11").exists());
        preview.initCallback(0);
        shadowOf(preview.getMainLooper()).idle();
        // initCallback hides the page's mask.
        assertEquals(View.GONE, mask.getVisibility());
        preview.setBodyCallback(0);
        // A second answer, for a body chosen before the first came, changes nothing.
        preview.setBodyCallback(0);
        // The default head is not on disk: saving fails and leaves no folder.
        preview.addDoll(null);
        // The default body has no head files on disk, so the save fails without creating folder 1.
        preview.saveCallback(renderShot(last("callSave")), "0,0,0,0,180,0;false", "1");
        shadowOf(preview.getMainLooper()).idle();
        assertEquals("保存失败", toast());
        assertFalse(new File(app.getExternalFilesDir("head"), "1").exists());

        rows(models)[0].performClick();
        // The download ends when the row's progress bar hides, after unpacking.
        await(() -> rows(models)[0].findViewById(R.id.pb).getVisibility() == View.GONE
                && new File(app.getExternalFilesDir("body"), "11/body11.obj").isFile()
                && rows(models)[0].findViewById(R.id.down).getVisibility() == View.GONE);
        // The downloaded archive is removed once unpacked.
        assertFalse(new File(app.getExternalFilesDir("body"), "11/rabbit.zip").exists());
        // A tap on an already downloaded model sends setBody with its unpacked file, and after the
        // answer the row's ib view shows.
        rows(models)[0].performClick();
        assertTrue(last("setBody").endsWith("body/11/body11.obj"));
        preview.setBodyCallback(0);
        shadowOf(preview.getMainLooper()).idle();
        assertEquals(View.VISIBLE, rows(models)[0].findViewById(R.id.ib).getVisibility());

        // Disagreeing hides the statement and it shows again on the next buy.
        PreferenceUtil.putBoolean(preview, "statement", false);
        preview.buy(null);
        preview.disagree(null);
        assertEquals(View.GONE, preview.findViewById(R.id.ll_statement).getVisibility());
        preview.buy(null);
        assertEquals(View.VISIBLE, preview.findViewById(R.id.ll_statement).getVisibility());
    }

    @Test
    public void sizeCountStaysWithinBoundsAndAsksForLogin() throws Exception {
        // An empty userId makes confirm ask for a login first.
        PreferenceUtil.putString(RuntimeEnvironment.getApplication(), "userId", "");
        // The shot path names a file that is never written; the screen still loads its prices.
        Intent intent = new Intent().putExtra("shot", new File(RuntimeEnvironment.getApplication().getCacheDir(), "s.jpg").getPath());
        Choose3DSizeActivity choose = Robolectric.buildActivity(Choose3DSizeActivity.class, intent).setup().get();
        await(() -> text(choose, R.id.total_price).equals("¥ 99.00"));
        // minus at a count of 1 leaves it at 1, and the count field is not focusable, so only the
        // buttons change it.
        choose.minus(null);
        assertEquals("1", text(choose, R.id.count));
        assertFalse(choose.findViewById(R.id.count).isFocusable());
        RecyclerView list = choose.findViewById(R.id.list);
        // Row 1 is the 149.50 size, whose getSize is 15. After 120 adds the count stops at 99, and
        // 99 × 149.50 = 14800.50.
        rows(list)[1].performClick();
        for (int i = 0; i < 120; i++) {
            choose.add(null);
        }
        assertEquals("99", text(choose, R.id.count));
        assertEquals("¥ 14800.50", text(choose, R.id.total_price));

        choose.confirm((View) null);
        Intent login = shadowOf(choose).getNextStartedActivity();
        assertEquals(CreateAccountActivity.class.getName(), login.getComponent().getClassName());
        PreferenceUtil.putString(choose, "userId", "9");
        // Once the login result arrives with a userId stored, the size screen continues to
        // confirm, carrying count 99 and size 15.
        shadowOf(choose).receiveResult(login, Activity.RESULT_OK, null);
        Intent confirm = shadowOf(choose).getNextStartedActivity();
        assertEquals(ConfirmOrderActivity.class.getName(), confirm.getComponent().getClassName());
        assertEquals(99, confirm.getIntExtra("num", 0));
        assertEquals(15, ((com.syvono.app.huawei2.bean.Size) confirm.getSerializableExtra("size")).getSize());
    }

    /**
     * Opens the pay-way popup and clicks the child at the given index of its content view.
     */
    private static void choosePayWay(ConfirmOrderActivity order, int index) {
        order.findViewById(R.id.tv_pay_way).performClick();
        ViewGroup ways = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ways.getChildAt(index).performClick();
    }

    /** The confirm screen's intent for two 中号 of preset doll d1, as the size screen sends it. */
    private static Intent confirmIntent() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        File shot = new File(app.getCacheDir(), "shot.jpg");
        // createNewFile returns false if the file already exists, which is fine because only its
        // presence matters.
        shot.createNewFile();
        com.syvono.app.huawei2.bean.Size size = new com.syvono.app.huawei2.bean.Size();
        size.setId("2");
        size.setName("中号");
        size.setSize(15);
        size.setPrice(149.5);
        return new Intent().putExtra("shot", shot.getPath()).putExtra("head", "d1").putExtra("body", "d1")
                .putExtra("size", size).putExtra("num", 2).putExtra("name", "狗");
    }

    @Test
    public void confirmAppliesRebateAndPayWay() throws Exception {
        ConfirmOrderActivity order = Robolectric.buildActivity(ConfirmOrderActivity.class, confirmIntent()).setup().get();
        // With no discount the total is 2 × 149.5 = 299.0.
        assertEquals("¥ 299.0", text(order, R.id.tv_total));
        // An empty code only prompts for one, without any request.
        order.checkRebate(null);
        assertEquals("新输入优惠码", toast());
        ((TextView) order.findViewById(R.id.et_code)).setText("WRONG");
        order.checkRebate(null);
        await(() -> "优惠码错误".equals(toast()));
        ((TextView) order.findViewById(R.id.et_code)).setText("NEWYEAR");
        order.checkRebate(null);
        await(() -> "优惠码可用".equals(toast()));
        // NEWYEAR takes 299.0 to 239.2, which is 299.0 × 0.8.
        assertEquals("¥ 239.2", text(order, R.id.tv_total));
        // A wrong code after it drops the discount too.
        ((TextView) order.findViewById(R.id.et_code)).setText("WRONG");
        order.checkRebate(null);
        await(() -> "优惠码错误".equals(toast()));
        assertEquals("¥ 299.0", text(order, R.id.tv_total));

        choosePayWay(order, 1);
        assertEquals(order.getString(R.string.wechat_pay), text(order, R.id.tv_pay_way));
    }

    /** Hands WXPayEntryActivity a pay response the way WeChat sends it, through the SDK's channel. */
    private static void wechatAnswers(Activity waiting, int errCode) {
        // Fills the extras that MMessageActV2 sends, so WXPayEntryActivity receives a PayResp with
        // the given errCode. The test then builds that activity from the intent the waiting screen
        // started, and idles so the result reaches the waiting screen.
        Bundle bundle = new Bundle();
        PayResp response = new PayResp();
        response.errCode = errCode;
        response.toBundle(bundle);
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = waiting.getPackageName();
        args.targetClassName = WXPayEntryActivity.class.getName();
        args.content = "weixin://sendresp";
        args.bundle = bundle;
        MMessageActV2.send(waiting, args);
        Robolectric.buildActivity(WXPayEntryActivity.class, shadowOf(waiting).getNextStartedActivity()).setup();
        shadowOf(waiting.getMainLooper()).idle();
    }

    @Test
    public void wechatPayResultReachesTheWaitingScreen() throws Exception {
        ConfirmOrderActivity confirm = Robolectric.buildActivity(ConfirmOrderActivity.class, confirmIntent()).setup().get();
        // errCode 0 is success: the confirm screen opens PayResultActivity and finishes.
        wechatAnswers(confirm, 0);
        assertEquals(PayResultActivity.class.getName(), shadowOf(confirm).getNextStartedActivity().getComponent().getClassName());
        assertTrue(confirm.isFinishing());

        MyOrderActivity order = Robolectric.buildActivity(MyOrderActivity.class, new Intent().putExtra("orderId", "1")).setup().get();
        // -2 is the WeChat SDK's user-cancel code; the order screen toasts the cancellation and
        // finishes.
        wechatAnswers(order, -2);
        assertEquals("支付取消", toast());
        assertTrue(order.isFinishing());
    }
}

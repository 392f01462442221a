/*
 * Exercises the order screens against the test server inherited from ShopTest: orders are placed
 * through the same multipart upload the confirm screen uses, then the order list, order detail,
 * logistics and pay-result screens are driven with Robolectric. Server answers come back off the
 * main thread, so each check waits through await before asserting. The list test relies on the
 * newest order coming first and on pages of ten, as its 10-then-12 counts show; each test logs in
 * with its own phone number.
 */
package com.syvono.app.huawei2.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.syvono.app.huawei2.MainActivity;
import com.syvono.app.huawei2.R;
import com.syvono.app.huawei2.ShopTest;
import com.syvono.app.huawei2.http.HttpClient;
import com.syvono.app.huawei2.http.callback.UploadProgressCallBack;
import com.syvono.app.huawei2.http.response.JsonResponse;
import com.syvono.app.huawei2.utils.PreferenceUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class OrderTest extends ShopTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Places an order the way the confirm screen uploads it; returns its id. */
    private int placeOrder(String userId, String name) throws Exception {
        // The temporary folder rule deletes this file after the test.
        File zip = folder.newFile();
        // The same small fixed file is sent as both the model resource and the head image.
        Files.write(zip.toPath(), new byte[]{80, 75, 5, 6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
        // The amount follows the confirm screen's sum: 99.0 × 2 + 8.0 freight = 206.0.
        Map<String, Object> params = new Hashtable<>();
        params.put("userId", userId);
        params.put("name", name);
        params.put("price", 99.0);
        params.put("num", 2);
        params.put("size", 10);
        params.put("amount", 206.0);
        params.put("freight", 8.0);
        params.put("receiver", "张三");
        params.put("phone", "13800000021");
        params.put("address", "东城区科技路1号");
        Map<String, File> files = new Hashtable<>();
        files.put("modelResource", zip);
        files.put("headImg", zip);
        AtomicReference<JsonResponse> answer = new AtomicReference<>();
        // Only onSuccess is overridden; the answer arrives on another thread, so it is handed over
        // through the AtomicReference.
        HttpClient.getInstance().upload("pay/aliUnifiedOrder", params, files, new UploadProgressCallBack() {
            @Override
            public void onSuccess(JsonResponse response) {
                answer.set(response);
            }
        });
        await(() -> answer.get() != null);
        // The order id is read from the answer's JSON body and returned for later lookups.
        return JSON.parseObject(answer.get().getBody()).getIntValue("orderId");
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** A finger drags down the view by the given distance and lets go. */
    private static void drag(View view, int from, int to) {
        // The gesture takes 1.1 s of event time: a down at from, 20 moves 50 ms apart in even
        // steps (from 400 to 10 the first move lands at 400 − 390/20 = 381) and an up at to.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, from, 0));
        for (int i = 1; i <= 20; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(now, now + i * 50, MotionEvent.ACTION_MOVE, 100, from + (to - from) * i / 20, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 1100, MotionEvent.ACTION_UP, 100, to, 0));
        // Three seconds of looper time are run so settling and any posted work finish before the
        // caller checks.
        shadowOf(view.getContext().getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    @Test
    public void orderListPagesRefreshesAndOpensAnOrder() throws Exception {
        String userId = AccountTest.login("13800000021");
        // Twelve orders make one full page of ten and a short second page of two.
        for (int i = 1; i <= 12; i++) {
            placeOrder(userId, "玩偶" + i);
        }
        OrderListActivity activity = Robolectric.buildActivity(OrderListActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        await(() -> list.getAdapter().getItemCount() == 10);
        View first = rows(list)[0];
        // The last order placed heads the list, so rows are newest first.
        assertEquals("玩偶12", text(first, R.id.name));
        assertEquals("¥ 99.0", text(first, R.id.price));
        assertEquals("x 2", text(first, R.id.count));
        // Size 10 is shown with a "cm" suffix, price with a "¥ " prefix and count with an "x "
        // prefix.
        assertEquals("10cm", text(first, R.id.size));

        // A tap while the list is changing finds no row and opens nothing.
        list.getAdapter().notifyDataSetChanged();
        first.performClick();
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        rows(list);

        // Coming to rest away from the bottom loads nothing; at the bottom, the next page once,
        // however often the list comes to rest before it arrives; then nothing after a short page.
        RecyclerView.OnScrollListener rest = scrollListener(list);
        // Coming to rest while at the top; a second of looper time plus 300 ms of real time give
        // any wrong request room to come back before the count is checked.
        rest.onScrollStateChanged(list, RecyclerView.SCROLL_STATE_IDLE);
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Thread.sleep(300);
        shadowOf(activity.getMainLooper()).idle();
        assertEquals(10, list.getAdapter().getItemCount());
        // Position 9 is the last row of the first page, so resting here is at the bottom.
        list.scrollToPosition(9);
        rows(list);
        rest.onScrollStateChanged(list, RecyclerView.SCROLL_STATE_IDLE);
        // Two rest events before the page arrives; a second load would push the count past 12.
        rest.onScrollStateChanged(list, RecyclerView.SCROLL_STATE_IDLE);
        await(() -> list.getAdapter().getItemCount() == 12);
        Thread.sleep(300);
        shadowOf(activity.getMainLooper()).idle();
        // After the short page, a swipe towards the end leaves the count at 12, so no further page
        // is asked for.
        drag(list, 400, 10);
        assertEquals(12, list.getAdapter().getItemCount());

        // A thirteenth order placed now must appear only after a refresh.
        int newest = placeOrder(userId, "玩偶13");
        list.scrollToPosition(0);
        rows(list);
        SwipeRefreshLayout refresh = activity.findViewById(R.id.swipeRefreshLayout);
        // Dragging down from the top of the refresh layout starts the spinner.
        drag(refresh, 10, 1200);
        assertTrue(refresh.isRefreshing());
        // The spinner's animation ends by calling the refresh listener; the host draws no frames.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        // The refresh replaces the list with the first page, so the count is ten again and the new
        // order is on top.
        await(() -> list.getAdapter().getItemCount() == 10 && text(rows(list)[0], R.id.name).equals("玩偶13"));
        assertFalse(refresh.isRefreshing());

        rows(list)[0].performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(MyOrderActivity.class.getName(), open.getComponent().getClassName());
        // The order id travels as a string extra, matching what the detail screen is started with.
        assertEquals(String.valueOf(newest), open.getStringExtra("orderId"));

        // A user with no orders pulls the list down: the empty answer stops the spinner too.
        PreferenceUtil.putString(activity, "userId", "0");
        drag(refresh, 10, 1200);
        assertTrue(refresh.isRefreshing());
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        // Both conditions are waited for together: the spinner stopped and the list emptied.
        await(() -> !refresh.isRefreshing() && list.getAdapter().getItemCount() == 0);
    }

    private static RecyclerView.OnScrollListener scrollListener(RecyclerView list) throws Exception {
        Field listeners = RecyclerView.class.getDeclaredField("mScrollListeners");
        listeners.setAccessible(true);
        // The activity's listener is taken to be the first one added to the list.
        return ((java.util.List<RecyclerView.OnScrollListener>) listeners.get(list)).get(0);
    }

    @Test
    public void orderDetailPaysShipsAndConfirmsReceipt() throws Exception {
        // Own phone number, so this user's orders are separate from the list test's.
        String userId = AccountTest.login("13800000022");
        int id = placeOrder(userId, "虎");
        Intent intent = new Intent().putExtra("orderId", String.valueOf(id));
        MyOrderActivity unpaid = Robolectric.buildActivity(MyOrderActivity.class, intent).setup().get();
        await(() -> text(unpaid.getWindow().getDecorView(), R.id.name).equals("虎"));
        // An unpaid order shows the pay button and hides the arrival buttons.
        assertEquals("待支付", text(unpaid.getWindow().getDecorView(), R.id.state));
        assertEquals(View.VISIBLE, unpaid.findViewById(R.id.btnpay).getVisibility());
        assertEquals(View.GONE, unpaid.findViewById(R.id.btnarr).getVisibility());

        // Paying an unpaid order goes to Alipay; the stand-in answers "6001" (not paid) and the
        // page stays.
        unpaid.findViewById(R.id.btnpay).performClick();
        // The payment choices are shown in a popup; its first child is tapped.
        ViewGroup ways = (ViewGroup) shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ways.getChildAt(0).performClick();
        // Half a second of real time lets the payment answer come back before the page is checked.
        Thread.sleep(500);
        await(() -> true);
        assertFalse(unpaid.isFinishing());

        server.ship(id);
        // The order is shipped on the server, so a new detail screen is built to load its new
        // state.
        MyOrderActivity shipped = Robolectric.buildActivity(MyOrderActivity.class, intent).setup().get();
        await(() -> shipped.findViewById(R.id.btnarr).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, shipped.findViewById(R.id.btnpay).getVisibility());
        shipped.logistics(null);
        Intent logistics = shadowOf(shipped).getNextStartedActivity();
        assertEquals(LogisticsActivity.class.getName(), logistics.getComponent().getClassName());

        LogisticsActivity tracking = Robolectric.buildActivity(LogisticsActivity.class, logistics).setup().get();
        RecyclerView entries = tracking.findViewById(R.id.list);
        await(() -> entries.getAdapter().getItemCount() == 2);
        // The waybill number is "SF" plus 1000000 + id; order id 5 would give "SF1000005".
        assertEquals("SF" + (1000000 + id), text(tracking.getWindow().getDecorView(), R.id.waybill_number));
        assertEquals("已发货", text(tracking.getWindow().getDecorView(), R.id.state));
        View[] rows = rows(entries);
        assertEquals("快件运输中", text(rows[0], R.id.info));
        // The first tracking entry is drawn in blue and the next in the common text colour.
        assertEquals(tracking.getColor(R.color.blue), ((TextView) rows[0].findViewById(R.id.info)).getCurrentTextColor());
        assertEquals(tracking.getColor(R.color.common_text), ((TextView) rows[1].findViewById(R.id.info)).getCurrentTextColor());

        // The second child of the arrival group is the button confirming receipt.
        View receipt = ((ViewGroup) shipped.findViewById(R.id.btnarr)).getChildAt(1);
        receipt.performClick();
        await(() -> shipped.findViewById(R.id.btnarr).getVisibility() == View.GONE);
        // Confirming receipt hides the arrival group and leaves the order's server status at "5".
        assertEquals("5", server.order(id).getString("status"));
    }

    @Test
    public void payResultChecksTheOrderGoesHomeOrBack() {
        // Any id works here: the pay result screen only forwards it.
        Intent intent = new Intent().putExtra("orderId", "42");
        PayResultActivity result = Robolectric.buildActivity(PayResultActivity.class, intent).setup().get();
        result.findViewById(R.id.ib_check_order).performClick();
        Intent order = shadowOf(result).getNextStartedActivity();
        assertEquals(MyOrderActivity.class.getName(), order.getComponent().getClassName());
        assertEquals("42", order.getStringExtra("orderId"));
        result.findViewById(R.id.ib_back_home).performClick();
        Intent home = shadowOf(result).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        // Going home clears the task so the order screens are not left behind the main screen.
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        // The back button finishes the screen.
        result.findViewById(R.id.back).performClick();
        assertTrue(result.isFinishing());
    }
}

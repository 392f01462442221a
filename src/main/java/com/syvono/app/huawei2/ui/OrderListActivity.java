/*
 * Lists the user's orders in a RecyclerView, with pull-to-refresh and paging by cursor. loadOrders
 * fetches the first page, and loadMoreOrders fetches the page after lastId, which it sends as
 * minId. Both post the parsed list to handler, which replaces the list for what 1 or appends to it
 * for what 2, and sets the shared lastId and hasMore state from the page size. The scroll listener
 * requests a further page only when hasMore is true and the list is at the bottom.
 */
package com.syvono.app.huawei2.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.syvono.app.huawei2.BaseActivity;
import com.syvono.app.huawei2.R;
import com.syvono.app.huawei2.adapter.OrderAdapter;
import com.syvono.app.huawei2.bean.OrderModel;
import com.syvono.app.huawei2.http.HttpClient;
import com.syvono.app.huawei2.http.callback.JsonResponseCallBack;
import com.syvono.app.huawei2.http.response.JsonResponse;
import com.syvono.app.huawei2.utils.LogUtil;
import com.syvono.app.huawei2.utils.PreferenceUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class OrderListActivity extends BaseActivity {


    RecyclerView recyclerView;
    SwipeRefreshLayout refreshLayout;
    OrderAdapter adapter;
    List<OrderModel> orders = new ArrayList<>();
    /**
     * Sent to the server as the page length, and also the test for whether another page may
     * follow.
     */
    private int pageSize = 10;
    /**
     * Id of the last order on the latest full page; empty once a short page arrives.
     */
    private String lastId = "";
    /**
     * Gate for loading more pages: false while a page request is in flight or after the last page.
     */
    private boolean hasMore = true;



    private void initViews() {

        recyclerView = findViewById(R.id.recyclerView);
        refreshLayout = findViewById(R.id.swipeRefreshLayout);
        LinearLayoutManager manager = new LinearLayoutManager(OrderListActivity.this);
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(manager);
        adapter = new OrderAdapter(this, orders);

        recyclerView.setAdapter(adapter);

        // Pull-to-refresh reloads the first page, which replaces the list and recomputes hasMore
        // and lastId.
        refreshLayout.setOnRefreshListener(() -> loadOrders());

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // At the bottom only; hasMore stays false while the next page is on its way.
                    if (hasMore && !recyclerView.canScrollVertically(1)) {
                        hasMore = false;
                        loadMoreOrders(lastId);
                    }
                }
            }

        });

    }


    /**
     * Requests the first page with no minId. The spinner stops on any server response, and a
     * parsed list, even an empty one, replaces the current orders.
     */
    public void loadOrders() {
        Hashtable<String, Object> params = new Hashtable<>();
        params.put("pageSize", pageSize);
        params.put("userId", PreferenceUtil.getString(this, "userId", ""));
        HttpClient.getInstance().post("order/list", params, new JsonResponseCallBack() {

            @Override
            public void onFailure(Throwable throwable) {
                super.onFailure(throwable);
                if (refreshLayout != null) {
                    refreshLayout.setRefreshing(false);
                }
            }

            @Override
            public void onSuccess(JsonResponse response) {
                refreshLayout.setRefreshing(false);
                if (response.getCode() == 100) {
                    String body = response.getBody();
                    if (!TextUtils.isEmpty(body)) {
                        List<OrderModel> orderModelList = JSON.parseArray(body, OrderModel.class);
                        if (orderModelList != null) {
                            Message msg = new Message();
                            msg.what = 1;
                            msg.obj = orderModelList;
                            handler.sendMessage(msg);
                        }
                    }
                }
            }
        });
    }

    // what 1: 刷新第一页, what 2: 追加下一页
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            List<OrderModel> orderModelList = (List<OrderModel>) msg.obj;

            // With pageSize 10, ten orders set hasMore to true and lastId to the tenth order's id;
            // seven orders set hasMore to false and lastId to empty, so paging stops until a
            // refresh.
            int size = orderModelList.size();
            if (size == pageSize) {
                hasMore = true;
                lastId = orderModelList.get(orderModelList.size() - 1).getId();
            } else {
                hasMore = false;
                lastId = "";
            }
            switch (msg.what) {

                case 1:
                    orders.clear();
                    // Clearing first means the adapter shows only the fresh page.
                    orders.addAll(0, orderModelList);
                    refreshLayout.setRefreshing(false);
                    adapter.notifyDataSetChanged();
                    break;
                case 2:
                    LogUtil.logInfo("ss", "加载更多");
                    orders.addAll(orderModelList);
                    adapter.notifyDataSetChanged();
                    break;
                default:
                    break;

            }

        }
    };

    /**
     * Asks for the orders after lastId. A failure sets hasMore back to true so the next idle
     * scroll at the bottom retries, and a code other than 100 sets it to false. A null or empty
     * result posts nothing, so hasMore stays false as the scroll listener left it.
     */
    public void loadMoreOrders(String lastId) {
        Hashtable<String, Object> params = new Hashtable<>();
        params.put("userId", PreferenceUtil.getString(this, "userId", ""));
        params.put("minId",lastId);
        params.put("pageSize", pageSize);
        HttpClient.getInstance().post("order/list", params, new JsonResponseCallBack() {

            @Override
            public void onFailure(Throwable throwable) {
                super.onFailure(throwable);
                hasMore = true;
            }

            @Override
            public void onSuccess(JsonResponse response) {
                if (response.getCode() == 100) {
                    String body = response.getBody();
                    if (!TextUtils.isEmpty(body)) {
                        List<OrderModel> orderModelList = JSON.parseArray(body, OrderModel.class);
                        if (orderModelList != null && orderModelList.size() > 0) {
                            Message msg = new Message();
                            msg.what = 2;
                            msg.obj = orderModelList;
                            handler.sendMessage(msg);
                        }
                    }
                }else{
                    hasMore = false;
                }
            }
        });
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_list);
        // Views and adapter must exist before loadOrders, since its callbacks use refreshLayout
        // and the handler uses adapter.
        initViews();
        loadOrders();

    }

}

/*
 * Shows a three-column grid of entries found as subdirectories of the app's external "head" folder
 * and returns the chosen one to the caller. onCreate builds one Doll per subdirectory from the
 * directory name, its modification time and the "transform" and "body" keys of its "config"
 * properties file, then sorts them newest first. Tapping an item finishes with RESULT_OK and an
 * intent carrying the directory name as "head" plus that entry's body and transform.
 */
package com.syvono.app.huawei2.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.syvono.app.huawei2.BaseActivity;
import com.syvono.app.huawei2.R;
import com.syvono.app.huawei2.adapter.DollAdapter;
import com.syvono.app.huawei2.adapter.GridSpaceDecoration;
import com.syvono.app.huawei2.listener.ClickListener;
import com.syvono.app.huawei2.bean.Doll;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class DollActivity extends BaseActivity implements ClickListener {

    private DollAdapter dollAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doll);
        RecyclerView recyclerView = findViewById(R.id.list);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 3, GridLayoutManager.VERTICAL, false));
        recyclerView.addItemDecoration(new GridSpaceDecoration(3, (int) getResources().getDimension(R.dimen.common_left_margin)));
        dollAdapter = new DollAdapter();
        dollAdapter.setListener(this);
        recyclerView.setAdapter(dollAdapter);
        List<Doll> dollList = new ArrayList<>();
        File head = getExternalFilesDir("head");
        // getExternalFilesDir returns null when external storage is unavailable; the grid then
        // stays empty.
        if (head != null) {
            for (String dirName : head.list()) {
                // A subdirectory named "0" is always skipped and never listed.
                if ("0".equals(dirName)) {
                    continue;
                }
                try {
                    Doll info = new Doll();
                    info.setName(dirName);
                    File file = new File(head, dirName);
                    info.setLastLook(file.lastModified());
                    File config = new File(file, "config");
                    // A missing or unreadable config throws IOException, which drops only that
                    // directory; the loop goes on with the rest.
                    FileInputStream inputStream = new FileInputStream(config);
                    Properties properties = new Properties();
                    properties.load(inputStream);
                    // getProperty returns null for an absent key, so a Doll may carry a null
                    // transform or body, and these are passed on as extras when it is chosen.
                    info.setTransform(properties.getProperty("transform"));
                    info.setBody(properties.getProperty("body"));
                    inputStream.close();
                    dollList.add(info);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Most recently modified first
        dollList.sort((dollInfo1, dollInfo2) -> Long.compare(dollInfo2.getLastLook(), dollInfo1.getLastLook()));
        dollAdapter.setDolls(dollList);
    }


    @Override
    public void onItemClick(int position) {
        Doll doll = dollAdapter.getDoll(position);
        Intent intent = new Intent();
        intent.putExtra("head", doll.getName());
        intent.putExtra("body", doll.getBody());
        intent.putExtra("transform", doll.getTransform());
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Only flips the adapter's edit mode; what that mode changes in the grid is decided inside
     * DollAdapter.
     */
    public void manage(View view) {
        dollAdapter.toggleEditMode();
    }
}

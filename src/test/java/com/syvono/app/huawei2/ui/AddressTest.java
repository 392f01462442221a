/*
 * Tests address management for a logged-in user: adding two addresses, marking the default,
 * switching it, editing a name, deleting down to an empty list, and the order of the form's
 * checks. AddressManageActivity starts CreateAddressActivity for a result; the test builds the
 * form from that started intent, saves it, and hands RESULT_OK back, after which the list shows
 * the change. A row counts as the default when its cb background shares a constant state with the
 * choose mipmap.
 */
package com.syvono.app.huawei2.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.syvono.app.huawei2.R;
import com.syvono.app.huawei2.ShopTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AddressTest extends ShopTest {

    /**
     * Takes any root view, so the same helper reads from a list row or from a screen's decor view.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Fills the form, picks the first region of the picker and saves; returns the screen. */
    private static CreateAddressActivity save(Intent intent, String name, String phone, String street) {
        CreateAddressActivity form = Robolectric.buildActivity(CreateAddressActivity.class, intent).setup().get();
        // With a null name the form is saved exactly as the intent filled it.
        if (name != null) {
            ((EditText) form.findViewById(R.id.et_name)).setText(name);
            ((EditText) form.findViewById(R.id.et_phone)).setText(phone);
            ((EditText) form.findViewById(R.id.et_address)).setText(street);
            form.findViewById(R.id.tv_province).performClick();
            // The region picker opens as an AlertDialog; its positive button accepts the first
            // region, which the test expects to be 北京市-北京市-东城区.
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(form.getMainLooper()).idle();
        }
        form.findViewById(R.id.tv_finish).performClick();
        await(form::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        return form;
    }

    private static boolean marked(View row, int mipmap) {
        // Drawable instances differ on each load, so comparing constant states tells whether the
        // background comes from the given mipmap.
        return row.findViewById(R.id.cb).getBackground().getConstantState()
                == row.getContext().getDrawable(mipmap).getConstantState();
    }

    @Test
    public void addressesAreAddedMadeDefaultEditedAndDeleted() throws Exception {
        // Addresses belong to a user, so a phone is logged in first.
        AccountTest.login("13800000011");
        AddressManageActivity manage = Robolectric.buildActivity(AddressManageActivity.class).setup().get();
        RecyclerView list = manage.findViewById(R.id.list);

        manage.findViewById(R.id.tv_add_new_address).performClick();
        Intent add = shadowOf(manage).getNextStartedActivity();
        CreateAddressActivity form = save(add, "张三", "13800000011", "科技路1号");
        // The form joins the region with hyphens, while the list row and the edit form show it
        // without separators.
        assertEquals("北京市-北京市-东城区", text(form.getWindow().getDecorView(), R.id.tv_province));
        shadowOf(manage).receiveResult(add, Activity.RESULT_OK, null);
        await(() -> rows(list).length == 1);

        // Calls the add action directly rather than through its button; it starts the same form.
        manage.createAddress(null);
        Intent second = shadowOf(manage).getNextStartedActivity();
        save(second, "李四", "13900000012", "人民路2号");
        shadowOf(manage).receiveResult(second, Activity.RESULT_OK, null);
        await(() -> rows(list).length == 2);
        View[] rows = rows(list);
        assertEquals("张三", text(rows[0], R.id.tv_name));
        assertEquals("北京市北京市东城区科技路1号", text(rows[0], R.id.tv_address));
        // The first saved address is marked default with choose, and the second is shown unmarked
        // with choose2.
        assertTrue(marked(rows[0], R.mipmap.choose));
        assertTrue(marked(rows[1], R.mipmap.choose2));

        // Rows are fetched again after each change because the list rebinds and the old views go
        // stale.
        rows[1].findViewById(R.id.cb).performClick();
        await(() -> marked(rows(list)[1], R.mipmap.choose));
        assertTrue(marked(rows(list)[0], R.mipmap.choose2));
        assertEquals(manage.getString(R.string.fix_ok), toast());

        rows(list)[0].findViewById(R.id.edit).performClick();
        Intent edit = shadowOf(manage).getNextStartedActivity();
        CreateAddressActivity editing = Robolectric.buildActivity(CreateAddressActivity.class, edit).setup().get();
        // The edit form fills its fields after it opens, so the test waits for the stored name
        // before typing over it.
        await(() -> text(editing.getWindow().getDecorView(), R.id.et_name).equals("张三"));
        assertEquals("北京市北京市东城区", text(editing.getWindow().getDecorView(), R.id.tv_province));
        ((EditText) editing.findViewById(R.id.et_name)).setText("张三丰");
        editing.findViewById(R.id.tv_finish).performClick();
        await(editing::isFinishing);
        shadowOf(manage).receiveResult(edit, Activity.RESULT_OK, null);
        await(() -> text(rows(list)[0], R.id.tv_name).equals("张三丰"));

        rows(list)[0].findViewById(R.id.delete).performClick();
        await(() -> rows(list).length == 1);
        // Deleting the last one answers 103, which empties the list.
        rows(list)[0].findViewById(R.id.delete).performClick();
        await(() -> rows(list).length == 0);
        assertEquals(manage.getString(R.string.delete_ok), toast());
    }

    @Test
    public void formChecksNamePhoneStreetThenRegion() {
        CreateAddressActivity form = Robolectric.buildActivity(CreateAddressActivity.class).setup().get();
        View finish = form.findViewById(R.id.tv_finish);
        // Each step fills one more field with "x" before saving, so the toast names the next
        // missing item; a 0 in the first column means nothing is filled on that step.
        int[][] steps = {{0, R.string.tip_receiver}, {R.id.et_name, R.string.tip_phone},
                {R.id.et_phone, R.string.tip_address}, {R.id.et_address, R.string.tip_pca}};
        for (int[] step : steps) {
            if (step[0] != 0) {
                ((EditText) form.findViewById(step[0])).setText("x");
            }
            finish.performClick();
            assertEquals(form.getString(step[1]), toast());
        }
        // None of the steps gets past the form's own checks, so the form stays open.
        assertTrue(!form.isFinishing());
    }
}

/*
 * Drives the account screens under Robolectric. It covers phone login by verification code with
 * its countdown, the order in which each form checks its inputs, password reset by email or by
 * phone, how the settings tab gates on a stored "userId", and the success and failure broadcasts
 * of the Login bean. State shared between tests lives in the static lastSendTime fields of the two
 * code-sending screens, which the @Before zeroes, and in the "userId" preference, which marks a
 * logged-in user. login(phone) chains sending a code, reading it from the server and submitting
 * it, and the other test classes reuse it. The test that points HttpClient at a closed port
 * restores the server property and the client singleton in a finally block.
 */
package com.syvono.app.huawei2.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.syvono.app.huawei2.MainActivity;
import com.syvono.app.huawei2.R;
import com.syvono.app.huawei2.ShopTest;
import com.syvono.app.huawei2.bean.Login;
import com.syvono.app.huawei2.http.HttpClient;
import com.syvono.app.huawei2.utils.PreferenceUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AccountTest extends ShopTest {

    /** A minute has passed since any code was sent: the send views are unlocked. */
    @Before
    public void codesSentLongAgo() throws Exception {
        // A code sent by an earlier test in the same JVM leaves the static lastSendTime recent,
        // which would start this test with the send views locked.
        unlockCodes();
    }

    /**
     * Zeroes the static long lastSendTime on both code-sending screens through reflection. Passing
     * null to setLong works only because the field is static, and getDeclaredField throws
     * NoSuchFieldException if either class has no such field.
     */
    static void unlockCodes() throws Exception {
        for (Class<?> screen : new Class<?>[]{CreateAccountActivity.class, ResetPasswordWithPhoneActivtiy.class}) {
            Field lastSendTime = screen.getDeclaredField("lastSendTime");
            lastSendTime.setAccessible(true);
            lastSendTime.setLong(null, 0);
        }
    }

    /**
     * Puts text into the EditText with that id. A view of any other type throws
     * ClassCastException.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Reads any TextView's current text as a plain String, so it serves both for input fields and
     * for the countdown label.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Resolves the text through the application's resources, so expectations follow whatever
     * wording the app ships.
     */
    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Logs a new phone in through CreateAccountActivity, as the settings and buy screens do. */
    static String login(String phone) throws Exception {
        // Zeroing again here lets one test log in several phones, or log in after sending a code
        // on another screen.
        unlockCodes();
        CreateAccountActivity activity = Robolectric.buildActivity(CreateAccountActivity.class).setup().get();
        type(activity, R.id.et_mobile, phone);
        activity.findViewById(R.id.tv_verifyCode).performClick();
        // The send label becomes a countdown containing 秒 once the send is accepted, so by then
        // the server holds a code for this phone.
        await(() -> text(activity, R.id.tv_verifyCode).contains("秒"));
        type(activity, R.id.et_verifyCode, server.lastCode(phone));
        activity.findViewById(R.id.btn_create_account).performClick();
        // The screen finishes only on a successful login, so the userId preference has been
        // written by this point.
        await(activity::isFinishing);
        // The "" default means a failed login returns an empty id to the caller.
        return PreferenceUtil.getString(activity, "userId", "");
    }

    @Test
    public void phoneLoginCountsDownAndStoresTheUser() throws Exception {
        CreateAccountActivity activity = Robolectric.buildActivity(CreateAccountActivity.class).setup().get();
        type(activity, R.id.et_mobile, "13800000001");
        activity.findViewById(R.id.tv_verifyCode).performClick();
        // Both 60 and 59 are accepted because a tick may already have passed by the time the label
        // is read.
        await(() -> text(activity, R.id.tv_verifyCode).startsWith("60") || text(activity, R.id.tv_verifyCode).startsWith("59"));
        // During the countdown the send view and the phone field are both disabled, so the number
        // cannot change while its code is pending.
        assertFalse(activity.findViewById(R.id.tv_verifyCode).isEnabled());
        assertFalse(activity.findViewById(R.id.et_mobile).isEnabled());

        // A minute later the send view unlocks.
        Field lastSendTime = CreateAccountActivity.class.getDeclaredField("lastSendTime");
        lastSendTime.setAccessible(true);
        lastSendTime.setLong(null, 0);
        // With lastSendTime at 0, the next one-second tick finds the minute elapsed and restores
        // the enabled send label.
        shadowOf(activity.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertTrue(activity.findViewById(R.id.tv_verifyCode).isEnabled());
        assertEquals(string(R.string.create_account_send_validate), text(activity, R.id.tv_verifyCode));

        type(activity, R.id.et_verifyCode, server.lastCode("13800000001"));
        activity.findViewById(R.id.btn_create_account).performClick();
        await(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertFalse(PreferenceUtil.getString(activity, "userId", "").isEmpty());
        assertEquals(string(R.string.login_success), toast());
    }

    @Test
    public void phoneLoginChecksItsInputs() {
        // Each click must toast only the first failing check, so the steps follow that order:
        // empty mobile, malformed mobile, empty code, then the four-digit length check on the
        // code.
        CreateAccountActivity activity = Robolectric.buildActivity(CreateAccountActivity.class).setup().get();
        View login = activity.findViewById(R.id.btn_create_account);
        login.performClick();
        assertEquals(string(R.string.input_mobile), toast());
        type(activity, R.id.et_mobile, "12345");
        login.performClick();
        assertEquals(string(R.string.mobile_error), toast());
        // The send view applies the same mobile check as the login button, so a malformed number
        // gets no code.
        activity.findViewById(R.id.tv_verifyCode).performClick();
        assertEquals(string(R.string.mobile_error), toast());
        type(activity, R.id.et_mobile, "13800000002");
        login.performClick();
        assertEquals(string(R.string.input_verifyCode), toast());
        type(activity, R.id.et_verifyCode, "123");
        login.performClick();
        assertEquals(string(R.string.validate_length_error), toast());

        // A wrong code is refused by the server and the screen stays.
        activity.findViewById(R.id.tv_verifyCode).performClick();
        await(() -> text(activity, R.id.tv_verifyCode).contains("秒"));
        // Picks a four-digit code that cannot match the one sent: 1111 when the sent code is 0000,
        // otherwise 0000.
        String wrong = server.lastCode("13800000002").equals("0000") ? "1111" : "0000";
        type(activity, R.id.et_verifyCode, wrong);
        login.performClick();
        // The button is disabled while the request is in flight, so its re-enabling marks the
        // server's refusal as arrived.
        await(login::isEnabled);
        assertFalse(activity.isFinishing());
        // Expecting the empty default shows that no user was stored.
        assertEquals("", PreferenceUtil.getString(activity, "userId", ""));
    }

    @Test
    public void loginResetTakesEmailPhoneOrRefuses() {
        // The forgot-password link is checked with four inputs: an empty account, one that is
        // neither a phone nor an email ("nobody"), a phone that is handed to the phone reset
        // screen, and an email that is posted and closes the screen.
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        View reset = activity.findViewById(R.id.tv_forgot_password);
        reset.performClick();
        assertEquals(string(R.string.input_acctount), toast());
        type(activity, R.id.et_account, "nobody");
        reset.performClick();
        assertEquals(string(R.string.invilidate_acctount), toast());

        type(activity, R.id.et_account, "13800000003");
        reset.performClick();
        // getNextStartedActivity removes the intent it returns from the queue, so this reads the
        // intent started by this click.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ResetPasswordWithPhoneActivtiy.class.getName(), next.getComponent().getClassName());
        assertEquals("13800000003", next.getStringExtra("mobile"));

        type(activity, R.id.et_account, "doll@example.com");
        reset.performClick();
        await(activity::isFinishing);
        assertEquals(string(R.string.reset_password_email_sended), toast());
    }

    /** Resets a phone's password through ResetPasswordWithPhoneActivtiy with the code sent to it. */
    private static void resetByPhone(String phone, String password) {
        // It does not zero lastSendTime itself, so it relies on that field having already been
        // reset by the @Before or by a preceding login.
        ResetPasswordWithPhoneActivtiy activity = Robolectric.buildActivity(ResetPasswordWithPhoneActivtiy.class).setup().get();
        type(activity, R.id.et_phone, phone);
        activity.findViewById(R.id.tv_verifyCode).performClick();
        // Waiting for both the stored code and the countdown makes sure the code read next is the
        // one this click sent.
        await(() -> server.lastCode(phone) != null && text(activity, R.id.tv_verifyCode).contains("秒"));
        type(activity, R.id.et_verifyCode, server.lastCode(phone));
        type(activity, R.id.et_password, password);
        activity.findViewById(R.id.btn_ok).performClick();
        await(activity::isFinishing);
    }

    @Test
    public void phoneResetAnswersEachCode() throws Exception {
        // The phone is registered first, or the final reset would be refused as an unregistered
        // account.
        login("13800000004");
        ResetPasswordWithPhoneActivtiy activity = Robolectric.buildActivity(ResetPasswordWithPhoneActivtiy.class).setup().get();
        View ok = activity.findViewById(R.id.btn_ok);
        // The checks in order: mobile, its form, code, code length, password, password length.
        String[][] steps = {{"", "", "", "input_mobile"}, {"138", "", "", "mobile_error"},
                {"13800000004", "", "", "input_verifyCode"}, {"13800000004", "12", "", "validate_length_error"},
                {"13800000004", "1234", "", "input_password"}, {"13800000004", "1234", "short", "password_length_error"}};
        // Every row sets all three fields afresh, so text left by the previous row cannot satisfy
        // an earlier check; step[3] names the expected string resource and doubles as the
        // assertion message.
        for (String[] step : steps) {
            type(activity, R.id.et_phone, step[0]);
            type(activity, R.id.et_verifyCode, step[1]);
            type(activity, R.id.et_password, step[2]);
            ok.performClick();
            // getIdentifier returns 0 for an unknown name, and getString(0) then throws, so a
            // misspelled name fails loudly instead of passing.
            assertEquals(step[3], string(activity.getResources().getIdentifier(step[3], "string", activity.getPackageName())), toast());
        }

        // A number that never logged in passes every local check with any four digits and is then
        // refused by the server.
        type(activity, R.id.et_phone, "13900000009");
        type(activity, R.id.et_verifyCode, "1234");
        type(activity, R.id.et_password, "password1");
        ok.performClick();
        await(ok::isEnabled);
        assertEquals(string(R.string.unregist_account), toast());

        type(activity, R.id.et_phone, "13800000004");
        activity.findViewById(R.id.tv_verifyCode).performClick();
        await(() -> server.lastCode("13800000004") != null && text(activity, R.id.tv_verifyCode).contains("秒"));
        String code = server.lastCode("13800000004");
        // The same 0000/1111 choice as in the phone login test guarantees a wrong code.
        type(activity, R.id.et_verifyCode, code.equals("0000") ? "1111" : "0000");
        ok.performClick();
        await(ok::isEnabled);
        assertEquals(string(R.string.verifyCode_error), toast());

        // The code actually sent finishes the screen with the modify-success toast.
        type(activity, R.id.et_verifyCode, code);
        ok.performClick();
        await(activity::isFinishing);
        assertEquals(string(R.string.modify_success), toast());
    }

    @Test
    public void settingsGateOnLoginAndLogout() {
        // With no userId stored, the logout icon is hidden and my-orders leads to
        // CreateAccountActivity, while the information pages open regardless.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.rb_setting).performClick();
        // Runs the work posted by the tab switch before the settings views are looked up.
        shadowOf(main.getMainLooper()).idle();
        View logout = main.findViewById(R.id.iv_loginout);
        assertEquals(View.GONE, logout.getVisibility());

        main.findViewById(R.id.tv_my_order).performClick();
        assertEquals(CreateAccountActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        int[] pages = {R.id.tv_after_sale_service, R.id.tv_clause, R.id.tv_about_us};
        Class<?>[] opened = {ReliefActivity.class, QuestionActivity.class, AboutActivity.class};
        for (int i = 0; i < pages.length; i++) {
            main.findViewById(pages[i]).performClick();
            assertEquals(opened[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }

        // Any stored userId is enough to pass these gates; no login request is made.
        PreferenceUtil.putString(main, "userId", "5");
        main.findViewById(R.id.tv_send_address).performClick();
        Intent addresses = shadowOf(main).getNextStartedActivity();
        assertEquals(AddressManageActivity.class.getName(), addresses.getComponent().getClassName());
        main.findViewById(R.id.tv_my_order).performClick();
        Intent orders = shadowOf(main).getNextStartedActivity();
        assertEquals(OrderListActivity.class.getName(), orders.getComponent().getClassName());
        // The logout icon is checked only after RESULT_OK has been delivered for the started
        // orders screen.
        shadowOf(main).receiveResult(orders, Activity.RESULT_OK, null);
        assertEquals(View.VISIBLE, logout.getVisibility());

        logout.performClick();
        // The "x" default would come back for a key with nothing stored, so reading "" shows the
        // logout wrote an empty id.
        assertEquals("", PreferenceUtil.getString(main, "userId", "x"));
        assertEquals(View.GONE, logout.getVisibility());
        assertEquals("退出登录成功", toast());

        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // The disclaimer link on the about screen opens the same ReliefActivity as the after-sale
        // entry.
        about.findViewById(R.id.tv_disclaimer).performClick();
        assertEquals(ReliefActivity.class.getName(), shadowOf(about).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void loginStoresTheUserOrBroadcastsFailure() throws Exception {
        Robolectric.buildActivity(LoginActivity.class).setup();
        List<Intent> broadcasts = new ArrayList<>();
        Context app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter(Login.LOGIN_FAILURE);
        filter.addAction(Login.LOGIN_SUCCESS);
        // Collects every login result in arrival order, so later asserts index them by count:
        // failure, success, success, failure, then one final result.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);

        // A phone login with no password ends in LOGIN_FAILURE, whose int "message" extra is the
        // login_failure resource id.
        new Login(app, "13800000005", "phone").login();
        shadowOf(app.getMainLooper()).idle();
        assertEquals(1, broadcasts.size());
        assertEquals(R.string.login_failure, broadcasts.get(0).getIntExtra("message", 0));

        // This form of the constructor, given an id, a string and the current time, succeeds
        // against the server and stores a userId.
        new Login(app, 2, "open-id-2", System.currentTimeMillis()).login();
        await(() -> broadcasts.size() == 2);
        assertEquals(Login.LOGIN_SUCCESS, broadcasts.get(1).getAction());
        assertFalse(PreferenceUtil.getString(app, "userId", "").isEmpty());

        // An account logs in with the password its phone reset stored; a wrong one is refused.
        String userId = login("13800000005");
        resetByPhone("13800000005", "password1");
        // Clearing userId first means the equality check below proves the password login wrote it.
        PreferenceUtil.putString(app, "userId", "");
        Login account = new Login(app, "13800000005", "phone");
        account.setLoginpw("password1");
        account.login();
        await(() -> broadcasts.size() == 3);
        assertEquals(Login.LOGIN_SUCCESS, broadcasts.get(2).getAction());
        assertEquals(userId, PreferenceUtil.getString(app, "userId", ""));
        account.setLoginpw("password2");
        account.login();
        await(() -> broadcasts.size() == 4);
        assertEquals(Login.LOGIN_FAILURE, broadcasts.get(3).getAction());
        // Drops the toasts recorded so far, so the final null check covers only the
        // unreachable-server path.
        ShadowToast.reset();

        // A third-party login whose posts cannot reach the server retries, then fails.
        Field instance = HttpClient.class.getDeclaredField("instance");
        instance.setAccessible(true);
        String url = System.getProperty("huawei2.server");
        // Port 0 binds a free port, and closing it right away leaves an address that refuses
        // connections.
        java.net.ServerSocket closed = new java.net.ServerSocket(0);
        System.setProperty("huawei2.server", "http://127.0.0.1:" + closed.getLocalPort());
        closed.close();
        instance.set(null, null);
        try {
            new Login(app, 1, "open-id", System.currentTimeMillis()).login();
            // A fifth broadcast arrives only after the retries have run out.
            await(() -> broadcasts.size() == 5);
        } finally {
            System.setProperty("huawei2.server", url);
            // Restoring both inside finally keeps later tests on the working server even if the
            // await fails.
            instance.set(null, null);
        }
        // The unreachable third-party login fails without showing any toast.
        assertNull(ShadowToast.getLatestToast());
    }
}

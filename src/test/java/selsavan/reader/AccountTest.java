/*
 * Drives the account, password-change, about and bookcase screens under Robolectric and checks
 * their toasts, preferences and started intents against the ContentServer that AppTest starts.
 * Login goes through the dialog that the state label opens, and a toast marks the end of the
 * background request. Password changes build a fresh ModifyPasswordActivity for each attempt, so
 * each toast belongs to one try. The login name is kept in the isLogin preference and emptied on
 * logout. The password test restores the server's record, because the server object lives for the
 * whole class.
 */
package selsavan.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import selsavan.reader.activity.AboutActivity;
import selsavan.reader.activity.AcountActivity;
import selsavan.reader.activity.ModifyPasswordActivity;

@RunWith(RobolectricTestRunner.class)
public class AccountTest extends AppTest {

    /**
     * The preference is committed synchronously before setup(), so the activity's creation already
     * sees netstatus "4".
     */
    private AcountActivity account() {
        prefs().edit().putString("netstatus", "4").commit();
        return Robolectric.buildActivity(AcountActivity.class).setup().get();
    }

    /**
     * Opens the login dialog from the state label, fills both fields and presses confirm. It
     * returns only once a toast exists, which is the screen's answer to this attempt.
     */
    private static void login(AcountActivity account, String name, String password) throws Exception {
        account.findViewById(R.id.login_state_tv).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.login_name)).setText(name);
        ((EditText) dialog.findViewById(R.id.login_pass)).setText(password);
        // Clearing toasts first makes the wait below end on this login's toast, not on one left
        // over from an earlier step.
        ShadowToast.reset();
        dialog.findViewById(R.id.login_confirm_btn).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
    }

    /**
     * Starts logged out, with the label showing the login text and the logout row gone. After
     * login, both the preference and the label hold the typed name. Logout must bring back the
     * first state.
     */
    @Test
    public void loginShowsTheNameAndLogoutClearsIt() throws Exception {
        AcountActivity account = account();
        TextView state = account.findViewById(R.id.login_state_tv);
        assertEquals("登录", state.getText().toString());
        assertEquals(View.GONE, account.findViewById(R.id.user_logout).getVisibility());

        login(account, "reader01", "12345678");
        assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
        assertEquals("reader01", prefs().getString("isLogin", ""));
        assertEquals("reader01", state.getText().toString());

        account.findViewById(R.id.user_logout).performClick();
        assertEquals("登录", state.getText().toString());
        // With null as the default, the test requires the key to remain, holding an empty string,
        // rather than be removed.
        assertEquals("", prefs().getString("isLogin", null));
        assertEquals(View.GONE, account.findViewById(R.id.user_logout).getVisibility());
    }

    /**
     * A wrong password gives the error toast and leaves isLogin empty. Confirming with no name is
     * checked with no wait, so the empty-name toast must appear synchronously, before any request.
     */
    @Test
    public void loginIsRefusedForAWrongPasswordOrAnEmptyName() throws Exception {
        AcountActivity account = account();
        login(account, "reader01", "wrong-password");
        assertEquals("账号或密码错误", ShadowToast.getTextOfLatestToast());
        assertEquals("", prefs().getString("isLogin", ""));

        account.findViewById(R.id.login_state_tv).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.login_confirm_btn).performClick();
        assertEquals("账号不能为空", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Types the old, new and repeated passwords on a new screen and presses confirm. The screen is
     * returned so the caller can see whether it finished.
     */
    private static ModifyPasswordActivity changePassword(String old, String fresh, String again) {
        ModifyPasswordActivity screen = Robolectric.buildActivity(ModifyPasswordActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.modify_before_pass)).setText(old);
        ((EditText) screen.findViewById(R.id.modify_new_pass)).setText(fresh);
        ((EditText) screen.findViewById(R.id.modify_ok_pass)).setText(again);
        // Resetting toasts before the click lets callers treat a null latest toast as "no answer
        // yet".
        ShadowToast.reset();
        screen.findViewById(R.id.modify_confirm_btn).performClick();
        return screen;
    }

    /**
     * The isLogin preference names the account whose password the server holds. The first three
     * tries fail local rules: too short, repeat differs, old password empty. Their toasts are read
     * at once, so no request is needed for them.
     */
    @Test
    public void passwordChangeFollowsTheRules() throws Exception {
        prefs().edit().putString("isLogin", "李明").commit();
        changePassword("qingshan2020", "short", "short");
        assertEquals(app().getString(R.string.password_tips), ShadowToast.getTextOfLatestToast());
        changePassword("qingshan2020", "newpass2021", "newpass2022");
        assertEquals("两次填写的密码不一致", ShadowToast.getTextOfLatestToast());
        changePassword("", "newpass2021", "newpass2021");
        assertEquals("原密码不能为空", ShadowToast.getTextOfLatestToast());

        // A wrong old password takes a server round trip: the test waits for the toast, then
        // confirms the server record is unchanged.
        changePassword("not-the-old-one", "newpass2021", "newpass2021");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("原密码错误", ShadowToast.getTextOfLatestToast());
        assertEquals("qingshan2020", server.users.get("李明"));

        // The correct old password succeeds, the screen finishes, and the server now holds the new
        // password.
        ModifyPasswordActivity screen = changePassword("qingshan2020", "newpass2021", "newpass2021");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
        assertEquals("newpass2021", server.users.get("李明"));
        // Puts the original password back so later tests in this class that rely on it still find
        // it.
        server.users.put("李明", "qingshan2020");
    }

    /**
     * Only an ACTION_DOWN back event is dispatched. It must be enough to set RESULT_OK with the
     * "ABOUT_CANCEL" result extra.
     */
    @Test
    public void aboutShowsTheVersionAndBackReturnsItsResult() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("蓝悦阅读 V1.3", ((TextView) about.findViewById(R.id.about_name_view)).getText().toString());
        about.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(Activity.RESULT_OK, shadowOf(about).getResultCode());
        Intent result = shadowOf(about).getResultIntent();
        assertEquals("ABOUT_CANCEL", result.getStringExtra("result"));
    }

    /**
     * The bookcase row must start SwitchActivity with selectId 0. The -1 default proves the extra
     * is present.
     */
    @Test
    public void bookcaseRowOpensTheBookcase() {
        AcountActivity account = account();
        account.findViewById(R.id.bookcase_lay).performClick();
        Intent next = shadowOf(account).getNextStartedActivity();
        assertEquals("selsavan.reader.activity.SwitchActivity", next.getComponent().getClassName());
        assertEquals(0, next.getIntExtra("selectId", -1));
        // Runs whatever the click posted to the main looper before the test ends.
        shadowOf(Looper.getMainLooper()).idle();
    }
}

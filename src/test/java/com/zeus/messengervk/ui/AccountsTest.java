/*
 * Tests several accounts on one device: adding one through the drawer and the sign-in page,
 * refusing one more past the limit, switching from the drawer header, and logging out one by one.
 * accounts(), assertAccounts() and addThroughDrawer() are package-visible static helpers. The
 * MessengerTest helpers drive the drawer and read the dialog rows. Online status read through a
 * token on the test server shows which account is active.
 */
package com.zeus.messengervk.ui;

import com.zeus.messengervk.AccountManager;
import com.zeus.messengervk.AppTest;
import com.zeus.messengervk.MessengerApp;
import com.zeus.messengervk.R;
import com.zeus.messengervk.ui.activity.LoginActivity;
import com.zeus.messengervk.ui.activity.MainActivity;
import com.zeus.messengervk.ui.activity.MessengerActivity;
import com.zeus.messengervk.ui.activity.base.BaseActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashSet;

import static com.zeus.messengervk.ui.MessengerTest.drawer;
import static com.zeus.messengervk.ui.MessengerTest.drawerClosed;
import static com.zeus.messengervk.ui.MessengerTest.online;
import static com.zeus.messengervk.ui.MessengerTest.open;
import static com.zeus.messengervk.ui.MessengerTest.openDrawer;
import static com.zeus.messengervk.ui.MessengerTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountsTest extends AppTest {
    /** Maria's dialog with ME as her own list shows it. */
    static final String MARIAS_ROW = "Alexei Smirnov: You: Call me when you're free \uD83D\uDE42";

    static AccountManager accounts() {
        return MessengerApp.getInstance().getAccountManager();
    }

    static void assertAccounts(int active, String... all) {
        // Compares as sets, so the order of getAccounts() does not matter. Ids are compared as
        // strings, which is why callers pass "" + id.
        assertEquals(new HashSet<>(Arrays.asList(all)), new HashSet<>(accounts().getAccounts()));
        assertEquals(active, accounts().getActiveAccountToken().userId);
    }

    /** Drawer's add item, sign-in through the page as the user, then the messenger MainActivity opens. */
    static MessengerActivity addThroughDrawer(MessengerActivity m, int user, int expected) throws Exception {
        drawer(m, R.string.nvg_add_acc);
        // Choosing the add item finishes the messenger, and the sign-in flow starts from
        // MainActivity.
        assertTrue(m.isFinishing());
        MainActivity main = launchNext(MainActivity.class).get();
        assertTrue(main.getIntent().getBooleanExtra(MainActivity.EXTRA_ADD_ACCOUNT, false));
        // MainActivity starts LoginActivity for a result. Its intent is reused so the login screen
        // gets the same extras.
        ShadowActivity.IntentForResult forLogin = shadowOf(main).getNextStartedActivityForResult();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, forLogin.intent).setup().get();
        StartTest.signInThroughPage(login, user);
        assertEquals(expected, shadowOf(login).getResultCode());
        // Robolectric does not route results between activities, so the result code is handed to
        // MainActivity by hand. idle() then lets it act before the next started activity is read.
        shadowOf(main).receiveResult(forLogin.intent, expected, null);
        idle();
        return open(shadowOf(main).getNextStartedActivity()).get();
    }

    @Test
    public void addAccountFromDrawerThenTheSameAgain() throws Exception {
        signIn(ME);
        // A new account gives RESULT_ADD_ACCOUNT and becomes the active one.
        MessengerActivity m = addThroughDrawer(open().get(), MARIA, BaseActivity.RESULT_ADD_ACCOUNT);
        assertAccounts(MARIA, "" + ME, "" + MARIA);
        assertTrue(rows(m).contains(MARIAS_ROW));

        // Signing in as ME again gives RESULT_ACCOUNT_EXISTS. The list and the active MARIA stay
        // as they were.
        addThroughDrawer(m, ME, BaseActivity.RESULT_ACCOUNT_EXISTS);
        assertAccounts(MARIA, "" + ME, "" + MARIA);
    }

    @Test
    public void fourthAccountIsRefused() {
        // Three accounts are signed in, so the add item in the drawer is refused.
        signIn(MARIA);
        signIn(DMITRY);
        signIn(ME);
        MessengerActivity m = open().get();
        drawer(m, R.string.nvg_add_acc);
        // The refusal only shows the max_account_number toast. The screen neither finishes nor
        // starts anything.
        assertEquals(m.getString(R.string.max_account_number), ShadowToast.getTextOfLatestToast());
        assertFalse(m.isFinishing());
        assertNull(shadowOf(m).getNextStartedActivity());
    }

    @Test
    public void switchAccountFromHeader() {
        String maria = signIn(MARIA);
        String me = signIn(ME);
        // MARIA is set offline first, so online(me, MARIA) == 1 later shows the switch marked her
        // online.
        api(maria, "account.setUserOffline");
        MessengerActivity m = open().get();
        assertTrue(rows(m).toString().contains("Maria Petrova"));
        openDrawer(m);
        // The first small header icon stands for the other signed-in account, here MARIA.
        m.findViewById(com.mikepenz.materialdrawer.R.id.account_header_drawer_small_first).performClick();
        assertAccounts(MARIA, "" + ME, "" + MARIA);
        waitFor(() -> drawerClosed(m));
        waitFor(() -> rows(m).contains(MARIAS_ROW));
        // Switching marks the account left behind (ME) offline and the new one online.
        waitFor(() -> online(me, ME) == 0 && online(me, MARIA) == 1);
    }

    @Test
    public void logoutDropsActiveAccountThenLastSignsOut() {
        String maria = signIn(MARIA);
        String me = signIn(ME);
        MessengerActivity m = open().get();
        drawer(m, R.string.nvg_logout);
        // Logging out the active ME leaves MARIA as the only account and the active one.
        assertAccounts(MARIA, "" + MARIA);
        waitFor(() -> rows(m).contains(MARIAS_ROW));
        waitFor(() -> online(me, ME) == 0);

        // The second logout waits until push registration for the remaining account has completed.
        waitFor(() -> MessengerApp.getInstance().getPrefManager().isPushRegistered());
        drawer(m, R.string.nvg_logout);
        waitFor(m::isFinishing);
        // After the last logout getAccounts() yields null, not an empty list.
        assertNull(accounts().getAccounts());
        waitFor(() -> online(maria, MARIA) == 0);
        MainActivity main = launchNext(MainActivity.class).get();
        // With no account left, MainActivity sends the user to LoginActivity.
        assertEquals(LoginActivity.class.getName(),
                shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }
}

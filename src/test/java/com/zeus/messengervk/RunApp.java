/*
 * Walks through the app's start from the launcher. MainActivity requests sign-in for a result,
 * LoginActivity is driven through its sign-in page as ME, and the result is handed back to
 * MainActivity by hand. The messenger screen started next is waited on until its dialog list
 * fills. It is then laid out, its rows are printed and a screenshot is saved. The only checks are
 * launchNext's class assertion and waitFor's timeout.
 */
package com.zeus.messengervk;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.zeus.messengervk.ui.StartTest;
import com.zeus.messengervk.ui.activity.LoginActivity;
import com.zeus.messengervk.ui.activity.MainActivity;
import com.zeus.messengervk.ui.activity.MessengerActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (README): the launcher opens under Robolectric against the stand-in server. The host
 * delivers the launch intents, the sign-in redirect and the activity result; the app does the rest.
 * Run alone with: mvn -q test -Dtest=RunApp
 */
public class RunApp extends AppTest {

    @Test
    public void run() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Robolectric records the started activity without launching it, so the login intent is
        // taken from MainActivity's shadow.
        ShadowActivity.IntentForResult forLogin = shadowOf(main).getNextStartedActivityForResult();
        System.out.println("Opened " + forLogin.intent.getComponent().getShortClassName());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, forLogin.intent).setup().get();
        StartTest.signInThroughPage(login, ME);
        System.out.println("Signed in as user " + MessengerApp.getInstance().getAccountManager().getActiveAccountToken().userId);
        // Robolectric does not pass results between activities, so LoginActivity's result code is
        // delivered to MainActivity here, after which MessengerActivity must be the next activity
        // started.
        shadowOf(main).receiveResult(forLogin.intent, shadowOf(login).getResultCode(), null);

        final MessengerActivity messenger = launchNext(MessengerActivity.class).get();
        final RecyclerView list = list(messenger, R.id.messagesList);
        // The first wait lasts until rows arrive from the server. The second one, with a condition
        // that is always true, just runs the main looper once more so that work posted by that
        // load finishes before layout.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        waitFor(() -> true);
        // A height of 800 px lets the rows be laid out as children of the list so they can be read
        // below.
        View root = layout(messenger, 800);

        System.out.println("Now on " + messenger.getClass().getSimpleName() + ", title \"" + messenger.getTitle() + "\"");
        // Only laid-out children are walked, so rows below 800 px are not printed. A row shows
        // either a header text or a dialog title and message, and the unread count is printed only
        // when it is shown.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView title = (TextView) row.findViewById(R.id.messageTitle);
            TextView text = (TextView) row.findViewById(R.id.messageMessage);
            TextView unread = (TextView) row.findViewById(R.id.unread);
            TextView header = (TextView) row.findViewById(R.id.headerText);
            if (header != null)
                System.out.println("  [" + header.getText() + "]");
            else if (title != null)
                System.out.println("  " + title.getText() + ": " + text.getText()
                        + (unread != null && unread.isShown() ? "  (" + unread.getText() + " unread)" : ""));
        }

        System.out.println("Screen saved to " + screenshot(root, "messenger.png").getPath());
    }
}

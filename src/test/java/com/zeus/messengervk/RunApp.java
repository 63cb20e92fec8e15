package com.zeus.messengervk;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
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

import java.io.File;
import java.io.FileOutputStream;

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
        ShadowActivity.IntentForResult forLogin = shadowOf(main).getNextStartedActivityForResult();
        System.out.println("Opened " + forLogin.intent.getComponent().getShortClassName());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, forLogin.intent).setup().get();
        StartTest.signInThroughPage(login, ME);
        System.out.println("Signed in as user " + MessengerApp.getInstance().getAccountManager().getActiveAccountToken().userId);
        shadowOf(main).receiveResult(forLogin.intent, shadowOf(login).getResultCode(), null);

        Intent next = shadowOf(main).getNextStartedActivity();
        final MessengerActivity messenger = Robolectric.buildActivity(MessengerActivity.class, next).setup().get();
        final RecyclerView list = (RecyclerView) messenger.findViewById(R.id.messagesList);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        waitFor(() -> true);
        View root = messenger.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);

        System.out.println("Now on " + messenger.getClass().getSimpleName() + ", title \"" + messenger.getTitle() + "\"");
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

        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("user.dir"), "target/messenger.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to " + png.getPath());
    }
}

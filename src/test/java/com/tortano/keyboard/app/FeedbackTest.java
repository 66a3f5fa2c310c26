/*
 * Walks the feedback form through validation and two sends against a local form server. A blank
 * message and a malformed email each set an error on their field. A post to a URL the server
 * refuses shows the failure toast and re-enables Send. The correct URL shows the sent toast,
 * records the message and email, and returns to the home menu.
 */
package com.tortano.keyboard.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.EditText;

import com.tortano.keyboard.stubs.FeedbackFormServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import unnamed.LocaleStrings;

/** The feedback form validates, posts (BackgroundTask mode 1) and reports sent or failed. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest extends HomeTestBase {
    @Test
    public void validatesThenPostsAndReports() throws Exception {
        try (FeedbackFormServer server = new FeedbackFormServer("test")) {
            MainActivity activity = home();
            // The server refuses another form id: the send fails and the button comes back.
            activity.preferences.edit().putString("feedback_url", server.url() + "-other").commit();
            click(activity, "menu_19");
            EditText message = (EditText) tagged(activity, "feedback_message");
            EditText email = (EditText) tagged(activity, "feedback_email");
            Button send = (Button) tagged(activity, "feedback_send");
            // A message of only spaces counts as empty.
            message.setText("   ");
            click(activity, "feedback_send");
            assertEquals(LocaleStrings.get("en", "feedback_required"), message.getError().toString());
            message.setText("Works well");
            email.setText("not-an-address");
            click(activity, "feedback_send");
            assertEquals(LocaleStrings.get("en", "email_invalid"), email.getError().toString());
            email.setText("me@example.org");
            click(activity, "feedback_send");
            // Sending finishes in the background, so the outcome is awaited through its toast.
            waitForToast(LocaleStrings.get("en", "feedback_send_failed"));
            // Send is usable again after a failure, so the user can retry.
            assertTrue(send.isEnabled());

            // commit writes at once, so the next send reads the correct URL.
            activity.preferences.edit().putString("feedback_url", server.url()).commit();
            click(activity, "feedback_send");
            waitForToast(LocaleStrings.get("en", "feedback_sent"));
            assertEquals("Works well", server.submissions().get(0).get("message"));
            assertEquals("me@example.org", server.submissions().get(0).get("email"));
            assertNotNull("back home", tagged(activity, "menu_19"));
        }
    }

    /**
     * Polls up to 200 times at 25 ms (about 5 s), idling the looper so posted results can show
     * their toast. The final assert then reports the last toast seen if the wait ran out.
     */
    private static void waitForToast(String text) throws InterruptedException {
        for (int i = 0; i < 200 && !text.equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }
}

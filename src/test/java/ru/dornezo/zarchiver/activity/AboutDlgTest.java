/*
 * Robolectric test that opens the about screen from the main menu and follows its links. The menu
 * click only records the start intent, so the test builds the about activity from that intent
 * itself. The terms link must show a dialog on the spot, while the privacy link is polled for
 * because its view intent is sent later.
 */
package ru.dornezo.zarchiver.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.dornezo.zarchiver.Host;
import ru.dornezo.zarchiver.ZArchiver;

import xx.helldevs.hellarchiver.R;

@RunWith(RobolectricTestRunner.class)
public class AboutDlgTest {

    @Test
    public void aboutFromTheMainMenuShowsTheVersionTheTermsAndThePrivacyPolicy() throws Exception {
        Host.setUpStorage();
        ZArchiver za = Host.startMain();
        shadowOf(za).clickMenuItem(R.id.bAbout);
        AboutDlg a = Robolectric.buildActivity(AboutDlg.class, shadowOf(za).getNextStartedActivity()).setup().get();
        assertEquals("Version 1.0", ((TextView) a.findViewById(R.id.tvVersion)).getText().toString());

        a.findViewById(R.id.tvTerms).performClick();
        AlertDialog terms = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(terms.isShowing());
        assertEquals(a.getString(R.string.ABT_TERM_OF_SERVICE), shadowOf(terms).getTitle().toString());

        // the policy opens in a browser, started off the main thread
        a.findViewById(R.id.tvPrivacy).performClick();
        Intent[] view = new Intent[1];
        // The one-slot array lets the lambda hand the captured intent out; asserting waitFor's
        // result makes a timeout fail here instead of with a null on the next line.
        assertTrue(Host.waitFor(() -> (view[0] = shadowOf(a).getNextStartedActivity()) != null));
        assertEquals(Intent.ACTION_VIEW, view[0].getAction());
        assertEquals(a.getString(R.string.ABT_PRIVATE_POLICY_URL), view[0].getDataString());
    }
}

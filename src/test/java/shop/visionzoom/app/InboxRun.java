package shop.visionzoom.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.service.notification.StatusBarNotification;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.TestDriver;
import androidx.work.testing.WorkManagerTestInitHelper;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import site.SiteStub;

/**
 * The start (see README): the app against the site's stand-in, with Robolectric as Android and
 * this class doing the user's part. Not a test; the tests reuse its steps.
 * mvn -q test -Dtest=InboxRun -Dinbox=stubs/inbox.json -Drounds=2 -Dpause=30
 */
@RunWith(RobolectricTestRunner.class)
public class InboxRun {
    @Test
    public void run() throws Exception {
        try (SiteStub site = new SiteStub(Paths.get(System.getProperty("inbox", "stubs/inbox.json")))) {
            host();
            System.out.println("WebView loads " + loaded(launch(new Intent(Intent.ACTION_MAIN))));
            allow();
            signIn();
            int rounds = Integer.getInteger("rounds", 2);
            for (int i = 1; i <= rounds; i++) {
                if (i > 1) Thread.sleep(Integer.getInteger("pause", 30) * 1000L);
                runWork();
                System.out.println("After run " + i + " of the inbox check:");
                for (StatusBarNotification s : posted()) {
                    Notification n = s.getNotification();
                    System.out.println("  #" + s.getId() + " [" + n.getChannelId() + "] " + n.extras.get(Notification.EXTRA_TITLE)
                            + ": " + n.extras.get(Notification.EXTRA_TEXT) + " -> " + shadowOf(n.contentIntent).getSavedIntent().getData()
                            + (n.extras.containsKey(Notification.EXTRA_PICTURE) ? " (big-picture)" : " (big-text)"));
                }
            }
            StatusBarNotification[] all = posted();
            if (all.length == 0) return;
            all[all.length - 1].getNotification().contentIntent.send();
            Intent tapped = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            System.out.println("Tapping #" + all[all.length - 1].getId() + ": WebView loads " + loaded(launch(tapped)));
        }
    }

    /** WorkManager, started as the host does. */
    static void host() {
        WorkManagerTestInitHelper.initializeTestWorkManager(RuntimeEnvironment.getApplication());
    }

    static MainActivity launch(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    static String loaded(Activity a) {
        ViewGroup content = a.findViewById(android.R.id.content);
        return shadowOf((WebView) content.getChildAt(0)).getLastLoadedUrl();
    }

    /** The user's Allow on the notification prompt. */
    static void allow() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    /** Signing in on the site inside the WebView leaves its cookie. */
    static void signIn() {
        CookieManager.getInstance().setCookie(BuildConfig.SITE_URL, "session=42");
    }

    /** The system firing the scheduled "vm-inbox" work once. */
    static void runWork() throws Exception {
        UUID id = work().get(0).getId();
        TestDriver driver = WorkManagerTestInitHelper.getTestDriver(RuntimeEnvironment.getApplication());
        driver.setPeriodDelayMet(id);
        driver.setAllConstraintsMet(id);
    }

    /** The "vm-inbox" work as WorkManager holds it. */
    static List<WorkInfo> work() throws Exception {
        return WorkManager.getInstance(RuntimeEnvironment.getApplication()).getWorkInfosForUniqueWork("vm-inbox").get();
    }

    /** The notifications posted so far, by id. */
    static StatusBarNotification[] posted() {
        StatusBarNotification[] all = RuntimeEnvironment.getApplication()
                .getSystemService(NotificationManager.class).getActiveNotifications();
        Arrays.sort(all, Comparator.comparingInt(StatusBarNotification::getId));
        return all;
    }
}

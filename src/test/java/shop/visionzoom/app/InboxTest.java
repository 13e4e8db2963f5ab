package shop.visionzoom.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.service.notification.StatusBarNotification;

import androidx.work.WorkInfo;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import site.SiteStub;

@RunWith(RobolectricTestRunner.class)
public class InboxTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Path file;
    private SiteStub site;
    private MainActivity main;

    @Before
    public void start() throws Exception {
        file = tmp.newFile("inbox.json").toPath();
        items("{id: 1}");
        site = new SiteStub(file);
        InboxRun.host();
        main = InboxRun.launch(new Intent(Intent.ACTION_MAIN));
    }

    @After
    public void stop() {
        site.close();
    }

    private void items(String... json) throws Exception {
        Files.writeString(file, "[" + String.join(",", json) + "]");
    }

    private static String extra(StatusBarNotification s, String key) {
        return String.valueOf(s.getNotification().extras.get(key));
    }

    @Test
    public void launchLoadsSiteOrLinkSchedulesInboxOnceAndAsksToNotify() throws Exception {
        assertEquals(BuildConfig.SITE_URL, InboxRun.loaded(main));
        assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(main).getLastRequestedPermission().requestedPermissions);
        WorkInfo first = InboxRun.work().get(0);
        assertNotNull(first.getPeriodicityInfo());
        assertTrue(first.getTags().contains(InboxWorker.class.getName()));
        String link = BuildConfig.SITE_URL + "/invoices/7";
        assertEquals(link, InboxRun.loaded(InboxRun.launch(new Intent(Intent.ACTION_VIEW, Uri.parse(link)))));
        assertEquals(1, InboxRun.work().size());
        assertEquals(first.getId(), InboxRun.work().get(0).getId());
    }

    @Test
    public void createChannelsMakesSixWithPromoAtDefaultImportance() {
        NotificationManager nm = main.getSystemService(NotificationManager.class);
        Inbox.createChannels(main);
        assertEquals(6, nm.getNotificationChannels().size());
        for (String[] c : Inbox.CHANNELS) {
            NotificationChannel ch = nm.getNotificationChannel(c[0]);
            assertEquals(c[1], ch.getName());
            assertEquals(c[2], ch.getDescription());
            assertEquals("promo".equals(c[0]) ? NotificationManager.IMPORTANCE_DEFAULT
                    : NotificationManager.IMPORTANCE_HIGH, ch.getImportance());
        }
    }

    @Test
    public void firstRunOnlySetsMarkerThenNewItemsArePosted() throws Exception {
        InboxRun.allow();
        InboxRun.signIn();
        InboxRun.runWork();
        assertEquals(0, InboxRun.posted().length);
        items("{id: 1}", "{id: 2, channel: 'money', title: 'Invoice', body: 'Paid', link: 'https://visionzoom.shop/i/2'}",
                "{id: 3, channel: 'chat'}");
        InboxRun.runWork();
        assertEquals("after=1", site.query);
        assertEquals("session=42", site.cookie);
        StatusBarNotification[] posted = InboxRun.posted();
        assertEquals(2, posted.length);
        Notification n = posted[0].getNotification();
        assertEquals("money", n.getChannelId());
        assertEquals("chat", posted[1].getNotification().getChannelId());
        assertEquals("Invoice", extra(posted[0], Notification.EXTRA_TITLE));
        assertEquals("Paid", extra(posted[0], Notification.EXTRA_TEXT));
        assertEquals(R.drawable.ic_stat, n.getSmallIcon().getResId());
        assertNotNull(n.getLargeIcon());
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("https://visionzoom.shop/i/2", tap.getDataString());
    }

    @Test
    public void signedOutFailedForbiddenOrBackwardRunsPostNothingAndKeepTheMarker() throws Exception {
        InboxRun.runWork();
        assertNull(site.query); // not signed in: nothing asked
        InboxRun.signIn();
        InboxRun.runWork();
        items("{id: 1}", "{id: 2}");
        InboxRun.runWork(); // no permission: nothing posted, but the marker moves on to 2
        Files.writeString(file, "broken");
        InboxRun.runWork();
        assertEquals("after=2", site.query);
        items("{id: 1}"); // 200 again, with a smaller last
        InboxRun.runWork();
        assertEquals("after=2", site.query); // the 500 left the marker
        InboxRun.runWork();
        assertEquals("after=2", site.query); // the smaller last didn't move it back
        assertEquals(0, InboxRun.posted().length);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void bareItemGetsDefaultsAndOnlyDecodableImageGivesBigPicture() throws Exception {
        Files.copy(Paths.get("stubs/poster.png"), file.resolveSibling("poster.png"));
        Files.writeString(file.resolveSibling("broken.png"), "not an image");
        InboxRun.allow();
        InboxRun.signIn();
        InboxRun.runWork();
        items("{id: 1}", "{id: 2}", "{id: 3, image: 'https://visionzoom.shop/poster.png'}",
                "{id: 4, image: 'https://visionzoom.shop/broken.png'}");
        InboxRun.runWork();
        StatusBarNotification[] posted = InboxRun.posted();
        assertEquals("general", posted[0].getNotification().getChannelId());
        assertEquals("ویژن مدیا", extra(posted[0], Notification.EXTRA_TITLE));
        assertEquals(BuildConfig.SITE_URL + "/notifications",
                shadowOf(posted[0].getNotification().contentIntent).getSavedIntent().getDataString());
        String[] styles = {"BigTextStyle", "BigPictureStyle", "BigTextStyle"};
        for (int i = 0; i < 3; i++) {
            assertEquals("android.app.Notification$" + styles[i], extra(posted[i], Notification.EXTRA_TEMPLATE));
        }
    }
}

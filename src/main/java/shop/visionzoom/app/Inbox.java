/*
 * Polls the site's inbox endpoint with the WebView session cookie and turns each new item into a
 * system notification. check reads a cursor from private preferences and requests items after it.
 * It passes each item to show, then stores the larger of the old and returned cursors. show makes
 * sure the channels exist, builds a tap intent into MainActivity, and may replace the text style
 * with a picture fetched by download. check is synchronized, so overlapping callers cannot read
 * and write the cursor at the same time.
 */
package shop.visionzoom.app;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.webkit.CookieManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * هم‌گام‌سازی صندوق وب با اعلان گوشی.
 * با چک دوره‌ای، اعلان‌های تازهٔ کاربرِ وارد (بر پایهٔ کوکیِ درونِ WebView)
 * به گوشی هم می‌آد — با تصویر و لینک عمیق.
 */
public final class Inbox {

    /** کانال‌های اندرویدی. */
    static final String[][] CHANNELS = {
        {"general", "عمومی",            "اطلاعیه‌های عمومی ویژن مدیا"},
        {"project", "پروژه‌ها",         "سناریو، آفیش، محتوا و تیم"},
        {"money",   "مالی",            "فاکتور، پرداخت، رسید و کیف پول"},
        {"task",    "تسک‌ها",          "تسک‌های جدید و دستمزد"},
        {"chat",    "پیام‌ها",         "پیام‌ها و تیکت‌ها"},
        {"promo",   "تخفیف و جشنواره", "پیشنهادهای ویژه"},
    };

    private Inbox() {}

    /**
     * Called before every posted notification; creating a channel whose id already exists is
     * allowed by the platform. Below API 26 there are no channels to create.
     */
    static void createChannels(Context ctx) {
        // کانالِ تبلیغات اهمیت معمولی داره و بقیه اهمیت بالا؛ همه با نور LED به رنگ برند.
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        if (nm == null) return;
        for (String[] c : CHANNELS) {
            int imp = "promo".equals(c[0])
                    ? NotificationManager.IMPORTANCE_DEFAULT
                    : NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel ch = new NotificationChannel(c[0], c[1], imp);
            ch.setDescription(c[2]);
            ch.enableLights(true);
            ch.setLightColor(0xFF22C55E);
            nm.createNotificationChannel(ch);
        }
    }

    /**
     * All inbox state lives in this one private preferences file, and only the "last" cursor key
     * is used here.
     */
    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences("vm_inbox", Context.MODE_PRIVATE);
    }

    /**
     * یک چک رفت‌وبرگشتی. در اولین چک (وقتی last هنوز صفره) فقط علامت‌گذاری
     * می‌شه، نه نمایش؛ از همون لحظه فقط اعلان‌های جدید می‌آن.
     * @return تعداد اعلانِ تازه
     */
    static synchronized int check(Context ctx) {
        try {
            String cookie;
            try {
                // Any failure while reading the cookie is treated like having no cookie, so the
                // check quietly returns 0.
                cookie = CookieManager.getInstance().getCookie(BuildConfig.SITE_URL);
            } catch (Throwable ignore) {
                cookie = null;
            }
            if (cookie == null || cookie.isEmpty()) return 0; // هنوز وارد نشده
            SharedPreferences p = prefs(ctx);
            // The cursor defaults to 0; that value is sent as after=0 and also marks the first
            // sync below.
            long last = p.getLong("last", 0);
            URL url = new URL(BuildConfig.SITE_URL + "/api/app/inbox?after=" + last);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setRequestProperty("Cookie", cookie);
            conn.setRequestProperty("User-Agent", "VisionMediaApp/" + BuildConfig.VERSION_NAME);
            // Redirects are not followed, so a redirect comes back as its own code, counts as
            // failure, and leaves the cursor unchanged.
            conn.setInstanceFollowRedirects(false);
            if (conn.getResponseCode() != 200) return 0;
            StringBuilder sb = new StringBuilder();
            try (BufferedReader br = new BufferedReader(
                    new InputStreamReader(conn.getInputStream(), "UTF-8"))) {
                // Lines are joined without separators, which is harmless for JSON because raw
                // newlines there are only whitespace.
                String line;
                while ((line = br.readLine()) != null) sb.append(line);
            }
            JSONObject res = new JSONObject(sb.toString());
            // If the response has no "last" field, the current cursor is kept.
            long newLast = res.optLong("last", last);
            int shown = 0;
            JSONArray items = res.optJSONArray("items");
            // For example, on a first run with last 0 and a returned last of 57, nothing is shown
            // and 57 is saved; the next request then asks for after=57.
            if (items != null && last > 0) { // همگام‌سازیِ اولیه: نه نمایش اعلانِ کهنه
                for (int i = 0; i < items.length(); i++) {
                    if (show(ctx, items.getJSONObject(i))) shown++;
                }
            }
            // Math.max stops the cursor from moving backwards: a stored 57 and a returned 40 keeps
            // 57. The cursor advances even for items that show did not post.
            p.edit().putLong("last", Math.max(newLast, last)).apply();
            return shown;
        } catch (Exception e) {
            // Network, HTTP, or JSON errors return 0 and skip the cursor write, so the same range
            // is asked for again next time.
            return 0;
        }
    }

    /** نمایش یک اعلان تازه در مرکزِ اعلان‌ها. */
    private static boolean show(Context ctx, JSONObject n) {
        // On API 33 and above, nothing is posted without the runtime notification permission.
        if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(ctx,
                Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        createChannels(ctx);
        // The item id modulo Integer.MAX_VALUE serves as both the notification id and the
        // PendingIntent request code. For example, 2147483650 gives 3, and a missing id gives 0.
        // Ids that map to the same number replace each other.
        int notifId = (int) (n.optLong("id") % Integer.MAX_VALUE);
        String channel = n.optString("channel", "general");
        // لینکِ اعلان درونِ خودِ اپ باز می‌شه.
        String link = n.optString("link", BuildConfig.SITE_URL + "/notifications");
        Intent intent = new Intent(ctx, MainActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(link));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_UPDATE_CURRENT makes a later notification with the same request code overwrite the
        // stored link.
        PendingIntent pi = PendingIntent.getActivity(ctx, notifId, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        String title = n.optString("title", "ویژن مدیا");
        String msg = n.optString("body", "");
        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, channel)
            .setSmallIcon(R.drawable.ic_stat)
            .setColor(0xFF22C55E) // رنگ برند
            .setLargeIcon(BitmapFactory.decodeResource(ctx.getResources(), R.mipmap.ic_launcher))
            .setContentTitle(title).setContentText(msg)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
            .setAutoCancel(true).setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(pi);
        String image = n.optString("image", "");
        // A JSON null comes back from optString as the text "null", so it is excluded along with
        // the empty default.
        if (!image.isEmpty() && !"null".equals(image)) {
            // The download runs on the calling thread. If it yields no bitmap, the big-text style
            // set above stays in place.
            Bitmap bmp = download(image);
            if (bmp != null) {
                b.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bmp).setSummaryText(msg));
            }
        }
        try {
            // A SecurityException, for example when permission is revoked after the check above,
            // counts as not shown.
            NotificationManagerCompat.from(ctx).notify(notifId, b.build());
            return true;
        } catch (SecurityException e) {
            return false;
        }
    }

    private static Bitmap download(String url) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            // The image fetch uses its own 8-second timeouts and sends no cookie. Any exception
            // returns null, as does data that decodeStream cannot decode.
            c.setConnectTimeout(8000);
            c.setReadTimeout(8000);
            try (InputStream in = c.getInputStream()) {
                return BitmapFactory.decodeStream(in);
            }
        } catch (Exception e) {
            return null;
        }
    }
}

/*
 * Tests the app's self-update download against a real local HTTP server, and checks the page's
 * other downloads. setUp starts a loopback server whose request path picks the reply: a 404, an
 * HTML type, a tiny archive or the full one. It then launches MainActivity with notification
 * permission granted and fakes both the installed package's signature and what Android would read
 * from the saved APK. Each test starts a download from the page bridge or the WebView's
 * DownloadListener. awaitOutcome then idles the main looper until the background download has
 * ended in a toast or a started activity, and the test checks that toast or intent.
 */
package com.jalnevia.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.util.Pair;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;

import androidx.core.content.FileProvider;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** APK self-update over real HTTP, the install-permission round trip, page downloads. */
@RunWith(RobolectricTestRunner.class)
public class ApkUpdateTest {

    /**
     * Signature given to the installed app in setUp and, by default, to the downloaded archive, so
     * the default download passes the signature check; any other value makes it fail.
     */
    private static final Signature OURS = new Signature("0a0b0c");
    /**
     * Full-size response body, built once: a zip holding 1,100,000 random bytes, which deflate
     * cannot shrink, so the served file stays large, unlike the 1000-byte /small.apk that is
     * refused as too small.
     */
    private static final byte[] APK = zip(1_100_000);

    private HttpServer server;
    private String base;
    /**
     * Written on the server's handler thread and read on the test thread, hence volatile; it holds
     * only the most recent request's headers, so tests read it right after a single download.
     */
    private volatile Headers lastRequest;
    private MainActivity activity;
    private ShadowPackageManager packages;

    /**
     * Seed 7 yields the same bytes on every run. ByteArrayOutputStream does no real I/O, so the
     * IOException branch exists only to satisfy the checked exception and surfaces as an
     * AssertionError.
     */
    private static byte[] zip(int size) {
        byte[] content = new byte[size];
        new Random(7).nextBytes(content);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("classes.dex"));
            zip.write(content);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        return bytes.toByteArray();
    }

    /**
     * Builds a SigningInfo holding just the given signature, set through its Robolectric shadow.
     */
    private static SigningInfo signedBy(Signature signature) {
        SigningInfo info = new SigningInfo();
        shadowOf(info).setSignatures(new Signature[] {signature});
        return info;
    }

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the OS pick a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            lastRequest = exchange.getRequestHeaders();
            String path = exchange.getRequestURI().getPath();
            // Routing by path: /small.apk gets a 1000-byte zip, /page.apk an HTML content type and
            // /missing.apk a 404 status; every path except /small.apk, /missing.apk included,
            // sends the full APK bytes with a fixed Content-Length.
            byte[] body = path.equals("/small.apk") ? zip(1000) : APK;
            exchange.getResponseHeaders().set("Content-Type",
                    path.equals("/page.apk") ? "text/html" : "application/vnd.android.package-archive");
            exchange.sendResponseHeaders(path.equals("/missing.apk") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        // androidx FileProvider caches its roots per authority; Robolectric gives each test new folders.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();

        // Granted before launch so MainActivity opens no notification permission request, as
        // NotificationPermissionTest shows for a launch with the permission already granted.
        AppTest.grantNotificationPermission();
        activity = AppTest.launch().get();
        packages = shadowOf(activity.getPackageManager());
        // Gives the installed package a signature to compare the archive's signature against.
        packages.getInternalMutablePackageInfo("com.jalnevia.shop").signingInfo = signedBy(OURS);
        // Default is installs allowed, so a good download goes straight to the installer;
        // installPermissionRoundTrip turns this off.
        packages.setCanRequestPackageInstalls(true);
        // Default archive: this package, version code 2 (AppTest shows the installed app reporting
        // 1), signed with OURS.
        archiveReadsAs("com.jalnevia.shop", 2, OURS);
    }

    @After
    public void tearDown() {
        // Delay 0 stops the server at once instead of waiting for open exchanges.
        server.stop(0);
    }

    /** What Android would read from the downloaded file (Robolectric can't read APK signatures). */
    private void archiveReadsAs(String packageName, long versionCode, Signature signature) {
        PackageInfo archive = new PackageInfo();
        archive.packageName = packageName;
        archive.setLongVersionCode(versionCode);
        archive.signingInfo = signedBy(signature);
        File apk = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "app-update.apk");
        packages.setPackageArchiveInfo(apk.getAbsolutePath(), archive);
    }

    /** Idles the main thread until the download thread has ended in a toast or a started activity. */
    private String awaitOutcome(int toastsBefore) throws InterruptedException {
        // Up to 1000 rounds of 10 ms, about ten seconds; on timeout it still returns the latest
        // toast and leaves the verdict to the test's assertions.
        for (int i = 0; i < 1000; i++) {
            // Toasts and activity starts posted from the download thread only run when the main
            // looper is idled.
            shadowOf(Looper.getMainLooper()).idle();
            // Done once the running flag is clear and either at least two toasts beyond
            // toastsBefore have shown (toastsBefore = 3 waits for a count of 5) or an activity was
            // started; peek leaves that intent for the test to take.
            if (!activity.apkDownloadRunning.get() && (ShadowToast.shownToastCount() > toastsBefore + 1
                    || shadowOf(activity).peekNextStartedActivity() != null)) {
                break;
            }
            Thread.sleep(10);
        }
        return ShadowToast.getTextOfLatestToast();
    }

    private String downloadFromPage(String path) throws InterruptedException {
        // Counted before the call so awaitOutcome only reacts to toasts from this download.
        int toasts = ShadowToast.shownToastCount();
        AppTest.bridge(AppTest.webView(activity)).downloadApk(base + path);
        return awaitOutcome(toasts);
    }

    private static void assertInstallerStarted(Intent install) {
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The file is handed over as a content URI under the app's FileProvider authority, and the
        // read grant lets the installer open it.
        assertTrue(install.getData().toString().startsWith("content://com.jalnevia.shop.fileprovider/"));
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void pageDownloadsGoodApkAndOpensInstaller() throws Exception {
        // A cookie set for the server's URL must reach the download request, and its User-Agent
        // must equal the WebView's, so the download reuses the page's session.
        CookieManager.getInstance().setCookie(base, "session=abc");
        downloadFromPage("/app.apk");
        assertInstallerStarted(shadowOf(activity).getNextStartedActivity());
        assertTrue(lastRequest.getFirst("Cookie").contains("session=abc"));
        assertEquals(AppTest.webView(activity).getSettings().getUserAgentString(), lastRequest.getFirst("User-Agent"));
    }

    @Test
    public void badDownloadsAreRefusedWithTheirToast() throws Exception {
        // The bad cases run one after another on the same activity; the archive is re-registered
        // before the last two, so first only the package name and then only the signature is
        // wrong.
        assertEquals("HTTP 404 al descargar APK", downloadFromPage("/missing.apk"));
        assertEquals("El servidor no devolvió un APK (tipo text/html)", downloadFromPage("/page.apk"));
        assertEquals("Archivo APK demasiado pequeño; reintenta la descarga.", downloadFromPage("/small.apk"));
        archiveReadsAs("com.other.app", 2, OURS);
        assertEquals("El APK no corresponde a EXAMPLESHOP (com.other.app)", downloadFromPage("/app.apk"));
        archiveReadsAs("com.jalnevia.shop", 2, new Signature("0d0e0f"));
        assertEquals("La firma del APK no coincide con la aplicación instalada.", downloadFromPage("/app.apk"));
        // None of the five refusals may have opened the installer.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void installPermissionRoundTrip() throws Exception {
        // With installs not allowed, the download first sends the user to the unknown-sources
        // settings screen for this package.
        packages.setCanRequestPackageInstalls(false);
        downloadFromPage("/app.apk");
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:com.jalnevia.shop", settings.getDataString());
        // Cancelled while installs are still not allowed, so the app reports the missing
        // permission in a toast.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Sin permiso de instalación"));

        downloadFromPage("/app.apk");
        settings = shadowOf(activity).getNextStartedActivity();
        // Permission is granted before the result arrives: even with RESULT_CANCELED the installer
        // starts, so the outcome follows the permission and not the result code.
        packages.setCanRequestPackageInstalls(true);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertInstallerStarted(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void downloadListenerRoutesApkInlineAndAttachment() throws Exception {
        DownloadListener listener = shadowOf(AppTest.webView(activity)).getDownloadListener();
        int toasts = ShadowToast.shownToastCount();
        // An APK URL announced with a generic octet-stream type still ends at the in-app
        // installer.
        listener.onDownloadStart(base + "/app.apk", "PageAgent", null, "application/octet-stream", APK.length);
        awaitOutcome(toasts);
        assertInstallerStarted(shadowOf(activity).getNextStartedActivity());

        // Reset so the request counts below start from zero.
        ShadowDownloadManager.reset();
        ShadowDownloadManager downloads =
                shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
        // An inline PDF is not queued; a zip with no disposition and a PDF marked as attachment
        // each add one request.
        listener.onDownloadStart(base + "/menu.pdf", "PageAgent", "inline", "application/pdf", 10);
        assertEquals(0, downloads.getRequestCount());
        listener.onDownloadStart(base + "/photos.zip", "PageAgent", null, "application/zip", 10);
        assertEquals(1, downloads.getRequestCount());

        CookieManager.getInstance().setCookie(base, "session=abc");
        listener.onDownloadStart(base + "/bill.pdf", "PageAgent", "attachment; filename=\"bill.pdf\"",
                "application/pdf", 10);
        assertEquals(2, downloads.getRequestCount());
        // Index 1 is the second queued request, the attachment: it carries the WebView cookie and
        // the user agent passed to the listener, is saved under the public Download folder by its
        // file name, and notifies when complete.
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(1));
        List<Pair<String, String>> headers = request.getRequestHeaders();
        assertTrue(headers.contains(Pair.create("Cookie", "session=abc")));
        assertTrue(headers.contains(Pair.create("User-Agent", "PageAgent")));
        assertTrue(request.getDestination().getPath().endsWith("/Download/bill.pdf"));
        assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED, request.getNotificationVisibility());
    }
}

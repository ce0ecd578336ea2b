/*
 * Hosts the Capacitor WebView, installs the JavaScript bridge, and handles file downloads, APK
 * self-updates and notification permission. onCreate registers two activity-result launchers
 * before the activity starts and asks for notification permission once, storing that fact in
 * shared preferences. onStart rebinds the bridge, cookie policy, download listener and page marker
 * on every start. An APK update flows from the download listener or the bridge into
 * downloadAndInstallApk on a background thread, then downloadUrlToFile and validateApkFile.
 * promptInstallApk follows on the UI thread, detouring through the install-permission screen and
 * resuming via pendingInstallApkPath. Other downloads go to the system DownloadManager.
 */
package com.jalnevia.shop;

import android.Manifest;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.pm.PackageInfoCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class MainActivity extends BridgeActivity {

    private static final String TAG = "JalneviaApkUpdate";
    static final String PREFS_NAME = "jalnevia_prefs";
    private static final String PREF_POST_NOTIF_REQUESTED = "post_notifications_requested";
    /**
     * Size floor of 1,000,000 bytes, checked both after download and during validation; anything
     * smaller is treated as truncated or as an error page.
     */
    private static final long MIN_APK_BYTES = 1_000_000L;

    /**
     * Only one APK download runs at a time; set by compareAndSet on start and cleared in the
     * worker's finally block.
     */
    final AtomicBoolean apkDownloadRunning = new AtomicBoolean(false);
    private SharedPreferences prefs;
    private ActivityResultLauncher<String> notificationPermissionLauncher;
    private ActivityResultLauncher<Intent> unknownSourcesLauncher;
    /**
     * Set when install permission is missing, and consumed and cleared by the
     * unknownSourcesLauncher callback.
     */
    private String pendingInstallApkPath;

    static boolean wasNotificationPermissionRequested(@Nullable SharedPreferences prefs) {
        // A null preferences object counts as never asked.
        return prefs != null && prefs.getBoolean(PREF_POST_NOTIF_REQUESTED, false);
    }

    static boolean isNotificationPermissionGranted(@NonNull MainActivity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true;
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Tests run in order: URL path, then MIME type, then the guessed file name. Example: URL
     * ".../get?id=3", type application/octet-stream, disposition attachment; filename="x.apk"
     * fails the first two tests, but the guessed name is x.apk, so the result is true.
     */
    private static boolean isApkUpdateDownload(String url, String mimetype, String contentDisposition) {
        if (url != null) {
            String lower = url.toLowerCase();
            if (lower.contains("/jalnevia/app/android.apk") || lower.endsWith(".apk")) {
                return true;
            }
        }
        if (mimetype != null && mimetype.contains("vnd.android.package-archive")) {
            return true;
        }
        String fileName = URLUtil.guessFileName(url, contentDisposition, mimetype);
        return fileName != null && fileName.toLowerCase().endsWith(".apk");
    }

    private static boolean isInlineContentDisposition(String contentDisposition) {
        if (contentDisposition == null) return false;
        // Any disposition containing "inline", such as "inline; filename=a.pdf", makes the
        // listener leave the download to the WebView.
        return contentDisposition.toLowerCase().contains("inline");
    }

    private void hardenWebView(WebView webView) {
        CookieManager cookies = CookieManager.getInstance();
        cookies.setAcceptCookie(true);
        // First-party cookies stay on for the session, third-party cookies are refused, and flush
        // writes the current state to storage.
        cookies.setAcceptThirdPartyCookies(webView, false);
        cookies.flush();

        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setJavaScriptEnabled(true);

        // Runs on every onStart, so the old registration is dropped before a bridge bound to this
        // activity and WebView is added.
        webView.removeJavascriptInterface("JalneviaAndroid");
        webView.addJavascriptInterface(
                new JalneviaAndroidBridge(this, webView),
                "JalneviaAndroid"
        );
        webView.setDownloadListener(createDownloadListener());
        injectNativeAppMarker(webView);
    }

    /** Marks loaded pages as running inside the native app. */
    private void injectNativeAppMarker(WebView webView) {
        // Every step is harmless to repeat, which matters because the script can run twice on one
        // page: at document start and again through evaluateJavascript.
        final String script =
                "(function(){try{window.jalneviaIsCapacitorApp=function(){return true;};"
                        + "document.documentElement.classList.add('jalnevia-capacitor-app');"
                        + "if(document.body){document.body.classList.add('jalnevia-capacitor-app');}"
                        + "}catch(e){}})();";
        // The document-start script runs before page scripts on later loads, but only for the two
        // listed origins. An IllegalArgumentException from registration is ignored, so the one-off
        // injection below still runs.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            try {
                Set<String> allowedOrigins = new LinkedHashSet<>();
                allowedOrigins.add("https://shop.example");
                allowedOrigins.add("https://www.shop.example");
                WebViewCompat.addDocumentStartJavaScript(webView, script, allowedOrigins);
            } catch (IllegalArgumentException ignored) {
            }
        }
        try {
            // Marks the page that is already loaded, which the document-start registration does
            // not reach.
            webView.evaluateJavascript(script, null);
        } catch (Exception ignored) {
        }
    }

    /**
     * Entry used by the bridge; it reaches the same guarded worker as the download listener.
     */
    void startApkDownload(String url, String userAgent) {
        downloadAndInstallApk(url, userAgent);
    }

    private DownloadListener createDownloadListener() {
        return (url, userAgent, contentDisposition, mimetype, contentLength) -> {
            // The APK test comes first, so an APK served inline still goes to the in-app updater.
            // Inline non-APK content is left to the WebView, and everything else goes to
            // DownloadManager.
            if (isApkUpdateDownload(url, mimetype, contentDisposition)) {
                downloadAndInstallApk(url, userAgent);
                return;
            }
            if (isInlineContentDisposition(contentDisposition)) {
                return;
            }
            enqueuePublicDownload(url, userAgent, contentDisposition, mimetype, false);
        };
    }

    private void downloadAndInstallApk(String url, String userAgent) {
        // A second request while one is running returns silently, without a toast.
        if (!apkDownloadRunning.compareAndSet(false, true)) return;
        Toast.makeText(this, "Descargando actualización…", Toast.LENGTH_SHORT).show();
        new Thread(() -> {
            // Fixed file name in the app-specific external Downloads folder; a previous file is
            // removed so stale bytes cannot be validated. If removal fails, FileOutputStream still
            // truncates the file when opening it.
            File outFile = new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "app-update.apk");
            try {
                File parent = outFile.getParentFile();
                if (parent != null && !parent.exists() && !parent.mkdirs()) {
                    throw new IOException("No se pudo crear carpeta de descarga");
                }
                if (outFile.exists() && !outFile.delete()) {
                    Log.w(TAG, "No se pudo borrar APK previo");
                }
                downloadUrlToFile(url, userAgent, outFile);
                validateApkFile(outFile);
                // Installation must start on the UI thread because it shows toasts and starts
                // activities.
                runOnUiThread(() -> promptInstallApk(outFile));
            } catch (Exception e) {
                Log.e(TAG, "APK download/install failed", e);
                // The helpers throw IOExceptions with user-facing Spanish messages, which are
                // shown as-is; the generic text covers a null message.
                String msg = e.getMessage() != null ? e.getMessage() : "No se pudo instalar la actualización";
                runOnUiThread(() -> Toast.makeText(this, msg, Toast.LENGTH_LONG).show());
            } finally {
                apkDownloadRunning.set(false);
            }
        }).start();
    }

    private void downloadUrlToFile(String url, String userAgent, File outFile) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setInstanceFollowRedirects(true);
        // 30 s to connect and 180 s allowed between reads, enough for a large file on a slow link.
        connection.setConnectTimeout(30_000);
        connection.setReadTimeout(180_000);
        if (userAgent != null) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        // Asks for uncompressed bytes so the byte count can match Content-Length; a compressed
        // body would make the totals differ.
        connection.setRequestProperty("Accept-Encoding", "identity");

        // WebView cookies are forwarded so downloads that need the logged-in session succeed.
        String cookie = CookieManager.getInstance().getCookie(url);
        if (cookie != null) {
            connection.setRequestProperty("Cookie", cookie);
        }
        connection.connect();

        int status = connection.getResponseCode();
        // Only 4xx and 5xx are rejected here; redirects were followed above.
        if (status >= 400) {
            connection.disconnect();
            throw new IOException("HTTP " + status + " al descargar APK");
        }

        String contentType = connection.getContentType();
        if (contentType != null) {
            String lower = contentType.toLowerCase();
            // An HTML or JSON body is usually an error or login page, so it is rejected before
            // anything is written.
            if (lower.contains("text/html") || lower.contains("application/json")) {
                connection.disconnect();
                throw new IOException("El servidor no devolvió un APK (tipo " + contentType + ")");
            }
        }

        // -1 when the header is absent; then only the size floor applies. Example: expected
        // 25,000,000, stream ends at 24,000,000, so the file is deleted and "24000000 de 25000000"
        // is reported.
        long expected = connection.getContentLengthLong();
        long total = 0L;
        try (InputStream in = connection.getInputStream();
             FileOutputStream out = new FileOutputStream(outFile)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                total += read;
            }
            out.flush();
        } finally {
            connection.disconnect();
        }

        if (expected > 0 && total != expected) {
            //noinspection ResultOfMethodCallIgnored
            outFile.delete();
            throw new IOException("Descarga incompleta (" + total + " de " + expected + " bytes). Reintenta.");
        }
        if (total < MIN_APK_BYTES) {
            //noinspection ResultOfMethodCallIgnored
            outFile.delete();
            throw new IOException("Archivo APK demasiado pequeño; reintenta la descarga.");
        }
    }

    private void validateApkFile(File apk) throws IOException {
        // Cheap checks run first (size, the "PK" header, the ZIP end record), and only then the
        // PackageManager parse.
        if (!apk.exists() || apk.length() < MIN_APK_BYTES) {
            throw new IOException("Archivo APK inválido o incompleto");
        }
        try (FileInputStream fis = new FileInputStream(apk)) {
            byte[] magic = new byte[2];
            if (fis.read(magic) != 2 || magic[0] != 'P' || magic[1] != 'K') {
                throw new IOException("El archivo descargado no es un APK válido");
            }
        }
        if (!zipHasCentralDirectory(apk)) {
            throw new IOException("APK incompleto (ZIP dañado). Reintenta la descarga.");
        }

        PackageManager pm = getPackageManager();
        // Android 9+ asks for signingInfo, older versions for the signatures array; the same flags
        // are used for the archive and the installed package so signedBySameCertificate compares
        // like with like.
        @SuppressWarnings("deprecation")
        int sigFlags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? PackageManager.GET_SIGNING_CERTIFICATES
                : PackageManager.GET_SIGNATURES;
        PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), sigFlags);
        if (archive == null || archive.packageName == null) {
            throw new IOException("Android no pudo leer el APK. Descarga incompleta o archivo dañado.");
        }
        // The update must carry this app's own package name.
        if (!getPackageName().equals(archive.packageName)) {
            throw new IOException("El APK no corresponde a EXAMPLESHOP (" + archive.packageName + ")");
        }

        long newCode = PackageInfoCompat.getLongVersionCode(archive);
        try {
            PackageInfo installed = pm.getPackageInfo(getPackageName(), sigFlags);
            long currentCode = PackageInfoCompat.getLongVersionCode(installed);
            // An equal version code passes and a lower one fails: with 42 installed, 42 is
            // accepted and 41 rejected.
            if (newCode < currentCode) {
                throw new IOException("La versión descargada es anterior a la instalada.");
            }
            if (!signedBySameCertificate(installed, archive)) {
                throw new IOException("La firma del APK no coincide con la aplicación instalada.");
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        Log.i(TAG, "APK OK package=" + archive.packageName + " versionCode=" + newCode + " size=" + apk.length());
    }

    @SuppressWarnings("deprecation")
    private static boolean signedBySameCertificate(PackageInfo installed, PackageInfo archive) {
        Signature[] installedSigners;
        Signature[] archiveSigners;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Every installed signer must appear among the archive's signers. For a single-signer
            // archive the signing-certificate history is used, so a rotated key whose lineage
            // includes the installed certificate passes: installed [A], history [A, B] gives true.
            if (installed.signingInfo == null || archive.signingInfo == null) return false;
            installedSigners = installed.signingInfo.getApkContentsSigners();
            archiveSigners = archive.signingInfo.hasMultipleSigners()
                    ? archive.signingInfo.getApkContentsSigners()
                    : archive.signingInfo.getSigningCertificateHistory();
        } else {
            installedSigners = installed.signatures;
            archiveSigners = archive.signatures;
        }
        // Missing or empty signer lists on either side count as a mismatch.
        if (installedSigners == null || installedSigners.length == 0 || archiveSigners == null || archiveSigners.length == 0) return false;
        return Arrays.asList(archiveSigners).containsAll(Arrays.asList(installedSigners));
    }

    /** Minimal check that ZIP/APK has an End Of Central Directory (truncated downloads fail here). */
    private static boolean zipHasCentralDirectory(File apk) {
        try (RandomAccessFile raf = new RandomAccessFile(apk, "r")) {
            long len = raf.length();
            if (len < 22) {
                return false;
            }
            // A ZIP end record is 22 bytes plus a comment of at most 65,535 bytes, so only the
            // last 65,557 bytes are read; for a 10,000,000-byte file the read starts at byte
            // 9,934,443.
            long scan = Math.min(len, 65_535L + 22L);
            raf.seek(len - scan);
            byte[] tail = new byte[(int) scan];
            raf.readFully(tail);
            // Starts at the last offset where a full 22-byte record fits and walks backward, so
            // the record nearest the end is found first.
            for (int i = tail.length - 22; i >= 0; i--) {
                if (tail[i] == 0x50 && tail[i + 1] == 0x4b && tail[i + 2] == 0x05 && tail[i + 3] == 0x06) {
                    return true;
                }
            }
            return false;
        } catch (IOException e) {
            return false;
        }
    }

    private void promptInstallApk(File apkFile) {
        // On Android 8+ without install permission, the path is saved and the settings screen is
        // opened; the launcher callback in onCreate resumes the install.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (!getPackageManager().canRequestPackageInstalls()) {
                pendingInstallApkPath = apkFile.getAbsolutePath();
                Toast.makeText(this,
                        "Activa «Permitir de esta fuente» para instalar la actualización",
                        Toast.LENGTH_LONG).show();
                Intent settings = new Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + getPackageName())
                );
                try {
                    unknownSourcesLauncher.launch(settings);
                } catch (Exception e) {
                    startActivity(settings);
                }
                return;
            }
        }
        launchPackageInstaller(apkFile);
    }

    private void launchPackageInstaller(File apkFile) {
        try {
            // The authority must match the FileProvider declared for "<package>.fileprovider"; a
            // content URI with a read grant lets the installer open a file in app storage.
            Uri contentUri = FileProvider.getUriForFile(
                    this,
                    getPackageName() + ".fileprovider",
                    apkFile
            );
            Intent install = new Intent(Intent.ACTION_VIEW);
            install.setDataAndType(contentUri, "application/vnd.android.package-archive");
            // The ClipData repeats the URI so the read-permission grant also covers it.
            install.setClipData(ClipData.newRawUri("", contentUri));
            install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(install);
        } catch (Exception e) {
            // Any failure in building or starting the install intent falls back to manual-install
            // instructions.
            Log.e(TAG, "promptInstallApk failed", e);
            Toast.makeText(this,
                    "Abre shop.example/app en Chrome, descarga el APK e instálalo. "
                            + "Si falla, desinstala EXAMPLESHOP e instala de nuevo.",
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * HTTP downloads for non-APK files: public Downloads + visible notification.
     * APK updates use {@link #startApkDownload(String, String)} / {@link #downloadAndInstallApk} only.
     */
    private void enqueuePublicDownload(
            String url,
            String userAgent,
            String contentDisposition,
            String mimetype,
            boolean apkUpdate
    ) {
        try {
            String fileName = URLUtil.guessFileName(url, contentDisposition, mimetype);
            // Fallback names are used when no name can be guessed from the URL, headers and type.
            if (fileName == null || fileName.isEmpty()) {
                fileName = apkUpdate ? "example-store.apk" : "example-download";
            }

            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            request.setMimeType(mimetype);
            request.setTitle("EXAMPLESHOP");
            request.setDescription("Descargando archivo…");
            request.setNotificationVisibility(
                    DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
            );
            // DownloadManager performs the transfer itself, saves to the public Downloads folder
            // and shows a notification when done.
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
            request.setAllowedOverMetered(true);
            request.setAllowedOverRoaming(true);

            String cookies = CookieManager.getInstance().getCookie(url);
            if (cookies != null) {
                request.addRequestHeader("Cookie", cookies);
            }
            if (userAgent != null) {
                request.addRequestHeader("User-Agent", userAgent);
            }
            // Uncompressed transfer is also requested for URLs that contain ".apk".
            if (apkUpdate || (url != null && url.toLowerCase().contains(".apk"))) {
                request.addRequestHeader("Accept-Encoding", "identity");
            }

            DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            // If the service is unavailable, nothing is enqueued and no message is shown.
            if (dm != null) {
                dm.enqueue(request);
            }
        } catch (Exception e) {
            Log.e(TAG, "enqueuePublicDownload failed", e);
            Toast.makeText(this, "No se pudo descargar el archivo", Toast.LENGTH_LONG).show();
        }
    }

    private void requestNotificationPermissionIfFirstLaunch() {
        // Asks once per install: the flag is set at once when no dialog is needed (below Android
        // 13 or already granted), and otherwise by the launcher callback after the user answers.
        if (prefs.getBoolean(PREF_POST_NOTIF_REQUESTED, false)) return;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            prefs.edit().putBoolean(PREF_POST_NOTIF_REQUESTED, true).apply();
            return;
        }
        if (isNotificationPermissionGranted(this)) {
            prefs.edit().putBoolean(PREF_POST_NOTIF_REQUESTED, true).apply();
            return;
        }
        notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
    }

    /** User-initiated request from web (never called on app open). */
    void requestNotificationPermissionFromJs() {
        // Below Android 13 there is no permission dialog, so the settings screen is opened
        // instead; if permission is already granted, nothing happens.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            openNotificationSettingsFromActivity();
            return;
        }
        if (isNotificationPermissionGranted(this)) return;
        notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
    }

    void openNotificationSettingsFromActivity() {
        Intent intent = new Intent();
        // Android 8+ opens this app's notification settings; older versions open the app details
        // screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
        } else {
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", getPackageName(), null));
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(intent);
        } catch (Exception e) {
            // If the first screen cannot be opened, the app details screen is tried; an exception
            // from this fallback is not caught.
            Intent fallback = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            fallback.setData(Uri.fromParts("package", getPackageName(), null));
            fallback.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(fallback);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Remote WebView debugging stays disabled.
        WebView.setWebContentsDebuggingEnabled(false);

        prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Both launchers are registered before super.onCreate, because registerForActivityResult
        // must run before the activity is started.
        notificationPermissionLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestPermission(),
                granted -> prefs.edit().putBoolean(PREF_POST_NOTIF_REQUESTED, true).apply()
        );
        unknownSourcesLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // A null path means no install was waiting on this result.
                    if (pendingInstallApkPath == null) return;
                    File pending = new File(pendingInstallApkPath);
                    // Cleared before the checks so a later result cannot reinstall the same file.
                    pendingInstallApkPath = null;
                    // The user came back without granting install permission, so the install is
                    // dropped with a hint.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                            && !getPackageManager().canRequestPackageInstalls()) {
                        Toast.makeText(this, "Sin permiso de instalación. Actívalo en Ajustes e inténtalo de nuevo.", Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The file may have been removed while the user was in settings.
                    if (pending.isFile()) {
                        launchPackageInstaller(pending);
                    }
                }
        );
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate, with prefs and the launcher already set up.
        requestNotificationPermissionIfFirstLaunch();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reapplied on every start; the bridge or its WebView may still be null, in which case
        // nothing is done.
        Bridge bridge = getBridge();
        if (bridge != null && bridge.getWebView() != null) {
            hardenWebView(bridge.getWebView());
        }
    }

    @Override
    public void onPause() {
        // Cookies are flushed before pausing so the session survives if the process is killed in
        // the background.
        CookieManager.getInstance().flush();
        super.onPause();
    }
}

/*
 * Checks the settings screen through Robolectric: options chosen on screen must persist in
 * AppStore across a restart, and the update flow must fetch a signed feed from a local file
 * server, download and verify the archive, and hand it to the system installer. publish() has to
 * run before a check, since it writes the feed and registers what the package manager reports for
 * the archive at both cache paths. settings() opens the tab and can save the feed address, after
 * which a manual check or the scheduled job can run. The last test also follows the job's
 * notification back into the activity.
 */
package com.ixdaza.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.graphics.drawable.ColorDrawable;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ixdaza.stubs.FileServer;
import com.ixdaza.stubs.Host;
import com.ixdaza.stubs.UpdateSigner;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /** The light theme's background and its colour of a chosen option. */
    private static final int LIGHT = 0xFFF4F6F8, CHOSEN = 0xFF15803D;
    /**
     * Its root is the served directory and also holds app.apk.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private Context context;
    private FileServer server;
    /**
     * The archive offered as an update; the install test compares these bytes with what the
     * installer is given.
     */
    private File apk;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, true);
        Host.signed(context);
        server = Ui.serve(folder.getRoot());
        apk = folder.newFile("app.apk");
        // Plain text is enough here, since version and signer come from the package info publish
        // registers, not from these bytes.
        Files.write(apk.toPath(), "the 0.2.8 package".getBytes());
    }

    @After
    public void tearDown() {
        server.close();
    }

    private String url(String name) {
        return "https://updates.example.test:" + server.port() + "/" + name;
    }

    /** Serves a signed latest.json for app.apk, and tells the package manager what the archive holds. */
    private void publish(String version, long code) throws Exception {
        // The feed names version, version code, download address and expected signer digest,
        // signed for app.apk.
        Files.write(new File(folder.getRoot(), "latest.json").toPath(),
                UpdateSigner.signedFeed(apk, version, code, url("app.apk"), Host.signerSha256()));
        PackageInfo info = new PackageInfo();
        info.packageName = context.getPackageName();
        info.versionName = version;
        // The code decides newer or current: 28 is offered as an update, while 27 matches the
        // installed 0.2.7.
        info.setLongVersionCode(code);
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.minSdkVersion = 26;
        info.signingInfo = new SigningInfo();
        // The archive's signer is the certificate whose digest the feed names, so the signature
        // check passes.
        shadowOf(info.signingInfo).setSignatures(new Signature[]{new Signature(Host.signerCertificate())});
        // Registered at both cache paths, so the archive reads the same while still a partial
        // download and once kept as the verified file.
        for (String name : new String[]{"download.part", "verified-update.apk"}) {
            File file = new File(new File(context.getCacheDir(), "updates"), name);
            shadowOf(context.getPackageManager()).setPackageArchiveInfo(file.getAbsolutePath(), info);
        }
    }

    /** Opens the settings and saves the feed address, as a user does. */
    private static MainActivity settings(MainActivity activity, String feed) throws Exception {
        // A null feed only opens the settings tab.
        Ui.click(activity, "Настройки");
        if (feed != null) {
            Ui.type(activity, "https://…/latest.json", feed);
            Ui.click(activity, "Сохранить адрес");
        }
        return activity;
    }

    private static int color(MainActivity activity, String text) {
        // Current text colour of the view showing text; the restart test compares it with CHOSEN.
        return ((TextView) Ui.find(activity.getWindow().getDecorView(), text)).getCurrentTextColor();
    }

    @Test
    public void settingsChangedOnScreenAreKeptAfterARestart() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = settings(controller.get(), null);
        // Each click sets one option: light theme, TCP checks, an 8 s timeout, the checkbox for
        // checks after a refresh, and the TV layout on.
        for (String option : new String[]{"Светлая", "TCP", "8 с", "Проверять серверы после обновления подписки", "Вкл."}) {
            Ui.click(activity, option);
        }
        // The theme applies at once, before any restart.
        assertEquals(LIGHT, ((ColorDrawable) activity.getWindow().getDecorView().getBackground()).getColor());
        // Read before the restart so the HWID shown afterwards can be compared with it.
        String hwid = AppStore.get(context).hwid();

        Host.restart();
        // recreate() builds a new activity, so everything it shows comes back from the store.
        activity = settings(controller.recreate().get(), null);
        JSONObject kept = AppStore.get(context).settings();
        assertEquals("light", kept.getString("theme"));
        assertEquals("tcp", kept.getString("pingMethod"));
        // The 8 с option is kept as milliseconds.
        assertEquals(8000, kept.getInt("pingTimeoutMs"));
        // The checkbox click turned this setting off.
        assertFalse(kept.getBoolean("pingAfterRefresh"));
        assertEquals("on", kept.getString("tvLayout"));
        // Every chosen option is drawn in the chosen colour.
        for (String option : new String[]{"Светлая", "TCP", "8 с", "Вкл."}) assertEquals(option, CHOSEN, color(activity, option));
        assertFalse(((CheckBox) Ui.find(activity.getWindow().getDecorView(), "Проверять серверы после обновления подписки")).isChecked());
        assertTrue(Ui.shows(activity, "Версия 0.2.7"));
        assertTrue(Ui.shows(activity, "HWID: " + hwid));
    }

    @Test
    public void checksDownloadsAndHandsTheVerifiedApkToTheInstaller() throws Exception {
        publish("0.2.8", 28);
        MainActivity activity = settings(Robolectric.buildActivity(MainActivity.class).setup().get(), url("latest.json"));
        Ui.awaitText(activity, "Адрес сохранён");
        Ui.click(activity, "Проверить обновления");
        // Download and verification have both finished, leaving the client in the ready state.
        Ui.awaitText(activity, "Версия 0.2.8 скачана и проверена");
        assertEquals("ready", UpdateClient.get(context).state().status);

        Ui.click(activity, "Установить");
        Ui.await("the installer", () -> shadowOf(activity).peekNextStartedActivity() != null);
        // The intent views the provider's URI as an APK and grants read access, so the installer
        // can open it.
        Intent installer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals(UpdateContentProvider.uri(context), installer.getData());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Reading through the content resolver must give exactly the bytes written to app.apk.
        try (InputStream served = context.getContentResolver().openInputStream(installer.getData())) {
            assertArrayEquals(Files.readAllBytes(apk.toPath()), served.readAllBytes());
        }
    }

    @Test
    public void aBadAddressOrACurrentReleaseIsRefusedOnScreen() throws Exception {
        // A plain-HTTP feed address is refused and nothing is saved, so the feed address stays
        // empty.
        MainActivity activity = settings(Robolectric.buildActivity(MainActivity.class).setup().get(), "http://updates.example.test/latest.json");
        assertTrue(Ui.shows(activity, "Нужна HTTPS-ссылка"));
        assertEquals("", UpdateClient.get(context).feedUrl());

        // Version code 27 matches the installed 0.2.7, so the check finds nothing newer and keeps
        // no verified file.
        publish("0.2.7", 27);
        Ui.type(activity, "https://…/latest.json", url("latest.json"));
        Ui.click(activity, "Сохранить адрес");
        Ui.awaitText(activity, "Адрес сохранён");
        assertFalse(Ui.shows(activity, "Нужна HTTPS-ссылка"));
        Ui.click(activity, "Проверить обновления");
        Ui.awaitText(activity, "Установлена актуальная версия");
        assertFalse(new File(new File(context.getCacheDir(), "updates"), "verified-update.apk").exists());
    }

    @Test
    public void theAutomaticCheckAnnouncesANewerVersionThatOpensTheSettings() throws Exception {
        publish("0.2.8", 28);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = settings(controller.get(), url("latest.json"));
        JobScheduler jobs = context.getSystemService(JobScheduler.class);
        // Saving a feed address schedules the periodic check; the checkbox then cancels it and
        // schedules it again.
        assertNotNull(jobs.getPendingJob(UpdateCheckJob.JOB_ID));
        Ui.click(activity, "Проверять обновления автоматически");
        assertNull(jobs.getPendingJob(UpdateCheckJob.JOB_ID));
        Ui.click(activity, "Проверять обновления автоматически");
        assertNotNull(jobs.getPendingJob(UpdateCheckJob.JOB_ID));
        // Turning the check back on asks for the notification permission, which is granted here so
        // the job can post.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);

        UpdateCheckJob job = Robolectric.buildService(UpdateCheckJob.class).create().get();
        // The system's own JobParameters (hidden constructor: binder, namespace, id, extras, ...).
        java.lang.reflect.Constructor<?> make = java.util.Arrays.stream(JobParameters.class.getConstructors())
                .filter(constructor -> constructor.getParameterCount() == 13).findFirst().orElseThrow();
        // Only the third argument, the job id, is set; the rest stay null, zero or false.
        JobParameters params = (JobParameters) make.newInstance(
                null, null, UpdateCheckJob.JOB_ID, null, null, null, 0, false, false, false, null, null, null);
        // true means the job goes on after onStartJob returns; the wait below lasts until it
        // reports itself finished.
        assertTrue(job.onStartJob(params));
        Ui.await("the job's end", () -> shadowOf(job).getIsJobFinished());
        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        // The first posted notification names the newer version.
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Доступна версия HATER VPN 0.2.8", shadowOf(shown).getContentTitle().toString());
        // Its tap intent targets MainActivity.
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());

        // Leaving the settings first shows that the intent brings the offer up on an activity
        // already running.
        Ui.click(activity, "Главная");
        controller.newIntent(open);
        assertTrue(Ui.shows(activity, "Доступна версия 0.2.8"));
        // A fresh activity started with the same intent shows the offer too, and its button
        // downloads and verifies the update.
        MainActivity started = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        assertTrue(Ui.shows(started, "Доступна версия 0.2.8"));
        Ui.click(started, "Скачать и установить");
        Ui.awaitText(started, "Версия 0.2.8 скачана и проверена");
    }
}

/*
 * Robolectric tests that drive UpdateActivity through each branch of its upgrade flow and check
 * the toast, the started intent and the database files it leaves. setUp gives every test an
 * external storage volume, runs AsyncTask work on the calling thread, grants write permission and
 * empties the databases folder. Each test first sets up the state the activity reads: mainApp
 * installs the main package at a chosen versionCode, and plainDatabase and encryptedDatabase write
 * POS.db or the encrypted copy. The test then calls start() and checks the result, often through
 * queryEncrypted and assertInstaller.
 */
package com.evvitor.sqlcipherupdate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.sql.Connection;

import net.sqlcipher.database.SQLiteDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.sqlite.mc.SQLiteMCSqlCipherConfig;

@RunWith(RobolectricTestRunner.class)
public class UpdateActivityTest {
    /**
     * Toast text shown when the activity installs new.apk; two tests expect it.
     */
    private static final String INSTALLING = "正在安装v1.13.00版本";
    /**
     * Gives one row: the comma-joined names of every sqlite_master entry, a space, then
     * user_version; a database holding only table kept at version 16 gives "kept 16".
     */
    private static final String SCHEMA = "SELECT group_concat(name) || ' ' || user_version FROM sqlite_master, pragma_user_version";
    private final File databases = new File(UpdateActivity.ROOT_DATABASES);
    private final File plain = new File(databases, "POS.db");
    private final File encrypted = new File(databases, UpdateActivity.ENCRYPTED_NAME);

    @Before
    public void setUp() {
        ShadowEnvironment.addExternalDir("volume");
        // Background work of AsyncTasks then runs inline, so its result is on disk before the test
        // checks files.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Permission is granted by default; tests that need the denied path revoke it again.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // mkdirs comes first so that listFiles sees an existing folder and does not return null;
        // the loop then removes files left by earlier tests.
        databases.mkdirs();
        for (File file : databases.listFiles()) {
            file.delete();
        }
    }

    /**
     * Without this call the package manager reports no main app, which is the case
     * mainAppMissingInstallsNewBuild relies on.
     */
    private static void mainApp(int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.evvitor.aibaopos";
        info.versionCode = versionCode;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** POS.db as the main app leaves it: plain SQLite, a table with an index and rows. */
    private void plainDatabase(int version) {
        // Android's own SQLite, fully qualified because the imported SQLiteDatabase is the
        // SQLCipher class; this file is never encrypted.
        android.database.sqlite.SQLiteDatabase db = android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(plain, null);
        db.execSQL("CREATE TABLE goods (id INTEGER PRIMARY KEY, name TEXT)");
        db.execSQL("CREATE INDEX goods_name ON goods (name)");
        db.execSQL("INSERT INTO goods (name) VALUES ('tea'), ('rice')");
        // user_version is the number the activity compares with 16.
        db.setVersion(version);
        db.close();
    }

    /**
     * Holds only table kept, so a kept copy can be told apart from a fresh export, which has
     * goods.
     */
    private void encryptedDatabase(String key, int version) {
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(encrypted, key, null);
        db.execSQL("CREATE TABLE kept (x)");
        db.setVersion(version);
        db.close();
    }

    /** The first column of a query on the encrypted copy, opened with PWD. */
    private String queryEncrypted(String sql) throws Exception {
        // Opening with PWD in the SQLCipher scheme fails on a plain file or on another key, so a
        // query that succeeds proves the copy is encrypted with PWD.
        try (Connection connection = SQLiteMCSqlCipherConfig.getDefault().withKey(UpdateActivity.PWD).build()
                .createConnection("jdbc:sqlite:" + encrypted)) {
            return connection.createStatement().executeQuery(sql).getString(1);
        }
    }

    private static UpdateActivity start() {
        return Robolectric.buildActivity(UpdateActivity.class).setup().get();
    }

    /**
     * getNextStartedActivity consumes each intent, so the final null check proves the installer
     * was the only activity started.
     */
    private static void assertInstaller(UpdateActivity activity, String apk) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.fromFile(new File(activity.getObbDir(), apk)), intent.getData());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void launchShowsUpgradingTextAsksForStorageAndCopiesBothApks() throws Exception {
        // Denied here so that the permission request is recorded; the APK copies are still checked
        // below without it.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        UpdateActivity activity = start();
        assertTrue(((TextView) activity.findViewById(R.id.tv)).getText().toString().startsWith("升级处理中"));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        for (String apk : new String[]{"old.apk", "new.apk"}) {
            try (InputStream asset = activity.getAssets().open(apk)) {
                // Each copy in the OBB folder must match its asset byte for byte.
                assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(new File(activity.getObbDir(), apk).toPath()));
            }
        }
    }

    @Test
    public void mainAppMissingInstallsNewBuild() {
        UpdateActivity activity = start();
        assertEquals(INSTALLING, ShadowToast.getTextOfLatestToast());
        assertInstaller(activity, "new.apk");
    }

    @Test
    public void mainAppBelow11214InstallsOldBuild() {
        // One below the 11214 threshold named in the test, so the old build is offered first.
        mainApp(11213);
        UpdateActivity activity = start();
        assertEquals("请先升级到v1.12.18版本", ShadowToast.getTextOfLatestToast());
        assertInstaller(activity, "old.apk");
    }

    @Test
    public void databaseBelow16StartsMainAppToMigrateIt() {
        mainApp(11218);
        plainDatabase(15);
        UpdateActivity activity = start();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(new ComponentName("com.evvitor.aibaopos",
                "com.evvitor.aibaopos.front.ui.activity.LocalCloudSelecterActivity"), intent.getComponent());
        assertEquals(Intent.ACTION_MAIN, intent.getAction());
        assertEquals("启动爱宝收银APP后，返回升级工具继续完成升级", ShadowToast.getTextOfLatestToast());
        // With user_version 15 no encrypted copy may be made; the main app is started instead.
        assertFalse(encrypted.exists());
    }

    @Test
    public void encryptsDatabaseThenInstallsNewBuild() throws Exception {
        mainApp(11219);
        plainDatabase(16);
        // Nothing is read before storage is granted; the resume after the grant carries on.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<UpdateActivity> controller = Robolectric.buildActivity(UpdateActivity.class).setup();
        UpdateActivity activity = controller.get();
        // Robolectric records the permission prompt as a started activity with this action;
        // nothing else is started yet.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(activity).getNextStartedActivity().getAction());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(encrypted.exists());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The second onResume, now with permission granted, carries on with the encryption.
        controller.pause().resume();
        // Runs work posted to the main looper, such as the completion of the background task.
        ShadowLooper.idleMainLooper();
        // android_metadata comes from Android's SQLite when POS.db was written; the export keeps
        // it together with goods and its index, and user_version 16 is carried over.
        assertEquals("android_metadata,goods,goods_name 16", queryEncrypted(SCHEMA));
        // Ids and names are both copied: 1tea, 2rice.
        assertEquals("1tea,2rice", queryEncrypted("SELECT group_concat(id || name) FROM goods"));
        // An empty key opens the file as plain SQLite, which fails on an encrypted file.
        assertThrows(Exception.class, () -> SQLiteDatabase.openOrCreateDatabase(encrypted, "", null).getVersion());
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("请升级到v1.12.20版本", ShadowToast.getTextOfLatestToast());
        assertInstaller(activity, "new.apk");
        // The progress dialog must be dismissed once the work is done.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void encryptedCopyAt16IsKeptOtherwiseExportedAgain() throws Exception {
        mainApp(11214);
        plainDatabase(16);
        // An existing copy at version 16 that opens with PWD is left alone, so its schema stays
        // "kept 16".
        encryptedDatabase(UpdateActivity.PWD, 16);
        start();
        assertTrue(ShadowToast.showedToast("优化成功,用了：0s"));
        assertEquals("kept 16", queryEncrypted(SCHEMA));

        // A copy with the right key but version 15, and one at version 16 under another key, are
        // both replaced by a fresh export of POS.db.
        for (String key : new String[]{UpdateActivity.PWD, "another key"}) {
            // Deleted first because openOrCreateDatabase would otherwise reopen the old file.
            encrypted.delete();
            encryptedDatabase(key, key.equals(UpdateActivity.PWD) ? 15 : 16);
            start();
            assertEquals("android_metadata,goods,goods_name 16", queryEncrypted(SCHEMA));
        }
    }

    @Test
    public void noPlainDatabaseInstallsNewBuildOnce() {
        mainApp(11216);
        UpdateActivity activity = start();
        assertEquals(INSTALLING, ShadowToast.getTextOfLatestToast());
        // assertInstaller also proves that only one installer intent was started.
        assertInstaller(activity, "new.apk");
    }

    @Test
    public void upgradedMainAppShowsDoneAndRenamesPlainDatabaseWhenFree() throws Exception {
        mainApp(11220);
        plainDatabase(16);
        UpdateActivity activity = start();
        assertEquals("升级完成,请卸载本升级工具app", ((TextView) activity.findViewById(R.id.tv)).getText().toString());
        assertFalse(plain.exists());
        assertTrue(new File(databases, "plaintext.db").exists());

        // plaintext.db still exists from the first run, so this POS.db stays in place: the rename
        // happens only while that name is free.
        plainDatabase(16);
        start();
        assertTrue(plain.exists());
    }

    @Test
    public void backIsIgnored() {
        UpdateActivity activity = start();
        // The activity does not finish on back.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
    }

    @Test
    public void apkInfoLogsArchiveAndNothingForOtherFiles() {
        UpdateActivity activity = start();
        ShadowLog.clear();
        // The copied old.apk logs nothing under the empty tag.
        activity.apkInfo(new File(activity.getObbDir(), "old.apk").getPath(), activity);
        assertTrue(ShadowLog.getLogsForTag("").isEmpty());
        // For this path a single line with this app's package name, version and label is logged.
        activity.apkInfo("target/resources.apk", activity);
        assertEquals("PkgInfo: PackageName:com.evvitor.sqlcipherupdate, Vesion: 1.0, AppName: SQLCipher升级工具",
                ShadowLog.getLogsForTag("").get(0).msg);
    }
}

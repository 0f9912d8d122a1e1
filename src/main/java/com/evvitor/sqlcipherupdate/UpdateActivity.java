/*
 * Walks the user through a staged upgrade of another installed app, chosen by that app's version
 * code. onCreate asks for external-storage write access and copies two bundled APKs out of assets.
 * onResume runs again each time the user comes back from the installer or the other app, and picks
 * the next step: install the older APK, install the newer one, have the other app migrate its
 * plaintext POS.db, or encrypt it. encryptClick exports POS.db into a SQLCipher file keyed with
 * PWD on a background task, then installs the newer APK. The ROOT_DATABASES path and the two APK
 * file fields are shared by all these steps.
 */
package com.evvitor.sqlcipherupdate;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import net.sqlcipher.database.SQLiteDatabase;

public class UpdateActivity extends AppCompatActivity {
    /**
     * Holds POS.db, the encrypted copy and the renamed plaintext.db. It is on external storage, so
     * every database step depends on the WRITE_EXTERNAL_STORAGE grant.
     */
    public static final String ROOT_DATABASES = Environment.getExternalStorageDirectory().getAbsolutePath() + "/AiBao/databases/";
    /**
     * Used both in the ATTACH ... KEY clause during export and when reopening the encrypted file
     * to read or set its version, so the two uses must match.
     */
    public static final String PWD = "CHANGE_ME_DB_KEY";
    public static final String ENCRYPTED_NAME = "AiBao.db";
    private TextView mTv;
    /**
     * Both fields are assigned before the copy is tried, so they are non-null after onCreate even
     * if the copy failed.
     */
    private File oldApkFile;
    private File newApkFile;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update);
        // SQLCipher's native libraries must be loaded before onResume opens POS.db on the main
        // thread.
        SQLiteDatabase.loadLibs(this);
        mTv = findViewById(R.id.tv);

        // The request returns at once; onResume checks the grant again instead of waiting for a
        // callback.
        requestPermissions();

        // Both APKs are copied out of assets here, in onCreate, so that newApkFile and
        // oldApkFile are set before onResume uses them.
        assetsOld();

        assetsNew();
    }

    /**
     * The empty body swallows the back press, so the screen cannot be left with back in the middle
     * of a step.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onResume() {
        super.onResume();
        mTv.setText("升级处理中，请按照指示完成升级，\n务必不要中途强行退出程序,\n直到提示升级完成...");

        // 0 also means the package is not installed, because getVersionCode maps any lookup
        // failure to 0. For example, 11216 passes both the below-11220 and the below-11219 checks,
        // so its POS.db version is inspected.
        int code = getVersionCode(this);
        if (code == 0) {
            Toast.makeText(this, "正在安装v1.13.00版本", Toast.LENGTH_LONG).show();
            install(newApkFile.getAbsolutePath());
        } else if (code < 11214) {
            Toast.makeText(this, "请先升级到v1.12.18版本", Toast.LENGTH_LONG).show();
            install(oldApkFile.getAbsolutePath());
        } else if (code < 11220) {
            // POS.db is on external storage: wait for the grant asked for in onCreate, as onResume
            // runs again once the permission dialog closes.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            if (code < 11219) {
                File file = new File(ROOT_DATABASES);
                File plainDatabase = new File(file, "POS.db");
                if (plainDatabase.exists()) {
                    //是否升级到数据库到v16
                    SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(plainDatabase, "", null);
                    // A version below 16 means the other app has not yet migrated the schema. It
                    // is launched so it can do that, and the user returns here, where this check
                    // repeats.
                    if (db.getVersion() < 16) {
                        db.close();
                        Intent mainIntent = new Intent(Intent.ACTION_MAIN);
                        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                        mainIntent.setComponent(new ComponentName("com.evvitor.aibaopos", "com.evvitor.aibaopos.front.ui.activity.LocalCloudSelecterActivity"));
                        startActivity(mainIntent);
                        Toast.makeText(this, "启动爱宝收银APP后，返回升级工具继续完成升级", Toast.LENGTH_SHORT).show();
                        return;
                    } else {
                        db.close();
                    }
                } else {
                    Toast.makeText(this, "正在安装v1.13.00版本", Toast.LENGTH_LONG).show();
                    install(newApkFile.getAbsolutePath());
                    return;
                }
            }
            // Reached directly for code 11219, or for lower codes once POS.db is at version 16 or
            // more.
            encryptClick();
        } else {
            // Codes of 11220 and up mean encryption is done. The plaintext file is renamed only
            // while no plaintext.db exists yet.
            mTv.setText("升级完成,请卸载本升级工具app");

            File file = new File(ROOT_DATABASES);
            File renamedDatabase = new File(file, "plaintext.db");
            if (!renamedDatabase.exists()) {
                File plainDatabase = new File(file, "POS.db");
                if(plainDatabase.exists()) {
                    plainDatabase.renameTo(renamedDatabase);
                }
            }
        }
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    //用 sqlcipher_export 将明文数据库导出为加密数据库
    public void encryptClick() {
        // If there is no plaintext database, there is nothing to encrypt, so only the newer APK is
        // installed.
        File file = new File(ROOT_DATABASES);
        final File plainDatabase = new File(file, "POS.db");
        if (!plainDatabase.exists()) {//明文数据库不存在时直接安装新版本
            Toast.makeText(this, "正在安装v1.13.00版本", Toast.LENGTH_LONG).show();
            install(newApkFile.getAbsolutePath());
            return;
        }
        final File encryptedDatabase = new File(file, ENCRYPTED_NAME);
        // Runs the export off the main thread. The progress dialog is neither indeterminate nor
        // cancelable, so the user waits until it ends.
        new AsyncTask<Void, Void, Long>() {
            private ProgressDialog progressDialog;

            @Override
            protected void onPreExecute() {
                progressDialog = ProgressDialog.show(UpdateActivity.this, "正在优化数据库", "可能需要十几分钟，请耐心等待...", false, false);
            }

            @Override
            protected Long doInBackground(Void... voids) {
                long start = System.currentTimeMillis();
                SQLiteDatabase.loadLibs(UpdateActivity.this);

                // An encrypted file already at version 16 or more counts as finished, and 0
                // seconds are reported. A lower version, or a file that fails to open with PWD, is
                // deleted so the export starts from an empty file.
                if (encryptedDatabase.exists()) {
                    try {
                        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(encryptedDatabase, PWD, null);
                        if (db.getVersion() >= 16) {
                            db.close();
                            return 0L;
                        }
                        encryptedDatabase.delete();
                        db.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                        encryptedDatabase.delete();
                    }
                }

                SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(plainDatabase, "", null);
                // The plaintext user_version is read before the export and written onto the
                // encrypted file afterwards, so a later run's version check finds it.
                int version = db.getVersion();
                String attachedKey = "KEY '" + PWD + "'";
                // ATTACH with a KEY creates the encrypted file if it is absent. sqlcipher_export
                // then copies the main database's schema and data into it inside one transaction.
                String sql = "ATTACH DATABASE '" + encryptedDatabase.getAbsolutePath() + "' AS encrypted " + attachedKey + "; ";
                db.execSQL(sql);
                db.beginTransaction();
                db.rawExecSQL("SELECT sqlcipher_export('encrypted');");
                db.setTransactionSuccessful();
                db.endTransaction();
                db.execSQL("DETACH DATABASE encrypted;");
                db.close();

                SQLiteDatabase encryptDB = SQLiteDatabase.openOrCreateDatabase(encryptedDatabase, PWD, null);
                encryptDB.setVersion(version);
                encryptDB.close();
                // Elapsed time in whole seconds, for example 125400 ms gives 125.
                long result = (System.currentTimeMillis() - start) / 1000;
                System.out.println("encryptClick = " + result + "s");
                return result;
            }

            @Override
            protected void onPostExecute(Long seconds) {
                Toast.makeText(UpdateActivity.this, "优化成功,用了：" + seconds + "s", Toast.LENGTH_SHORT).show();
                Toast.makeText(UpdateActivity.this, "请升级到v1.12.20版本", Toast.LENGTH_LONG).show();
                // After the install, onResume runs again and sees the higher version code.
                install(newApkFile.getAbsolutePath());
                progressDialog.dismiss();
            }
        }.execute();
    }

    private void install(String filename) {
        startActivity(buildInstallIntent(filename));
    }

    /**
     * A file URI with the package-archive MIME type hands the APK to the system installer.
     * NEW_TASK starts it in its own task.
     */
    private Intent buildInstallIntent(String filename) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        File file = new File(filename);
        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        return intent;
    }

    public void assetsOld() {
        // The file is overwritten on every onCreate and copied in 1 KB chunks until read returns
        // -1. An IOException is only logged, which can leave a partial or missing APK for install.
        oldApkFile = new File(getObbDir(), "old.apk");
        try (FileOutputStream os = new FileOutputStream(oldApkFile, false);
             InputStream open = getAssets().open("old.apk")) {
            int len;
            byte[] bytes = new byte[1024];
            while ((len = open.read(bytes)) != -1) {
                os.write(bytes, 0, len);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same copy for new.apk.
     */
    public void assetsNew() {
        newApkFile = new File(getObbDir(), "new.apk");
        try (FileOutputStream os = new FileOutputStream(newApkFile, false);
             InputStream open = getAssets().open("new.apk")) {
            int len;
            byte[] bytes = new byte[1024];
            while ((len = open.read(bytes)) != -1) {
                os.write(bytes, 0, len);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads an APK's package info without installing it. The source paths are set so the label and
     * icon resolve from the archive. It only logs the result.
     */
    public void apkInfo(String apkpath, Context ctx) {
        PackageManager pm = ctx.getPackageManager();
        PackageInfo pkgInfo = pm.getPackageArchiveInfo(apkpath, PackageManager.GET_ACTIVITIES);
        if (pkgInfo != null) {//这里是检查应用信息
            ApplicationInfo appInfo = pkgInfo.applicationInfo;
            appInfo.sourceDir = apkpath;
            appInfo.publicSourceDir = apkpath;
            String appName = pm.getApplicationLabel(appInfo).toString();// 得到应用名
            String packageName = appInfo.packageName; //得到包名
            String version = pkgInfo.versionName; //得到版本信息

            Drawable icon1 = pm.getApplicationIcon(appInfo);// 得到图标信息
            Drawable icon2 = appInfo.loadIcon(pm);

            String pkgInfoStr = String.format("PackageName:%s, Vesion: %s, AppName: %s", packageName, version, appName);
            Log.i("", String.format("PkgInfo: %s", pkgInfoStr));
        }
    }

    /**
     * Any exception, including the package not being installed, yields 0, which onResume treats as
     * "install the newer APK".
     */
    public static synchronized int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo("com.evvitor.aibaopos", 0).versionCode;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Only permissions that are not yet granted are requested, under request code 1. Nothing is
     * requested when the list is empty.
     */
    private void requestPermissions() {
        ArrayList<String> permissions = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        if (!permissions.isEmpty()) {
            String[] permissionsArray = new String[permissions.size()];
            ActivityCompat.requestPermissions(this, permissions.toArray(permissionsArray), 1);
        }
    }

}

package com.teldefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Process;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void startListsTheHomeFolder() throws Exception {
        File music = temp.newFolder("music");
        new File(music, "Album A").mkdir();
        new File(music, "Album B").mkdir();
        new File(music, "01 one.mp3").createNewFile();
        new File(music, "02 two.mp3").createNewFile();
        new File(music, "notes.txt").createNewFile();

        AndroidHost host = new AndroidHost();
        PackageInfo pro = new PackageInfo();
        pro.packageName = "com.folderplayerpro";
        shadowOf(host.app.getPackageManager()).installPackage(pro);
        AppOpsManager appOps = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        host.app.getSharedPreferences("app", Context.MODE_PRIVATE).edit()
                .putString("prefHomeDir", music.getPath()).putString("prefStartInHomeDir", "on").putInt("prefUILayout", 1).commit();

        shadowOf(host.app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.BLUETOOTH_CONNECT);
        host.launch(new Intent(host.app, StartActivity.class).setAction(Intent.ACTION_MAIN));

        System.out.println(host.screen());
        assertTrue(host.current() instanceof TeldeFenActivity);
        assertEquals(4, FPService.folderItems.size());
    }
}

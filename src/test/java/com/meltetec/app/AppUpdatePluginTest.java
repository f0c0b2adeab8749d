/*
 * Drives the AppUpdate plugin's downloadAndInstall call through the page bridge, then plays the
 * phone's side of a finished download to see whether an install screen starts. Each test launches
 * a fresh activity with install permission granted and the app recorded as signed by A.
 * finishDownload writes the target file, registers archive info for its path, sends the completion
 * broadcast and returns the next started activity, or null. installs chains a whole update under
 * chosen installed signers and also checks that a refused archive's file is deleted, so archive
 * and signer cases stay short.
 */
package com.meltetec.app;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AppUpdatePluginTest extends AppTest {
  private static final String APK_URL = "https://www.acmeshop.example/app.apk";
  private static final String SECURE_OPTIONS = "{\"apkUrl\":\"" + APK_URL + "\"}";
  private static final String PACKAGE = "com.meltetec.app";
  /**
   * Three distinct signatures used only as identities; the tests compare sets of them, so only
   * that they differ matters.
   */
  private static final Signature A = new Signature("0a"), B = new Signature("0b"), C = new Signature("0c");
  private MainActivity activity;
  private ShadowPackageManager packages;
  private DownloadManager downloads;

  @Before
  public void start() {
    // Each test gets its own external files folder; FileProvider keeps the roots it first saw.
    ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    activity = launch();
    // Clears what the launch itself started, so getNextStartedActivity later returns only what the
    // plugin opens.
    shadowOf(activity).clearNextStartedActivities();
    packages = shadowOf(activity.getPackageManager());
    // Install permission is granted by default; the permission test revokes it.
    packages.setCanRequestPackageInstalls(true);
    downloads = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
    // Baseline installed signer; installs() replaces it per case.
    installedSigners(A);
  }

  @Test
  public void pageCallWithoutSecureUrlIsRejected() throws Exception {
    // Two refused inputs, a missing apkUrl and a plain http URL, must both answer with the error
    // before any download is queued.
    for (String options : new String[] {"{}", "{\"apkUrl\":\"http://www.acmeshop.example/app.apk\"}"}) {
      String answer = downloadAndInstall(options);
      assertTrue(answer, answer.contains("\"success\":false") && answer.contains("A secure APK URL is required."));
    }
    assertEquals(0, shadowOf(downloads).getRequestCount());
  }

  @Test
  public void pageCallWithoutInstallPermissionOpensItsSettings() throws Exception {
    packages.setCanRequestPackageInstalls(false);
    String answer = downloadAndInstall(SECURE_OPTIONS);
    assertTrue(answer, answer.contains("\"permissionRequired\":true"));
    // The plugin opens the unknown-sources screen for this package, addressed by a package: URI.
    Intent settings = shadowOf(activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
    assertEquals("package:" + PACKAGE, settings.getDataString());
    assertEquals(0, shadowOf(downloads).getRequestCount());
  }

  @Test
  public void pageCallDownloadsTheUpdateAndInstallsItWhenComplete() throws Exception {
    // An archive left by an earlier update goes, so the download lands under the name installed.
    Files.write(apkFile().toPath(), new byte[] {0});
    String answer = downloadAndInstall(SECURE_OPTIONS);
    assertTrue(answer, answer.contains("\"started\":true"));
    assertFalse(apkFile().exists());
    DownloadManager.Request request = shadowOf(downloads).getRequest(0);
    assertEquals(Uri.parse(APK_URL), shadowOf(request).getUri());
    // The destination is the same external Downloads file that apkFile() names, so the stale copy
    // deleted above would otherwise collide with it.
    assertEquals(Uri.fromFile(apkFile()), shadowOf(request).getDestination());

    // The first queued request has id 0 here, the same numbering installs() relies on with
    // getRequestCount() - 1.
    Intent install = finishDownload(0, archive(PACKAGE, new Signature[] {A}));
    assertEquals(Intent.ACTION_VIEW, install.getAction());
    // The archive is handed over as a FileProvider content URI under the updates path, not as a
    // file URI.
    assertEquals("content://com.meltetec.app.fileprovider/updates/meltetec-update.apk", install.getDataString());
    assertEquals("application/vnd.android.package-archive", install.getType());
  }

  @Test
  public void completionOfAnotherDownloadIsIgnoredAndAnotherPackageIsDeleted() throws Exception {
    downloadAndInstall(SECURE_OPTIONS);
    // Id 7 was never queued, so the broadcast is ignored and the downloaded file stays.
    assertNull(finishDownload(7, archive(PACKAGE, new Signature[] {A})));
    assertTrue(apkFile().exists());
    // The right id but another package name: nothing starts and the file is removed.
    assertNull(finishDownload(0, archive("com.example.other", new Signature[] {A})));
    assertFalse(apkFile().exists());
  }

  @Test
  public void archiveSignersMustCoverTheInstalledSigners() throws Exception {
    // One signer: the archive's certificate history counts, so a rotated key still matches.
    assertTrue(installs(archive(PACKAGE, new Signature[] {B}, A, B), A));
    assertFalse(installs(archive(PACKAGE, new Signature[] {B}), A));
    // Several signers: the current ones, which may hold more than the installed app's.
    assertTrue(installs(archive(PACKAGE, new Signature[] {A, C}), A));
    // Installed under A and B, but the archive holds A and C: B is not covered, so it is refused.
    assertFalse(installs(archive(PACKAGE, new Signature[] {A, C}), A, B));
    // An empty installed set matches nothing.
    assertFalse(installs(archive(PACKAGE, new Signature[] {A})));
  }

  private String downloadAndInstall(String options) throws InterruptedException {
    return postToBridge(activity, "AppUpdate", "downloadAndInstall", options);
  }

  private File apkFile() {
    return new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "meltetec-update.apk");
  }

  /** The phone's part of a finished download: the file lands and the broadcast arrives. */
  private Intent finishDownload(long id, PackageInfo archive) throws Exception {
    // Writes a file where the download would land, so the plugin has something to inspect and
    // delete.
    Files.write(apkFile().toPath(), new byte[] {1});
    // From here the package manager reports the given PackageInfo for that path.
    packages.setPackageArchiveInfo(apkFile().getAbsolutePath(), archive);
    activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
    // Runs the completion receiver before the started activity is read.
    shadowOf(Looper.getMainLooper()).idle();
    return shadowOf(activity).getNextStartedActivity();
  }

  /** Runs a whole update with the app installed under the given signers; a refused file is gone. */
  private boolean installs(PackageInfo archive, Signature... installed) throws Exception {
    installedSigners(installed);
    downloadAndInstall(SECURE_OPTIONS);
    // Each call queues a new request, so the latest id is the request count minus one; a null
    // result means the update was refused.
    boolean started = finishDownload(shadowOf(downloads).getRequestCount() - 1, archive) != null;
    // A started install keeps the file and a refusal deletes it, so the two must agree.
    assertEquals(started, apkFile().exists());
    return started;
  }

  private void installedSigners(Signature... signers) {
    // Edits the installed package record in place, so the plugin reads the new signers when it
    // next looks them up.
    packages.getInternalMutablePackageInfo(PACKAGE).signingInfo = signingInfo(signers);
  }

  private static PackageInfo archive(String packageName, Signature[] signers, Signature... history) {
    PackageInfo archive = new PackageInfo();
    archive.packageName = packageName;
    archive.signingInfo = signingInfo(signers, history);
    return archive;
  }

  private static SigningInfo signingInfo(Signature[] signers, Signature... history) {
    // SigningInfo has no public way to set signers, so a shadowed instance is created and filled
    // through its shadow.
    SigningInfo info = Shadow.newInstanceOf(SigningInfo.class);
    shadowOf(info).setSignatures(signers);
    // History is set only when given, so archive(PACKAGE, signers) leaves the archive without past
    // certificates.
    if (history.length > 0) shadowOf(info).setPastSigningCertificates(history);
    return info;
  }
}

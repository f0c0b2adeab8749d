/*
 * Starts an in-app update from an https APK link and hands the downloaded archive to the system
 * installer only after checking it. The single plugin method first makes sure the app may request
 * package installs. If it may not, it opens that settings screen and resolves with
 * permissionRequired, so the caller has to try again later. Otherwise it queues the download in
 * the app's external Downloads folder and resolves at once with started. A receiver then waits for
 * that download to finish. It launches the installer only when isUpdateForThisApp confirms the
 * archive's package name and signing certificates match the installed app, and deletes the archive
 * otherwise.
 */
package com.meltetec.app;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

@CapacitorPlugin(name = "AppUpdate")
public class AppUpdatePlugin extends Plugin {
  @PluginMethod
  public void downloadAndInstall(PluginCall call) {
    String apkUrl = call.getString("apkUrl");
    // A null URL and any scheme other than https both reject the call before anything is
    // downloaded.
    if (apkUrl == null || !apkUrl.startsWith("https://")) {
      call.reject("A secure APK URL is required.");
      return;
    }

    Context context = getContext();
    // From API 26 on, installing from this app needs a per-app user grant. Without it the call
    // resolves rather than rejects, so the caller can tell "needs permission" apart from a
    // failure.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !context.getPackageManager().canRequestPackageInstalls()) {
      Intent settings = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + context.getPackageName()));
      settings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      context.startActivity(settings);
      JSObject result = new JSObject();
      result.put("permissionRequired", true);
      call.resolve(result);
      return;
    }

    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(apkUrl));
    request.setTitle("Updating Acmeshop");
    request.setDescription("Downloading the latest version");
    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
    request.setMimeType("application/vnd.android.package-archive");
    // The receiver below rebuilds this exact directory and file name, so the two must stay in
    // sync. An archive left by an earlier update is deleted first, since the download would
    // otherwise be saved under another name.
    new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "meltetec-update.apk").delete();
    request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, "meltetec-update.apk");

    DownloadManager downloader = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
    // The returned ID is captured by the receiver below, which uses it to pick this download out
    // of every completion broadcast.
    long downloadId = downloader.enqueue(request);
    BroadcastReceiver receiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context receiverContext, Intent intent) {
        long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
        // Broadcasts for other downloads return before the try block, so the receiver stays
        // registered until its own download's broadcast arrives. A broadcast without the extra
        // yields -1, which never matches.
        if (id != downloadId) return;
        try {
          File file = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "meltetec-update.apk");
          if (!isUpdateForThisApp(context, file)) {
            file.delete();
            return;
          }
          // The authority is the package name plus ".fileprovider". It has to name a FileProvider
          // that exposes this directory, or getUriForFile throws.
          Uri apkUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
          Intent install = new Intent(Intent.ACTION_VIEW);
          install.setDataAndType(apkUri, "application/vnd.android.package-archive");
          // FLAG_GRANT_READ_URI_PERMISSION lets the installer read the content URI. NEW_TASK is
          // needed because the start goes through a plain Context rather than an Activity.
          install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
          context.startActivity(install);
        } finally {
          try {
            // Runs on both the install path and the rejected-archive path. An
            // IllegalArgumentException from a receiver that is no longer registered is ignored.
            context.unregisterReceiver(this);
          } catch (IllegalArgumentException ignored) {
          }
        }
      }
    };
    context.registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

    JSObject result = new JSObject();
    result.put("started", true);
    call.resolve(result);
  }

  // True when the downloaded archive is this app's package, signed with this app's certificates.
  @SuppressWarnings("deprecation")
  private static boolean isUpdateForThisApp(Context context, File apk) {
    // A missing download, or a directory at that path, fails the check.
    if (!apk.isFile()) return false;
    PackageManager pm = context.getPackageManager();
    String packageName = context.getPackageName();
    try {
      Signature[] archiveSigners;
      Signature[] installedSigners;
      PackageInfo archive;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNING_CERTIFICATES);
        PackageInfo installed = pm.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES);
        if (archive == null || archive.signingInfo == null || installed.signingInfo == null) return false;
        // With a single signer the archive's whole signing-certificate history is used. An archive
        // signed with a rotated key whose lineage still contains the installed certificate
        // therefore passes.
        archiveSigners = archive.signingInfo.hasMultipleSigners()
          ? archive.signingInfo.getApkContentsSigners()
          : archive.signingInfo.getSigningCertificateHistory();
        // The installed side uses only its current signers.
        installedSigners = installed.signingInfo.getApkContentsSigners();
      } else {
        archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        PackageInfo installed = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
        if (archive == null) return false;
        archiveSigners = archive.signatures;
        installedSigners = installed.signatures;
      }
      if (!packageName.equals(archive.packageName)) return false;
      // An empty installed set is refused because containsAll on an empty list would return true.
      if (archiveSigners == null || installedSigners == null || installedSigners.length == 0) return false;
      Set<Signature> available = new HashSet<>(Arrays.asList(archiveSigners));
      // Every installed certificate must appear among the archive's. For example, installed {A}
      // with archive history {A, B} gives true, while installed {A, B} with archive {A} gives
      // false.
      return available.containsAll(Arrays.asList(installedSigners));
    } catch (PackageManager.NameNotFoundException e) {
      // Thrown by getPackageInfo if this app's own package cannot be found; the archive is then
      // treated as not an update.
      return false;
    }
  }
}

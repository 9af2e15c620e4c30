/*
 * Wraps one shared VdoDownloadManager and forwards enqueue, query, removal, stop and resume calls
 * and listener registration to it unchanged. Callers get the wrapper from getInstance, which
 * builds it once from the first Context passed and returns that same object afterwards. Callers
 * learn about progress and results only through listeners added with addEventListener or the
 * listener given to query.
 */
package com.ralronia.flutter.vdoplayer.offline;

import android.content.Context;

import com.ralronia.aegis.offline.DownloadRequest;
import com.ralronia.aegis.offline.DownloadStatus;
import com.ralronia.aegis.offline.VdoDownloadManager;

public class VdoDownloader implements VdoDownloadManager.EventListener {
  private VdoDownloadManager vdoDownloadManager;
  /**
   * Holds the single wrapper built by getInstance; it is null until the first call.
   */
  private static VdoDownloader vdoDownloader;

  private VdoDownloader(Context context) {
    this.vdoDownloadManager = VdoDownloadManager.getInstance(context);
  }

  /**
   * Builds the wrapper lazily on the first call, so the context passed to any later call is
   * ignored.
   */
  public static VdoDownloader getInstance(Context context) {
    if (vdoDownloader == null) {
      vdoDownloader = new VdoDownloader(context);
    }
    return vdoDownloader;
  }

  public void addEventListener(VdoDownloadManager.EventListener listener) {
    this.vdoDownloadManager.addEventListener(listener);
  }

  public void removeEventListener(VdoDownloadManager.EventListener listener) {
    this.vdoDownloadManager.removeEventListener(listener);
  }

  public void enqueue(DownloadRequest downloadRequest) {
    // Uses the manager's enqueueV2 entry point for new requests.
    this.vdoDownloadManager.enqueueV2(downloadRequest);
  }

  public void query(VdoDownloadManager.Query query, VdoDownloadManager.QueryResultListener queryResultListener) {
    this.vdoDownloadManager.query(query, queryResultListener);
  }

  public void remove(String... downloadIds) {
    this.vdoDownloadManager.remove(downloadIds);
  }

  public void stopDownload(String downloadId) {
    this.vdoDownloadManager.stopDownload(downloadId);
  }

  public void resumeDownload(String downloadId) {
    this.vdoDownloadManager.resumeDownload(downloadId);
  }

  public void stopDownloads(String... downloadIds) {
    this.vdoDownloadManager.stopDownloads(downloadIds);
  }

  public void resumeDownloads(String... downloadIds) {
    this.vdoDownloadManager.resumeDownloads(downloadIds);
  }


  /**
   * The callbacks below take no action here; events reach callers through listeners registered
   * with addEventListener.
   */
  @Override
  public void onQueued(String downloadId, DownloadStatus downloadStatus) {

  }

  @Override
  public void onCompleted(String downloadId, DownloadStatus downloadStatus) {

  }

  @Override
  public void onChanged(String downloadId, DownloadStatus downloadStatus) {
  }

  @Override
  public void onFailed(String downloadId, DownloadStatus downloadStatus) {

  }

  @Override
  public void onDeleted(String downloadId) {

  }
}

/*
 * Runs each chat media upload on its own background thread inside one foreground service, sending
 * the file as PUT requests to the URLs listed for each part, then an optional JPEG thumbnail.
 * Progress and the outcome are written as JSON to shared preferences under the job id; the plugin
 * reads status from there and sets the cancel flag that the worker checks before each part. A
 * counter of running uploads keeps the service and its notification alive until the last worker
 * ends.
 */
package com.github.welsatro.delshin.media;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatUploadService extends Service {
  public static final String EXTRA_JOB_ID = "jobId";
  public static final String EXTRA_FILE_URI = "fileUri";
  public static final String EXTRA_MIME_TYPE = "mimeType";
  public static final String EXTRA_PART_SIZE = "partSize";
  public static final String EXTRA_TOTAL_BYTES = "totalBytes";
  public static final String EXTRA_PARTS = "parts";
  public static final String EXTRA_THUMBNAIL_URI = "thumbnailUri";
  public static final String EXTRA_THUMBNAIL_URL = "thumbnailUrl";

  private static final String TAG = "ChatUploadService";
  private static final String PREFS = "chat_upload_status";
  private static final String CHANNEL_ID = "chat_media_upload";
  private static final int NOTIFICATION_ID = 7301;
  private static final MediaType OCTET_STREAM = MediaType.get("application/octet-stream");
  private static final MediaType JPEG = MediaType.get("image/jpeg");

  /**
   * One client serves every upload thread; the 120-second write timeout leaves room to send a
   * whole part, 10 MiB by default, in one request.
   */
  private final OkHttpClient client = new OkHttpClient.Builder()
    .connectTimeout(30, TimeUnit.SECONDS)
    .writeTimeout(120, TimeUnit.SECONDS)
    .readTimeout(60, TimeUnit.SECONDS)
    .build();

  private volatile boolean cancelled;
  /** Uploads started and not yet ended. Several can run at once in this one service. */
  private final AtomicInteger runningUploads = new AtomicInteger();

  public static SharedPreferences prefs(Context context) {
    return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  public static void writeStatus(Context context, String jobId, JSONObject status) {
    prefs(context).edit().putString(jobId, status.toString()).apply();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent == null) {
      stopSelf();
      return START_NOT_STICKY;
    }
    createChannel();
    // Entering the foreground before the extras are read meets the Android O rule for services
    // started with startForegroundService, even when the intent then proves unusable.
    startForeground(NOTIFICATION_ID, buildNotification("در حال ارسال رسانه…", 0));
    String jobId = intent.getStringExtra(EXTRA_JOB_ID);
    String fileUri = intent.getStringExtra(EXTRA_FILE_URI);
    String mimeType = intent.getStringExtra(EXTRA_MIME_TYPE);
    int partSize = intent.getIntExtra(EXTRA_PART_SIZE, 10 * 1024 * 1024);
    long totalBytes = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0L);
    String partsJson = intent.getStringExtra(EXTRA_PARTS);
    String thumbnailUri = intent.getStringExtra(EXTRA_THUMBNAIL_URI);
    String thumbnailUrl = intent.getStringExtra(EXTRA_THUMBNAIL_URL);
    if (jobId == null || fileUri == null || partsJson == null) {
      stopSelf();
      return START_NOT_STICKY;
    }
    // Counted before the thread starts, so an earlier upload's finally block cannot see zero and
    // stop the service while this one is pending.
    runningUploads.incrementAndGet();
    new Thread(() -> {
      JSONObject status = new JSONObject();
      try {
        JSONArray parts = new JSONArray(partsJson);
        JSONArray completed = new JSONArray();
        long sent = 0L;
        long readOffset = 0L;
        try (InputStream stream = openStream(fileUri)) {
          if (stream == null) throw new IllegalStateException("فایل رسانه باز نشد.");
          for (int i = 0; i < parts.length(); i++) {
            if (isCancelled(jobId)) throw new CancelledException();
            JSONObject part = parts.getJSONObject(i);
            int partNumber = part.getInt("partNumber");
            // Part numbers are 1-based, so with a 10 MiB part size part 3 starts at 20 MiB; if the
            // list skips parts, the stream moves forward, for example 10 MiB after part 1 to reach
            // part 3.
            long expectedOffset = (long) (partNumber - 1) * partSize;
            long skip = expectedOffset - readOffset;
            while (skip > 0) {
              long skipped = stream.skip(skip);
              // skip can move fewer bytes than asked or none; a zero result ends skipping, and the
              // next chunk is read from where the stream stands.
              if (skipped <= 0) break;
              skip -= skipped;
              readOffset += skipped;
            }
            byte[] chunk = readChunk(stream, partSize);
            // An empty read means the file ended before the listed parts did; the loop ends
            // without error, and the job goes on to the thumbnail and COMPLETED.
            if (chunk.length == 0) break;
            readOffset += chunk.length;
            String etag = put(part.getString("url"), chunk, OCTET_STREAM);
            JSONObject completedPart = new JSONObject();
            completedPart.put("partNumber", partNumber);
            completedPart.put("etag", etag);
            completed.put(completedPart);
            sent += chunk.length;
            status.put("state", "RUNNING");
            status.put("uploadedBytes", sent);
            status.put("totalBytes", totalBytes);
            status.put("parts", completed);
            // The status is rewritten after each part with every ETag so far, so a reader can see
            // which parts are done.
            writeStatus(this, jobId, status);
            notifyProgress(sent, totalBytes);
          }
        }
        if (thumbnailUri != null && thumbnailUrl != null && !thumbnailUrl.isEmpty()) {
          // The thumbnail is sent only when both its source and a non-empty target URL were given;
          // a thumbnail failure fails the whole job even after every part was uploaded.
          String thumbEtag = put(thumbnailUrl, readAll(openStream(thumbnailUri)), JPEG);
          status.put("thumbnailEtag", thumbEtag);
        }
        status.put("state", "COMPLETED");
        // uploadedBytes reports totalBytes here, not the count kept in sent.
        status.put("uploadedBytes", totalBytes);
        status.put("totalBytes", totalBytes);
        status.put("parts", completed);
        writeStatus(this, jobId, status);
      } catch (CancelledException error) {
        // Cancellation gets its own state instead of FAILED and is not logged.
        failureStatus(jobId, totalBytes, "CANCELLED", "لغو شد");
      } catch (Exception error) {
        Log.w(TAG, "Upload failed", error);
        failureStatus(jobId, totalBytes, "FAILED", error.getMessage());
      } finally {
        // Only the last upload to end stops the service, so the others keep running in the
        // foreground.
        if (runningUploads.decrementAndGet() == 0) {
          stopForeground(STOP_FOREGROUND_REMOVE);
          stopSelf();
        }
      }
    }, "chat-media-upload").start();
    return START_NOT_STICKY;
  }

  /**
   * Writes a fresh status with zero uploaded bytes and no parts, so ETags of parts already sent
   * are not kept; a null error message becomes a generic one.
   */
  private JSONObject failureStatus(String jobId, long totalBytes, String state, String error) {
    JSONObject status = new JSONObject();
    try {
      status.put("state", state);
      status.put("uploadedBytes", 0);
      status.put("totalBytes", totalBytes);
      status.put("parts", new JSONArray());
      status.put("error", error == null ? "خطای آپلود" : error);
    } catch (Exception ignored) {}
    writeStatus(this, jobId, status);
    return status;
  }

  private boolean isCancelled(String jobId) {
    return cancelled || prefs(this).getBoolean("cancel_" + jobId, false);
  }

  private InputStream openStream(String fileUri) throws Exception {
    Uri uri = Uri.parse(fileUri);
    // content URIs go through the ContentResolver, which can return null, and callers check for
    // that; file URIs use their path, and any other string is taken as a plain file path.
    if ("content".equals(uri.getScheme())) {
      return getContentResolver().openInputStream(uri);
    }
    if ("file".equals(uri.getScheme())) {
      return new FileInputStream(new File(uri.getPath()));
    }
    return new FileInputStream(new File(fileUri));
  }

  /**
   * read can return fewer bytes than asked, so this loops in 64 KiB slices until targetSize bytes
   * are gathered or the stream ends; only a file's last part comes back short.
   */
  private byte[] readChunk(InputStream stream, int targetSize) throws Exception {
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    byte[] buffer = new byte[64 * 1024];
    int remaining = targetSize;
    while (remaining > 0) {
      int count = stream.read(buffer, 0, Math.min(buffer.length, remaining));
      if (count < 0) break;
      output.write(buffer, 0, count);
      remaining -= count;
    }
    return output.toByteArray();
  }

  private byte[] readAll(InputStream stream) throws Exception {
    if (stream == null) throw new IllegalStateException("تصویر بندانگشتی باز نشد.");
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    byte[] buffer = new byte[32 * 1024];
    int count;
    while ((count = stream.read(buffer)) >= 0) {
      output.write(buffer, 0, count);
    }
    // The stream is closed here because the caller opens it inline, without try-with-resources.
    stream.close();
    return output.toByteArray();
  }

  private String put(String url, byte[] body, MediaType mediaType) throws Exception {
    Request request = new Request.Builder().url(url).put(RequestBody.create(body, mediaType)).build();
    try (Response response = client.newCall(request).execute()) {
      // Any non-2xx status, or a reply without an ETag header, throws and so ends the job as
      // FAILED with that message as its error.
      if (!response.isSuccessful()) {
        throw new IllegalStateException("آپلود بخش رسانه ناموفق بود (" + response.code() + ").");
      }
      String etag = response.header("ETag");
      if (etag == null) throw new IllegalStateException("پاسخ سرور فاقد ETag است.");
      return etag;
    }
  }

  private void notifyProgress(long sent, long total) {
    // The multiply happens before the divide, in long: 25 MiB sent of 100 MiB gives 25, the result
    // is capped at 100, and a total of 0 gives 0.
    int percent = total > 0 ? (int) Math.min(100L, (sent * 100L) / total) : 0;
    NotificationManager manager = getSystemService(NotificationManager.class);
    if (manager != null) {
      manager.notify(NOTIFICATION_ID, buildNotification("در حال ارسال رسانه… " + percent + "%", percent));
    }
  }

  private Notification buildNotification(String text, int percent) {
    return new NotificationCompat.Builder(this, CHANNEL_ID)
      .setSmallIcon(getApplicationInfo().icon)
      .setContentTitle("دلشین")
      .setContentText(text)
      .setOngoing(true)
      .setOnlyAlertOnce(true)
      .setProgress(100, percent, percent <= 0)
      .build();
  }

  private void createChannel() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationManager manager = getSystemService(NotificationManager.class);
    if (manager == null || manager.getNotificationChannel(CHANNEL_ID) != null) return;
    NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "ارسال رسانه", NotificationManager.IMPORTANCE_LOW);
    channel.setDescription("آپلود رسانه‌های چت در پس‌زمینه");
    manager.createNotificationChannel(channel);
  }

  /**
   * Thrown by the worker between parts to leave the loop and record the CANCELLED state.
   */
  private static final class CancelledException extends Exception {}
}

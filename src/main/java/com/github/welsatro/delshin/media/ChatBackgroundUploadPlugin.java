/*
 * Starts and tracks chat media uploads that run in ChatUploadService rather than in the web view.
 * start clears any old entry for the job, records a RUNNING status and hands the job's file, part
 * list and thumbnail details to the service through Intent extras. getStatus, cancel and
 * clearStatus then work only through the service's shared preferences, which hold a JSON status
 * under the job id and a boolean under "cancel_" plus the job id.
 */
package com.github.welsatro.delshin.media;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONArray;
import org.json.JSONObject;

@CapacitorPlugin(name = "ChatBackgroundUpload")
public class ChatBackgroundUploadPlugin extends Plugin {
  @PluginMethod
  public void start(PluginCall call) {
    String jobId = call.getString("jobId");
    String fileUri = call.getString("fileUri");
    String parts = call.getString("partsJson");
    if (jobId == null || fileUri == null || parts == null) {
      call.reject("jobId, fileUri and parts are required");
      return;
    }
    Context context = getContext();
    // Removing a leftover cancel flag matters when a job id is reused, since the service would
    // otherwise stop before the first part.
    ChatUploadService.prefs(context).edit().remove("cancel_" + jobId).remove(jobId).apply();
    // Write the initial RUNNING status synchronously, before the service
    // starts, so getStatus() finds an entry right away.
    try {
      JSONObject initial = new JSONObject();
      initial.put("state", "RUNNING");
      initial.put("uploadedBytes", 0);
      // Read from the JSON data, as getLong misses a number small enough to arrive as an Integer;
      // an absent key gives 0, and negative values are clamped to zero.
      initial.put("totalBytes", Math.max(0L, call.getData().optLong("totalBytes", 0L)));
      initial.put("parts", new JSONArray());
      ChatUploadService.writeStatus(context, jobId, initial);
    } catch (Exception ignored) {}
    Intent intent = new Intent(context, ChatUploadService.class);
    intent.putExtra(ChatUploadService.EXTRA_JOB_ID, jobId);
    intent.putExtra(ChatUploadService.EXTRA_FILE_URI, fileUri);
    intent.putExtra(ChatUploadService.EXTRA_MIME_TYPE, call.getString("mimeType", "application/octet-stream"));
    // The service turns part numbers into byte offsets with this size, so with the 10 MiB default
    // part 3 starts at 20 MiB.
    intent.putExtra(ChatUploadService.EXTRA_PART_SIZE, call.getInt("partSize", 10 * 1024 * 1024));
    intent.putExtra(ChatUploadService.EXTRA_TOTAL_BYTES, call.getData().optLong("totalBytes", 0L));
    intent.putExtra(ChatUploadService.EXTRA_PARTS, parts);
    intent.putExtra(ChatUploadService.EXTRA_THUMBNAIL_URI, call.getString("thumbnailUri"));
    intent.putExtra(ChatUploadService.EXTRA_THUMBNAIL_URL, call.getString("thumbnailUrl"));
    // From Android O a started service must enter the foreground promptly, which the service does
    // at the top of onStartCommand.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      ContextCompat.startForegroundService(context, intent);
    } else {
      context.startService(intent);
    }
    call.resolve();
  }

  @PluginMethod
  public void getStatus(PluginCall call) {
    String jobId = call.getString("jobId");
    if (jobId == null) {
      call.reject("jobId is required");
      return;
    }
    String raw = ChatUploadService.prefs(getContext()).getString(jobId, null);
    // An unknown or cleared job id resolves as a FAILED status of the usual shape, with a message,
    // instead of rejecting.
    if (raw == null) {
      JSObject missing = new JSObject();
      missing.put("state", "FAILED");
      missing.put("uploadedBytes", 0);
      missing.put("totalBytes", 0);
      missing.put("parts", new JSArray());
      missing.put("error", "وضعیت آپلود یافت نشد.");
      call.resolve(missing);
      return;
    }
    try {
      // The stored string is the service's latest JSON status, returned as it is.
      call.resolve(new JSObject(raw));
    } catch (Exception error) {
      call.reject("Could not read upload status", error);
    }
  }

  @PluginMethod
  public void cancel(PluginCall call) {
    String jobId = call.getString("jobId");
    if (jobId == null) {
      call.reject("jobId is required");
      return;
    }
    // This only sets the flag; the service sees it before its next part, so a part already in
    // flight finishes first.
    ChatUploadService.prefs(getContext()).edit().putBoolean("cancel_" + jobId, true).apply();
    call.resolve();
  }

  @PluginMethod
  public void clearStatus(PluginCall call) {
    String jobId = call.getString("jobId");
    if (jobId != null) {
      // Removes only the status and leaves any cancel flag, which the next start for this job id
      // clears.
      ChatUploadService.prefs(getContext()).edit().remove(jobId).apply();
    }
    call.resolve();
  }
}

/*
 * Compresses a chosen video into the app cache with Media3 Transformer, re-encoding to H.264 video
 * and AAC audio scaled to a target height, then resolves with the output's file URI, size,
 * duration and dimensions. compress checks and clears the output path, then builds and starts the
 * export on the UI thread. The transformer and transformerCall fields hold the latest export so
 * that cancel, also run on the UI thread, can stop it and reject its call.
 */
package com.github.welsatro.delshin.media;

import android.media.MediaMetadataRetriever;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.effect.Presentation;
import androidx.media3.transformer.Composition;
import androidx.media3.transformer.EditedMediaItem;
import androidx.media3.transformer.Effects;
import androidx.media3.transformer.ExportException;
import androidx.media3.transformer.ExportResult;
import androidx.media3.transformer.Transformer;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.IOException;
import java.util.Collections;

@CapacitorPlugin(name = "ChatVideoCompressor")
public class ChatVideoCompressorPlugin extends Plugin {
  /**
   * The export that cancel can stop; it is set to null once that export ends, fails or is
   * cancelled.
   */
  private Transformer transformer;
  /** The compress call of the export in transformer. A cancelled export calls no listener. */
  private PluginCall transformerCall;

  @PluginMethod
  public void compress(PluginCall call) {
    String sourceUri = call.getString("uri");
    String outputName = call.getString("outputName", "compressed.mp4");
    // The target height in pixels, 720 by default; the width follows the source aspect ratio
    // through Presentation.createForHeight.
    int maxHeight = call.getInt("height", 720);
    if (sourceUri == null) {
      call.reject("uri is required");
      return;
    }
    File outputDirectory = new File(getContext().getCacheDir(), "chat-media");
    if (!outputDirectory.exists() && !outputDirectory.mkdirs()) {
      call.reject("Could not create media cache directory");
      return;
    }
    File output = new File(outputDirectory, outputName);
    // Canonical paths resolve names such as "../x.mp4", which would land outside chat-media, so
    // such names are rejected.
    if (!isInsideDirectory(outputDirectory, output)) {
      call.reject("outputName must name a file inside the media cache directory");
      return;
    }
    // A leftover file of the same name is deleted before the export writes there.
    if (output.exists() && !output.delete()) {
      call.reject("Could not replace previous compressed file");
      return;
    }

    getActivity().runOnUiThread(() -> {
      try {
        transformer = new Transformer.Builder(getContext())
          .setVideoMimeType(MimeTypes.VIDEO_H264)
          .setAudioMimeType(MimeTypes.AUDIO_AAC)
          .build();
        // Kept so the listeners can tell whether the field still holds this export or a newer
        // compress call has replaced it.
        Transformer current = transformer;
        transformerCall = call;
        MediaItem item = MediaItem.fromUri(sourceUri);
        EditedMediaItem edited = new EditedMediaItem.Builder(item)
          .setEffects(new Effects(
            Collections.emptyList(),
            Collections.singletonList(Presentation.createForHeight(maxHeight))
          ))
          .build();
        transformer.addListener(new Transformer.Listener() {
          @Override
          public void onCompleted(Composition composition, ExportResult exportResult) {
            try {
              JSObject result = new JSObject();
              result.put("uri", "file://" + output.getAbsolutePath());
              result.put("sizeBytes", output.length());
              MediaMetadataRetriever retriever = new MediaMetadataRetriever();
              try {
                retriever.setDataSource(output.getAbsolutePath());
                String durationText = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                String widthText = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                String heightText = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                // A missing metadata key gives 0; a value that does not parse throws, and the call
                // is rejected though the compressed file stays on disk.
                result.put("durationMs", durationText == null ? 0L : Long.parseLong(durationText));
                result.put("width", widthText == null ? 0 : Integer.parseInt(widthText));
                result.put("height", heightText == null ? 0 : Integer.parseInt(heightText));
              } finally {
                retriever.release();
              }
              call.resolve(result);
            } catch (Exception error) {
              call.reject("Compression finished but metadata could not be read", error);
            } finally {
              if (transformer == current) transformer = null;
            }
          }

          @Override
          public void onError(Composition composition, ExportResult exportResult, ExportException exportException) {
            // The reference is cleared before rejecting, so a later cancel does not act on a
            // finished export. A later compress call's export is left for cancel to reach.
            if (transformer == current) transformer = null;
            call.reject("ویدیو فشرده نشد: " + exportException.getMessage(), exportException);
          }
        });
        // start returns at once; the export runs in the background, and its result arrives in the
        // listener on this same thread.
        transformer.start(edited, output.getAbsolutePath());
      } catch (Exception error) {
        // Building or starting failed, so no listener will run and the call is rejected here.
        transformer = null;
        call.reject("ویدیو فشرده نشد.", error);
      }
    });
  }

  private static boolean isInsideDirectory(File directory, File file) {
    try {
      // The trailing separator stops a sibling directory such as chat-media2 from passing the
      // prefix test.
      String base = directory.getCanonicalPath() + File.separator;
      return file.getCanonicalPath().startsWith(base);
    } catch (IOException error) {
      return false;
    }
  }

  /**
   * Resolves whether or not an export was running, and rejects the compress call of the export it
   * stops. The Transformer is only used on the UI thread that compress built it on.
   */
  @PluginMethod
  public void cancel(PluginCall call) {
    getActivity().runOnUiThread(() -> {
      if (transformer != null) {
        transformer.cancel();
        transformer = null;
        // Rejecting here is the only reply the stopped compress call gets.
        transformerCall.reject("ویدیو فشرده نشد: لغو شد");
      }
      call.resolve();
    });
  }
}

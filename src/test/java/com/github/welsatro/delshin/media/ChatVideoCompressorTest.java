/*
 * Runs the ChatVideoCompressor plugin through the bridge on a clip copied from test resources into
 * the cache, expecting output under chat-media in the cache. The tests check the fields of a
 * finished export, refusals of missing options, of an output name leaving that folder and of an
 * unreadable source, and that cancel resolves both with and without an export running, rejecting a
 * pending compress.
 */
package com.github.welsatro.delshin.media;

import static android.media.MediaMetadataRetriever.METADATA_KEY_DURATION;
import static android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT;
import static android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.getcapacitor.JSObject;
import com.github.welsatro.delshin.BridgeTestCase;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

public class ChatVideoCompressorTest extends BridgeTestCase {
  private File clip;
  private File output;

  @Before
  public void copyClip() throws Exception {
    clip = new File(activity.getCacheDir(), "clip.mp4");
    try (InputStream in = getClass().getResourceAsStream("/clip.mp4")) {
      Files.copy(in, clip.toPath());
    }
    output = new File(activity.getCacheDir(), "chat-media/out.mp4");
  }

  @Test
  public void compressesIntoTheMediaCache() throws Exception {
    // Robolectric's retriever reads no real video, so duration and size are registered for the
    // output path beforehand; the result must pass them on.
    ShadowMediaMetadataRetriever.addMetadata(output.getAbsolutePath(), METADATA_KEY_DURATION, "1000");
    ShadowMediaMetadataRetriever.addMetadata(output.getAbsolutePath(), METADATA_KEY_VIDEO_WIDTH, "320");
    ShadowMediaMetadataRetriever.addMetadata(output.getAbsolutePath(), METADATA_KEY_VIDEO_HEIGHT, "240");
    JSObject answer = call("ChatVideoCompressor", "compress", options("file://" + clip, "out.mp4"));

    JSObject result = answer.getJSObject("data");
    assertEquals("file://" + output.getAbsolutePath(), result.getString("uri"));
    assertTrue(output.length() > 0);
    assertEquals(output.length(), result.getLong("sizeBytes"));
    assertEquals(1000, result.getLong("durationMs"));
    assertEquals(320, result.getInt("width"));
    assertEquals(240, result.getInt("height"));
  }

  @Test
  public void rejectsBadRequests() throws Exception {
    assertFalse(call("ChatVideoCompressor", "compress", "{}").getBoolean("success"));
    // An output name with ".." is refused, so output cannot leave chat-media.
    assertFalse(call("ChatVideoCompressor", "compress", options("file://" + clip, "../x.mp4")).getBoolean("success"));

    JSObject unreadable = call("ChatVideoCompressor", "compress", options("file:///no/such.mp4", "out.mp4"));
    assertFalse(unreadable.getBoolean("success"));
    // The error text joins a fixed prefix and the exporter's own message.
    assertEquals("ویدیو فشرده نشد: Asset loader error", unreadable.getJSObject("error").getString("message"));
  }

  @Test
  public void cancelResolvesWithOrWithoutAnExport() throws Exception {
    // Cancel with no export running still resolves.
    assertTrue(call("ChatVideoCompressor", "cancel", "{}").getBoolean("success"));

    // post, not call, so cancel can be sent before compress answers.
    String compress = post("ChatVideoCompressor", "compress", options("file://" + clip, "out.mp4"));
    // Runs the export's start on the main thread without moving the clock, so it is still running
    // when cancel comes.
    for (int i = 0; i < 1000 && shadowOf(Looper.getMainLooper()).isIdle(); i++) Thread.sleep(5);
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(call("ChatVideoCompressor", "cancel", "{}").getBoolean("success"));
    // The pending compress rejects with the cancelled message, and a later cancel with nothing
    // running still resolves.
    assertEquals("ویدیو فشرده نشد: لغو شد", answer(compress).getJSObject("error").getString("message"));
    assertTrue(call("ChatVideoCompressor", "cancel", "{}").getBoolean("success"));
  }

  private static String options(String uri, String outputName) {
    // Every request asks for height 240, matching the height registered for the output.
    return new JSObject().put("uri", uri).put("outputName", outputName).put("height", 240).toString();
  }
}

/*
 * Drives the ChatBackgroundUpload plugin against a MockWebServer: each test writes a 25-byte file
 * to the cache, starts a job through the bridge with part URLs on that server, starts
 * ChatUploadService by hand from the intent the plugin sent, then polls getStatus until the state
 * leaves RUNNING. The two latches let a test hold the first request at the server, so a cancel or
 * a second job arrives while a part is in flight. Statuses stay readable after a job ends until
 * clearStatus removes them.
 */
package com.github.welsatro.delshin.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.getcapacitor.JSObject;
import com.github.welsatro.delshin.BridgeTestCase;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

public class ChatBackgroundUploadTest extends BridgeTestCase {
  /**
   * 25 bytes with partSize 10 split into parts of 10, 10 and 5 bytes, which are the bodies the
   * first test expects.
   */
  private static final String CONTENT = "0123456789abcdefghijKLMNO";
  private final MockWebServer server = new MockWebServer();
  /**
   * Counted down when the first request reaches the server; release then lets that request's
   * answer go out.
   */
  private final CountDownLatch arrived = new CountDownLatch(1);
  private final CountDownLatch release = new CountDownLatch(1);
  private File file;

  @Before
  public void writeFile() throws Exception {
    file = new File(activity.getCacheDir(), "video.mp4");
    Files.write(file.toPath(), CONTENT.getBytes(StandardCharsets.UTF_8));
  }

  @After
  public void stopServer() throws Exception {
    server.shutdown();
  }

  @Test
  public void uploadsEveryPartAndTheThumbnail() throws Exception {
    // Four answers, ETags e1 to e4: three for the parts and the fourth for the thumbnail, which
    // the server hands out in arrival order.
    for (int i = 1; i <= 4; i++) server.enqueue(new MockResponse().setHeader("ETag", "\"e" + i + "\""));
    // The thumbnail is the same file, so the last request's body equals CONTENT.
    JSObject status = upload("job-1", parts(3), ",\"thumbnailUri\":\"file://" + file + "\",\"thumbnailUrl\":\""
        + server.url("/thumb") + "\"");

    assertEquals("COMPLETED", status.getString("state"));
    assertEquals(25, status.getInt("totalBytes"));
    assertEquals(25, status.getInt("uploadedBytes"));
    JSONArray parts = status.getJSONArray("parts");
    String[] bodies = {"0123456789", "abcdefghij", "KLMNO"};
    for (int i = 0; i < 3; i++) {
      // takeRequest gives requests in arrival order, so the paths match only if the parts go out
      // one after another by part number.
      RecordedRequest request = server.takeRequest();
      assertEquals("PUT", request.getMethod());
      assertEquals("/part" + (i + 1), request.getPath());
      assertEquals(bodies[i], request.getBody().readUtf8());
      assertEquals(i + 1, parts.getJSONObject(i).getInt("partNumber"));
      assertEquals("\"e" + (i + 1) + "\"", parts.getJSONObject(i).getString("etag"));
    }
    assertEquals(CONTENT, server.takeRequest().getBody().readUtf8());
    assertEquals("\"e4\"", status.getString("thumbnailEtag"));
  }

  @Test
  public void refusedOrUnsignedPartFails() throws Exception {
    // A 500 reply must fail the job with the code in its error text.
    server.enqueue(new MockResponse().setResponseCode(500));
    JSObject refused = upload("job-2", parts(1), "");
    assertEquals("FAILED", refused.getString("state"));
    assertTrue(refused.getString("error").contains("(500)"));

    // A 200 reply without an ETag header also fails, since the part has no etag to report.
    server.enqueue(new MockResponse());
    JSObject unsigned = upload("job-3", parts(1), "");
    assertEquals("FAILED", unsigned.getString("state"));
    assertTrue(unsigned.getString("error").contains("ETag"));
  }

  @Test
  public void startNeedsParts() throws Exception {
    // No partsJson in the options, so start rejects.
    JSObject answer = call("ChatBackgroundUpload", "start", "{\"jobId\":\"job-4\",\"fileUri\":\"" + file + "\"}");
    assertFalse(answer.getBoolean("success"));
  }

  @Test
  public void cancelStopsBeforeTheNextPart() throws Exception {
    // The first part stays held at the server while cancel comes, so the job is cancelled
    // mid-part.
    holdFirstRequest();
    start("job-5", parts(3), "");
    runStartedService();
    assertTrue(arrived.await(10, TimeUnit.SECONDS));
    assertTrue(call("ChatBackgroundUpload", "cancel", "{\"jobId\":\"job-5\"}").getBoolean("success"));
    // Once released, the first part finishes; one request in all shows the second part never went
    // out.
    release.countDown();

    assertEquals("CANCELLED", awaitEnd("job-5").getString("state"));
    assertEquals(1, server.getRequestCount());
  }

  @Test
  public void serviceStopsWhenItsLastUploadEnds() throws Exception {
    holdFirstRequest();
    start("job-7", parts(1), "");
    ServiceController<ChatUploadService> service = runStartedService();
    assertTrue(arrived.await(10, TimeUnit.SECONDS));
    // Starts a second job while the first is held; the service already running gets it as startId
    // 2.
    start("job-8", parts(1), "");
    service.withIntent(shadowOf(activity.getApplication()).getNextStartedService()).startCommand(0, 2);

    assertEquals("COMPLETED", awaitEnd("job-8").getString("state"));
    // job-8 is done but job-7 still runs, so the service must not stop itself yet.
    assertFalse(stopsSoon(service.get()));
    release.countDown();
    assertEquals("COMPLETED", awaitEnd("job-7").getString("state"));
    assertTrue(stopsSoon(service.get()));
  }

  @Test
  public void statusIsStoredUntilCleared() throws Exception {
    // No service is started here, so the job stays RUNNING and its stored status can be read.
    start("job-6", parts(3), "");
    JSObject running = status("job-6");
    assertEquals("RUNNING", running.getString("state"));
    assertEquals(25, running.getInt("totalBytes"));

    call("ChatBackgroundUpload", "clearStatus", "{\"jobId\":\"job-6\"}");
    JSObject cleared = status("job-6");
    // A cleared job still resolves getStatus, but as FAILED with a fixed not-found message.
    assertEquals("FAILED", cleared.getString("state"));
    assertEquals("وضعیت آپلود یافت نشد.", cleared.getString("error"));

    // Without a jobId, getStatus rejects.
    assertFalse(call("ChatBackgroundUpload", "getStatus", "{}").getBoolean("success"));
  }

  /** Holds the first request until release counts down, and answers the others at once. */
  private void holdFirstRequest() {
    server.setDispatcher(new Dispatcher() {
      @Override
      public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
        // The count is 1 only until the first request counts it down, so only that request waits.
        if (arrived.getCount() > 0) {
          arrived.countDown();
          release.await(10, TimeUnit.SECONDS);
        }
        // Every answer carries an ETag, so held and later parts both succeed.
        return new MockResponse().setHeader("ETag", "\"e\"");
      }
    });
  }

  /** An upload's thread stops the service just after it writes the last status. */
  private static boolean stopsSoon(ChatUploadService service) throws InterruptedException {
    // Up to 50 checks 10 ms apart, because the stop happens on the upload's thread, not the
    // test's.
    for (int i = 0; i < 50 && !shadowOf(service).isStoppedBySelf(); i++) Thread.sleep(10);
    return shadowOf(service).isStoppedBySelf();
  }

  private String parts(int count) {
    JSONArray parts = new JSONArray();
    for (int i = 1; i <= count; i++) {
      parts.put(new JSObject().put("partNumber", i).put("url", server.url("/part" + i).toString()));
    }
    // quote makes the array a JSON string literal, so partsJson reaches the plugin as text, not as
    // an array.
    return JSObject.quote(parts.toString());
  }

  private void start(String jobId, String partsJson, String extra) throws Exception {
    JSObject answer = call("ChatBackgroundUpload", "start", "{\"jobId\":\"" + jobId + "\",\"fileUri\":\"" + file
        + "\",\"partsJson\":" + partsJson + ",\"partSize\":10,\"totalBytes\":25" + extra + "}");
    assertTrue(answer.getBoolean("success"));
  }

  private JSObject upload(String jobId, String partsJson, String extra) throws Exception {
    start(jobId, partsJson, extra);
    runStartedService();
    return awaitEnd(jobId);
  }

  /** Robolectric records the service start but runs nothing, so the test does Android's part. */
  private ServiceController<ChatUploadService> runStartedService() {
    Intent intent = shadowOf(activity.getApplication()).getNextStartedService();
    // Creates the service and delivers the recorded intent as startId 1.
    return Robolectric.buildService(ChatUploadService.class, intent).create().startCommand(0, 1);
  }

  private JSObject status(String jobId) throws Exception {
    return call("ChatBackgroundUpload", "getStatus", "{\"jobId\":\"" + jobId + "\"}").getJSObject("data");
  }

  private JSObject awaitEnd(String jobId) throws Exception {
    // Each status call goes through answer, which moves the main looper on and sleeps, so the
    // upload thread gets time between polls.
    for (int i = 0; i < 500; i++) {
      JSObject status = status(jobId);
      if (!"RUNNING".equals(status.getString("state"))) return status;
    }
    throw new AssertionError("upload " + jobId + " did not end");
  }
}

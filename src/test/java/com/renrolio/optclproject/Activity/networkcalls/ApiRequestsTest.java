/*
 * Tests the static ApiRequests helpers against HTTP servers. One test sends a multipart upload
 * through requestRaw to the shared test backend; the other checks how requestString and requestRaw
 * report an HTTP 500 to their callbacks. Each callback stores its result in an AtomicReference,
 * and the test waits on that reference because replies arrive asynchronously.
 */
package com.renrolio.optclproject.Activity.networkcalls;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import backend.Backend;
import com.renrolio.optclproject.R;
import com.renrolio.optclproject.ServerTest;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;
import org.json.JSONObject;
import org.junit.Test;

public class ApiRequestsTest extends ServerTest {

  /**
   * Joins the app's base_url string resource with a path, so requests go wherever base_url points
   * in the test build.
   */
  private String url(String path) {
    return app.getString(R.string.base_url) + path;
  }

  @Test
  public void requestRawSendsTextAndFilePartsSkippingNulls() throws Exception {
    HashMap<String, String> params = new HashMap<>();
    params.put("user_id", "7");
    // A null value must be left out of the form rather than sent, as the containsKey check shows.
    params.put("version", null);
    HashMap<String, MultipartRequest.FilePart> files = new HashMap<>();
    // These bytes must arrive exactly as sent, which assertArrayEquals checks against the part the
    // server received.
    byte[] photo = {(byte) 0xFF, (byte) 0xD8, 0, 13, 10, 45, 45, (byte) 0xD9};
    files.put("s_pole_img", new MultipartRequest.FilePart("ab1Z.jpeg", photo, "image/jpeg"));
    // A zero-length file must still be sent as its own part, with length 0.
    files.put("empty", new MultipartRequest.FilePart("e.jpeg", new byte[0], "image/jpeg"));
    AtomicReference<String> result = new AtomicReference<>();
    ApiRequests.requestRaw(app, url("multiApiPostData"), params, files, result::set);
    waitFor("the reply", () -> result.get() != null);

    assertEquals("1", new JSONObject(result.get()).getString("status"));
    Backend.Received sent = server.received("multiApiPostData").get(0);
    assertEquals("7", sent.fields.get("user_id"));
    assertFalse(sent.fields.containsKey("version"));
    assertArrayEquals(photo, sent.files.get("s_pole_img"));
    assertEquals(0, sent.files.get("empty").length);
  }

  @Test
  public void serverErrorReachesTheCallbackAsItsName() throws Exception {
    // Port 0 lets the system pick a free port, and the handler answers every path with status 500
    // and the body "{}".
    HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    failing.createContext("/", ex -> {
      byte[] body = "{}".getBytes(StandardCharsets.UTF_8);
      ex.sendResponseHeaders(500, body.length);
      ex.getResponseBody().write(body);
      ex.close();
    });
    failing.start();
    try {
      String url = "http://127.0.0.1:" + failing.getAddress().getPort() + "/x";
      AtomicReference<String> string = new AtomicReference<>();
      AtomicReference<String> raw = new AtomicReference<>();
      // Both helpers are called on the same failing url, and each callback must receive the
      // error's class name rather than the body.
      ApiRequests.requestString(app, 1, url, new HashMap<>(), string::set);
      ApiRequests.requestRaw(app, url, new HashMap<>(), null, raw::set);
      waitFor("both errors", () -> string.get() != null && raw.get() != null);
      assertEquals("com.android.volley.ServerError", string.get());
      assertEquals("com.android.volley.ServerError", raw.get());
    } finally {
      // Stopping the server in finally shuts it down even when an assertion fails.
      failing.stop(0);
    }
  }
}

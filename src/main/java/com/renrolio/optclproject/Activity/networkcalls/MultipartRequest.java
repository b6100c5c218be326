/*
 * Builds the whole multipart body in memory, with the text written as UTF-8 and the file bytes
 * inserted raw, and passes the HTTP reply to the listener unparsed. Subclasses supply fields by
 * overriding getParams and files by overriding getFileParts. The boundary is fixed per instance
 * from its creation time and ties getBodyContentType to getBody.
 */
package com.renrolio.optclproject.Activity.networkcalls;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * A multipart/form-data POST: each entry of getParams() goes out as a text part and each entry of
 * getFileParts() as a file part. Entries whose value is null are skipped. The reply is handed on
 * as the raw NetworkResponse.
 */
public class MultipartRequest extends Request<NetworkResponse> {

  private final Response.Listener<NetworkResponse> listener;
  /**
   * The same value must appear in the content type header and in every delimiter of the body, so
   * it is fixed for the request's lifetime.
   */
  private final String boundary = "optcl" + System.currentTimeMillis();

  public MultipartRequest(int method, String url, Response.Listener<NetworkResponse> listener,
      Response.ErrorListener errorListener) {
    super(method, url, errorListener);
    this.listener = listener;
  }

  /**
   * The files to send, by part name; none by default.
   */
  protected Map<String, FilePart> getFileParts() {
    return null;
  }

  @Override
  public String getBodyContentType() {
    return "multipart/form-data;boundary=" + boundary;
  }

  @Override
  public byte[] getBody() throws AuthFailureError {
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    try {
      Map<String, String> params = getParams();
      if (params != null) {
        for (Map.Entry<String, String> entry : params.entrySet()) {
          if (entry.getKey() != null && entry.getValue() != null) {
            // For key "type" and value "2", this writes the delimiter line, then
            // `Content-Disposition: form-data; name="type"`, a blank line, "2" and CRLF.
            write(body, "--" + boundary + "\r\nContent-Disposition: form-data; name=\""
                + entry.getKey() + "\"\r\n\r\n" + entry.getValue() + "\r\n");
          }
        }
      }
      Map<String, FilePart> files = getFileParts();
      if (files != null) {
        for (Map.Entry<String, FilePart> entry : files.entrySet()) {
          FilePart file = entry.getValue();
          if (entry.getKey() != null && file != null) {
            write(body, "--" + boundary + "\r\nContent-Disposition: form-data; name=\""
                + entry.getKey() + "\"; filename=\"" + file.getFileName() + "\"\r\nContent-Type: "
                + file.getMimeType() + "\r\n\r\n");
            // A part with null content still gets its headers and closing CRLF, so it is sent as
            // an empty file.
            if (file.getContent() != null) {
              body.write(file.getContent());
            }
            write(body, "\r\n");
          }
        }
      }
      // The closing delimiter ends with "--" and is written even when there are no parts at all.
      write(body, "--" + boundary + "--\r\n");
    } catch (IOException e) {
      // On failure, the bytes written so far are still returned as the body.
      e.printStackTrace();
    }
    return body.toByteArray();
  }

  private static void write(ByteArrayOutputStream out, String text) throws IOException {
    out.write(text.getBytes(StandardCharsets.UTF_8));
  }

  @Override
  protected Response<NetworkResponse> parseNetworkResponse(NetworkResponse response) {
    // The reply is passed on whole, with cache headers taken from its HTTP headers.
    return Response.success(response, HttpHeaderParser.parseCacheHeaders(response));
  }

  @Override
  protected void deliverResponse(NetworkResponse response) {
    listener.onResponse(response);
  }

  /**
   * One file of the body: its name, its bytes and their MIME type.
   */
  public static class FilePart {
    private final String fileName;
    private final byte[] content;
    private final String mimeType;

    public FilePart(String fileName, byte[] content, String mimeType) {
      this.fileName = fileName;
      this.content = content;
      this.mimeType = mimeType;
    }

    public String getFileName() {
      return fileName;
    }

    public byte[] getContent() {
      return content;
    }

    public String getMimeType() {
      return mimeType;
    }
  }
}

/*
 * Sends a form-url-encoded POST with 15-second connect and read timeouts and returns the reply
 * body as trimmed UTF-8 text. Any failure, from encoding to connecting to reading, comes back as a
 * "Request failed: " string rather than an exception, so callers can only tell success from
 * failure by inspecting the returned text.
 */
package melrara.bluestone_sdk;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class RequestHandlerSQL {

    /**
     * POSTs the params form-url-encoded to the web service.
     *
     * @return the reply's body, or a message saying why the request failed
     */
    public String sendPostRequest(String requestURL, HashMap<String, String> postDataParams) {
        try {
            StringBuilder body = new StringBuilder();
            for (Map.Entry<String, String> entry : postDataParams.entrySet()) {
                if (entry.getValue() == null) continue; // nothing to send, e.g. an unset ANDROID_ID
                // Pairs are joined with '&' in the HashMap's iteration order, which is
                // unspecified; for {a="x y", b=null} the body is just "a=x+y".
                if (body.length() > 0) body.append('&');
                body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }

            HttpURLConnection conn = (HttpURLConnection) new URL(requestURL).openConnection();
            conn.setReadTimeout(15000);
            conn.setConnectTimeout(15000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream os = conn.getOutputStream()) {
                os.write(body.toString().getBytes("UTF-8"));
            }

            int code = conn.getResponseCode();
            // For codes of 400 and above getInputStream throws, so the error stream is read
            // instead, and a server's error text is returned just like a normal reply.
            InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            // getErrorStream may be null when the server sent no body, which leaves the reply
            // empty.
            if (in != null) {
                try (InputStream is = in) {
                    byte[] buffer = new byte[1024];
                    for (int n; (n = is.read(buffer)) != -1; ) reply.write(buffer, 0, n);
                }
            }
            conn.disconnect();
            return reply.toString("UTF-8").trim();
        } catch (Exception e) {
            return "Request failed: " + e;
        }
    }
}

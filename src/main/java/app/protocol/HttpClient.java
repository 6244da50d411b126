/*
 * Posts a JSON body with HttpURLConnection and hands the answer to a DeviceWriter: the body of a
 * 200 answer to write, any other status or failure text to writeRaw. Runs on the caller's thread.
 */
package app.protocol;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public abstract class HttpClient {

    /**
     * Unless the writer itself throws, each request ends in exactly one of writer.write or
     * writer.writeRaw. write gets the body only after a 200; writeRaw gets any other status or
     * exception. A null headers map is allowed, and a null json fails inside the try and ends in
     * writeRaw.
     */
    public static void post(String url, String json, Map<String, String> headers, DeviceWriter writer) {
        HttpURLConnection connection = null;
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            // Fifteen seconds each to connect and to read; a timeout lands in the catch and
            // reaches writeRaw as the exception's message.
            connection.setConnectTimeout(15 * 1000);
            connection.setReadTimeout(15 * 1000);
            connection.setDoOutput(true);
            // Set before the caller's headers, so a Content-Type entry in headers replaces this
            // default.
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            // Closing the stream here ends the request body before the response code is asked for.
            try (OutputStream output = connection.getOutputStream()) {
                output.write(json.getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            // Only 200 counts; a 201 or 204 also goes to writeRaw, as 响应码 followed by the code.
            if (code != HttpURLConnection.HTTP_OK) {
                writer.writeRaw("响应码: " + code);
                return;
            }
            try (InputStream input = connection.getInputStream()) {
                byte[] buffer = new byte[1024];
                int length;
                while ((length = input.read(buffer)) != -1) {
                    body.write(buffer, 0, length);
                }
            }
        } catch (Exception e) {
            // String.valueOf turns an exception without a message into the text null instead of
            // passing null on.
            writer.writeRaw(String.valueOf(e.getMessage()));
            return;
        } finally {
            // Runs on every path, including both early returns.
            if (connection != null) {
                connection.disconnect();
            }
        }
        // Decoded as UTF-8 whatever charset the server declares.
        writer.write(new String(body.toByteArray(), StandardCharsets.UTF_8));
    }
}

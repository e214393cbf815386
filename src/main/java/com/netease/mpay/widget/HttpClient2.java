/*
 * Sends one HTTP exchange over HttpURLConnection and turns each failed exchange into an
 * HttpException that carries a numeric code. request encodes the parameters once with buildQuery.
 * For GET it appends them to the URL, and for POST it writes them as a UTF-8 body; it then copies
 * each header and reads the whole body into an HttpResponse2. Bodies of error statuses come from
 * the error stream, so a 404 or 500 still returns normally with its bytes. The finally block
 * disconnects the connection on every path once it was opened.
 */
package com.netease.mpay.widget;

import android.net.Uri;

import org.apache.http.NameValuePair;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;

/**
 * A small HTTP client: GET with the parameters as query, POST with them as a form body. It returns
 * the status and body of any answer; only a failed exchange throws.
 */
public class HttpClient2 {
    /**
     * Plain result holder. After request returns, data is never null; it is an empty array when
     * the server sent no body.
     */
    public static class HttpResponse2 {
        public int statusCode;
        public byte[] data;
    }

    /**
     * The codes are those NeteaseApiClient.initErrorMessages maps: 1 parameter encoding, 2 server
     * status, 3 server read, 4 client protocol, 6 no peer certificate, 7 invalid URL, 8 certificate
     * date.
     */
    public static class HttpException extends Exception {
        /**
         * One of the codes listed above, read back by callers through getErrorCode.
         */
        private final int errorCode;

        /**
         * cause may be null, as it is for a negative status code.
         */
        public HttpException(int errorCode, Throwable cause) {
            super(cause);
            this.errorCode = errorCode;
        }

        public int getErrorCode() {
            return errorCode;
        }
    }

    /**
     * "name=value&..." with both sides URL-encoded; the caller adds the "?" or "&".
     */
    public static String buildQuery(List<? extends NameValuePair> params) {
        // Example: [("a","1 2"), ("b", null)] gives "a=1%202&b=", because a null value becomes
        // empty. An empty list gives "", which request treats as no query.
        StringBuilder query = new StringBuilder();
        for (NameValuePair param : params) {
            // The separator goes before every pair but the first, so the result never starts or
            // ends with '&'.
            if (query.length() > 0) {
                query.append('&');
            }
            query.append(Uri.encode(param.getName())).append('=').append(Uri.encode(param.getValue() == null ? "" : param.getValue()));
        }
        return query.toString();
    }

    /**
     * method 0 is GET and 1 is POST; params is a list of NameValuePair.
     */
    public static HttpResponse2 request(int method, String url, HashMap headers, ArrayList params, int connectTimeoutMs,
            int readTimeoutMs) throws HttpException {
        // params must hold only NameValuePair elements; any other element fails with a
        // ClassCastException inside buildQuery.
        String query = buildQuery((List<NameValuePair>) params);
        if (method == 0 && query.length() > 0) {
            url += (url.indexOf('?') < 0 ? "?" : "&") + query;
        }
        HttpURLConnection connection = null;
        try {
            // openConnection does not connect yet, so the timeouts, method and headers set below
            // still take effect.
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(connectTimeoutMs);
            connection.setReadTimeout(readTimeoutMs);
            connection.setRequestMethod(method == 0 ? "GET" : "POST");
            // headers must not be null, and its keys and values must be Strings for the casts
            // below.
            for (Object header : headers.entrySet()) {
                connection.setRequestProperty((String) ((Map.Entry) header).getKey(), (String) ((Map.Entry) header).getValue());
            }
            // Only method 1 writes a body. setDoOutput must come before getOutputStream, which
            // opens the connection.
            if (method == 1) {
                connection.setDoOutput(true);
                OutputStream out = connection.getOutputStream();
                // UTF-8 encoding of the body is the step that can raise
                // UnsupportedEncodingException, which maps to code 1 below.
                out.write(query.getBytes("UTF-8"));
                out.close();
            }
            HttpResponse2 response = new HttpResponse2();
            // getResponseCode sends the request and waits for the status line. It returns -1 when
            // the reply is not valid HTTP, and that case is reported as code 2.
            response.statusCode = connection.getResponseCode();
            if (response.statusCode < 0) {
                throw new HttpException(2, null);
            }
            // Statuses from 400 up carry their body on the error stream. That stream can be null
            // when there is no body, and then data stays empty.
            InputStream in = response.statusCode < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buffer = new byte[4096];
                // Reads in 4 KB chunks until read returns -1 at the end of the stream.
                for (int count; (count = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, count);
                }
                in.close();
            }
            response.data = body.toByteArray();
            return response;
        } catch (MalformedURLException e) {
            throw new HttpException(7, e);
        } catch (UnsupportedEncodingException e) {
            throw new HttpException(1, e);
        } catch (ProtocolException e) {
            throw new HttpException(4, e);
        } catch (SSLPeerUnverifiedException e) {
            throw new HttpException(6, e);
        } catch (SSLException e) {
            // Walks the cause chain looking for an expired or not-yet-valid certificate, which
            // gives code 8. Any other TLS failure gets code 3, like a read error.
            Throwable cause = e.getCause();
            while (cause != null && !(cause instanceof CertificateExpiredException || cause instanceof CertificateNotYetValidException)) {
                cause = cause.getCause();
            }
            throw new HttpException(cause != null ? 8 : 3, e);
        } catch (IOException e) {
            throw new HttpException(3, e);
        } finally {
            // connection is still null when the URL is malformed, so disconnect only runs once
            // openConnection has succeeded.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}

package com.alnenia.androidnetworkinglibrary;

import android.os.AsyncTask;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Executes an asynchronous HTTP request.
 */
class NetworkRequestTask extends AsyncTask<NetworkRequestParams, Integer, String> {
    /** Reference to completion message handler. */
    private HTTPWrapper responseHandler;

    /**
     * This method runs on a background thread and performs the request.
     *
     * @param params Takes all needed parameters for the request.
     * @return          Returns a string representation of network target response.
     */
    @Override
    protected String doInBackground(NetworkRequestParams... params) {
        NetworkRequestParams requestParams = params[0];
        responseHandler = requestParams.ResponseHandler;
        HTTPWrapper.log("id: " + Integer.toString(requestParams.Id));
        HTTPWrapper.log("uri: " + requestParams.Uri);
        NetworkResponse networkResponse = new NetworkResponse();
        networkResponse.Id = requestParams.Id;
        // 1300 stays as the status when the request fails before any response code is read.
        networkResponse.StatusCode = 1300;
        networkResponse.Data = "";
        // Fallback JSON, returned as is if building the response object below throws.
        String result = "{\"Id\":" + Integer.toString(networkResponse.Id) +
                ",\"StatusCode\":1300" +
                ",\"Data\":\"\"}";
        try {
            URL url = new URL(requestParams.Uri);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            try {
                // Upper-casing lets "get" work; a null or unsupported method leaves status 1300.
                urlConnection.setRequestMethod(requestParams.Method.toUpperCase());
                // Header parse errors are JSONException, which skips the IOException handler below
                // and reaches the outer catch.
                setHeaders(urlConnection, requestParams.HeaderJson);
                urlConnection.setDoInput(true);
                // A body is sent only when Data is non-null and Size is positive; otherwise no
                // output stream is opened.
                if ((requestParams.Data != null) && (0 < requestParams.Size)) {
                    urlConnection.setDoOutput(true);
                    // Size must equal the number of bytes written from Data, or fixed-length mode
                    // fails the request.
                    urlConnection.setFixedLengthStreamingMode(requestParams.Size);
                    OutputStream out = urlConnection.getOutputStream();
                    out.write(requestParams.Data);
                }
                urlConnection.connect();
                int response = urlConnection.getResponseCode();
                HTTPWrapper.log("response: " + Integer.toString(response));
                networkResponse.StatusCode = response;
                String contentType = urlConnection.getHeaderField("Content-Type");
                InputStream inputStream = urlConnection.getInputStream();
                String body;
                // Binary bodies are Base64-encoded so they can travel as a JSON string; DEFAULT
                // inserts line breaks.
                if (contentType != null && contentType.contains("application/octet-stream")) {
                    body = Base64.encodeToString(readStreamToBytes(inputStream), Base64.DEFAULT);
                } else {
                    body = readStreamToString(inputStream);
                }
                HTTPWrapper.log("length: " + Integer.toString(body.length()));
                networkResponse.Data = body;
            } catch (IOException ex) {
                String body = readStreamToString(urlConnection.getErrorStream());
                networkResponse.Data = body;
            } finally {
                // Runs on every path, including when reading the error stream throws.
                urlConnection.disconnect();
            }
        } catch (Exception e) {
            HTTPWrapper.log("exception message: " + e.getMessage());
            HTTPWrapper.log("exception stacktrace: " + Arrays.toString(e.getStackTrace()));
        }

        // JSONObject escapes Data, so quotes and newlines in the body still give valid JSON.
        JSONObject responseObject = new JSONObject();
        try {
            responseObject.put("Id", networkResponse.Id);
            responseObject.put("StatusCode", networkResponse.StatusCode);
            responseObject.put("Data", networkResponse.Data);
            result = responseObject.toString();
        } catch (Exception jse) {

        }

        return result;
    }

    /**
     * This method runs on the UI thread. Uses the result to do processing on.
     *
     * @param result Contains a JSON string of the complete request response.
     */
    @Override
    protected void onPostExecute(String result) {
        if (responseHandler != null) {
            responseHandler.onComplete(result);
        }
    }

    /**
     * Parses and fills connection header from original request.
     *
     * @param connection Address of request connection object.
     * @param headerJson JSON object string of header data.
     * @throws JSONException Generic exception class for thrown exception.
     */
    private void setHeaders(HttpURLConnection connection, String headerJson) throws JSONException {
        JSONObject jObject = new JSONObject(headerJson);
        Iterator<String> iter = jObject.keys();
        while (iter.hasNext()) {
            String key = iter.next();
            String value = jObject.getString(key);
            // Empty values are skipped rather than sent as empty headers.
            if ((value != null) && (!value.isEmpty())) {
                connection.setRequestProperty(key, value);
            }
        }
    }

    /**
     * Converts a stream to a string in order to accommodate JSON
     * output.
     *
     * @param stream Stream to parse.
     * @return a string for the result
     * @throws IOException Stream read exception.
     */
    private String readStreamToString(InputStream stream) throws IOException {
        BufferedReader bufferedReader = new BufferedReader(
                new InputStreamReader(stream));
        StringBuilder result = new StringBuilder();
        String line;
        while ((line = bufferedReader.readLine()) != null) {
            // Every line, including the last, ends with '\n', and CRLF becomes '\n'; an empty
            // stream gives "". Bytes are decoded with the platform default charset.
            result.append(line).append('\n');
        }
        return result.toString();
    }

    /**
     * Converts a stream to a byte array
     *
     * @param stream Stream to parse.
     * @return Byte array for result.
     * @throws IOException Stream read exception.
     */
    private byte[] readStreamToBytes(InputStream stream) throws IOException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

        byte[] buffer = new byte[1024];
        int read = 0;

        while((read = stream.read(buffer, 0, buffer.length)) != -1) {
            outputStream.write(buffer, 0, read);
        }
        outputStream.flush();

        return outputStream.toByteArray();
    }
}

/*
 * Performs blocking HTTP GET and POST requests with HttpURLConnection and packs the outcome into
 * an HttpResponse. Both methods follow one path: open and configure the connection, send any POST
 * body, read the status code, read the body only on 200, then close the reader and disconnect in
 * finally. Failures are logged through Logger rather than thrown, so callers must check statusCode
 * and body.
 */
package com.evtatra.paylib.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import com.evtatra.paylib.models.HttpResponse;

public class HttpClient {
    /**
     * A malformed URL or a connection that fails before a status arrives leaves statusCode 0 and
     * body null; any status other than 200 also leaves body null.
     */
    public static HttpResponse get(String url){
        Logger.debug("HTTP_GET", "GET请求 ==>" + url);
        HttpResponse httpResponse = new HttpResponse();

        URL realUrl;
        HttpURLConnection connection = null;
        BufferedReader reader = null;
        StringBuffer resultBuffer = null;

        try {
            realUrl = new URL(url);
            connection = (HttpURLConnection) realUrl.openConnection();
            connection.setRequestMethod("GET");
            // Both timeouts are 20000 ms, so a stalled connect or read fails after 20 seconds with
            // an IOException, which the catch below handles.
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(20000);
            connection.setRequestProperty("Charset", "UTF-8"); //设置编码
            connection.setRequestProperty("Accept-Charset", "UTF-8");
            connection.setRequestProperty("contentType", "UTF-8");

            int responseCode = connection.getResponseCode();
            httpResponse.setStatusCode(responseCode);
            if (responseCode == HttpURLConnection.HTTP_OK) {
                reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                resultBuffer = new StringBuffer();
                String temp;
                // readLine drops line terminators, so the body is the lines joined with nothing
                // between them.
                while((temp = reader.readLine()) != null){
                    resultBuffer.append(temp);
                }
            }
        } catch (IOException e) {
            Logger.error("HTTP_GET", "Http Request Error ==> " + e.getMessage());
            e.printStackTrace();
        } finally {
            // The reader is closed before disconnect, and a close failure is only printed, so
            // disconnect still runs.
            try {
                if(null != reader){
                    reader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (null != connection) {
                connection.disconnect();
            }
        }

        // resultBuffer exists only once a 200 response began reading, so a read that fails midway
        // still yields the partial body.
        if(null != resultBuffer){
            httpResponse.setBody(resultBuffer.toString());
        }


        Logger.debug("HTTP_GET", "Response ==> " + httpResponse.getStatusCode() + "\n" + httpResponse.getBody());
        return httpResponse;
    }

    /**
     * Same flow as get, except the data string is written as a UTF-8 request body; null data sends
     * no body.
     */
    public static HttpResponse post(String url, String data){
        Logger.debug("HTTP_POST", "POST请求 ==>" + url);
        HttpResponse httpResponse = new HttpResponse();

        URL realUrl;
        HttpURLConnection connection = null;
        BufferedReader reader = null;
        StringBuffer resultBuffer = null;

        try{
            realUrl = new URL(url);
            connection = (HttpURLConnection) realUrl.openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(20000);
            connection.setRequestProperty("Charset", "UTF-8"); //设置编码
            connection.setRequestProperty("Accept-Charset", "UTF-8");
            connection.setRequestProperty("contentType", "UTF-8");

            // doOutput must be true before getOutputStream is called, otherwise the connection
            // refuses to give an output stream.
            connection.setDoOutput(true);
            connection.setUseCaches(false);

            if (null != data) {
                OutputStreamWriter outputStreamWriter = new OutputStreamWriter(connection.getOutputStream(), "UTF-8");
                outputStreamWriter.write(data);
                outputStreamWriter.flush();
                // Closing the writer completes the request body before getResponseCode below waits
                // for the reply.
                outputStreamWriter.close();
                Logger.debug("HTTP_POST", "Post数据 ==> " + data);
            }

            int responseCode = connection.getResponseCode();
            httpResponse.setStatusCode(responseCode);
            if(responseCode == HttpURLConnection.HTTP_OK){
                reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                resultBuffer = new StringBuffer();
                String temp;
                while((temp = reader.readLine()) != null){
                    resultBuffer.append(temp);
                }
            }

        }catch (IOException e){
            Logger.error("HTTP_POST", "Http Request Error ==> " + e.getMessage());
            e.printStackTrace();
        } finally {
            try{
                if(null != reader){
                    reader.close();
                }
            }catch (IOException e){
                e.printStackTrace();
            }
            if (null != connection) {
                connection.disconnect();
            }
        }

        if(null != resultBuffer){
            httpResponse.setBody(resultBuffer.toString());
        }

        Logger.debug("HTTP_GET", "Response ==> " + httpResponse.getStatusCode() + "\n" + httpResponse.getBody());
        return httpResponse;
    }
}

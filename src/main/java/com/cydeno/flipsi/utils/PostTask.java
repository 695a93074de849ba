/*
 * Sends a form-encoded POST through the shared OkHttp client on a background thread and returns
 * the response body or an error string. execute takes the URL as the first parameter and the body
 * as the second; subclasses can replace executePost to change the request and deliverResult to
 * receive the string on the UI thread. Failures never throw: each becomes a string starting with
 * "error " and a numeric code, and most are also reported to Flurry.
 */
package com.cydeno.flipsi.utils;

import android.os.AsyncTask;

import com.flurry.android.FlurryAgent;

import java.io.EOFException;
import java.io.IOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import com.cydeno.flipsi.network.HttpClientProvider;

public class PostTask extends AsyncTask<String, Void, String> {
    private static final MediaType FORM_MEDIA_TYPE = MediaType.parse("application/x-www-form-urlencoded");
    private OkHttpClient client;
    public PostTask() {
        client = HttpClientProvider.getClient();
    }
    @Override
    protected String doInBackground(String... params) {
        return executePost(params);
    }

    @Override
    protected void onPostExecute(String s) {
        deliverResult(s);
    }

    protected String executePost(String... params) {
        return postRequest(params[0], params[1]);
    }

    /**
     * The default only calls AsyncTask's onPostExecute, so the result is dropped unless a subclass
     * overrides this.
     */
    protected void deliverResult(String result){
        super.onPostExecute(result);
    }
    /**
     * Runs the call synchronously, so it must be used off the UI thread, as doInBackground does.
     */
    public String postRequest(String url, String soapMessage){
        RequestBody body = RequestBody.create(FORM_MEDIA_TYPE, soapMessage);
        Request request = null;
        request = new Request.Builder()
            .url(url)
            .post(body)
            .build();
        String resultString = null;
        try {
            LogUtils.log("POSTTask post "+request.toString());
            LogUtils.log("POSTTask post2 "+soapMessage);
            Response response = client.newCall(request).execute();
            int responseCode = response.code();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                resultString = response.body().string();
                // An empty 200 body is treated as error 101 rather than returned as an empty
                // string.
                if(resultString.isEmpty()){
                    resultString = "error 101: resultString is NULL or Empty. " + request.toString();
                    FlurryAgent.onError("Connection_Error", resultString, new IOException(resultString));
                }
            } else {
                resultString = "error 102: " + responseCode + ". " + request.toString();
                FlurryAgent.onError("Connection_Error", resultString, new IOException(resultString));
            }
        } catch (UnknownHostException e) {
            e.printStackTrace();
            resultString = "error 103: " + e.toString() + ". " + request.toString();
        } catch (ConnectException e) {
            e.printStackTrace();
            resultString = "error 104: " + e.getMessage() + ". " + request.toString();
            FlurryAgent.onError("Connection_Error", resultString, e);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            resultString = "error 105: " + e.getMessage() + ". " + request.toString();
            FlurryAgent.onError("Connection_Error", resultString, e);
        } catch (SSLHandshakeException e) {
            e.printStackTrace();
            resultString = "error 106: " + e.getMessage() + ". " + request.toString();
            FlurryAgent.onError("Connection_Error", resultString, e);
        } catch (SSLException e) {
            e.printStackTrace();
            resultString = "error 107: " + e.getMessage() + ". " + request.toString();
            FlurryAgent.onError("Connection_Error", resultString, e);
        } catch (EOFException e) {
            e.printStackTrace();
            resultString = "error 108: " + e.getMessage() + ". " + request.toString();
            FlurryAgent.onError("Connection_Error", resultString, e);
        } catch (IOException e) {
            e.printStackTrace();
            resultString = "error 99: " + e.getMessage() + ". " + request.toString();
            FlurryAgent.onError("Connection_Error", resultString, e);
        }
        LogUtils.log("POSTTask post result: "+resultString);
        return resultString;
    }
}

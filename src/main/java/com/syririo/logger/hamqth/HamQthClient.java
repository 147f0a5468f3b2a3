/*
 * Looks up callsigns over HTTP(S) through one shared client. login and lookupCallsign build a
 * query string, give it a request number, record it in pendingRequests and pass it to a
 * LookupTask, which runs fetch off the main thread. fetch returns a Response holding either the
 * HTTP code and body or a negative error code. onPostExecute turns that Response into a
 * ResultListener callback keyed by the request number. Cookies from any response are kept in a
 * static table and sent with every later request, so they are shared by all requests.
 */
package com.syririo.logger.hamqth;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.syririo.logger.data.AppPrefs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

public class HamQthClient
{
    private static final String TAG = "b";
    private static HamQthClient instance= null;
    /**
     * Static, so cookies such as a server session outlive any one request; each value is stored
     * with a trailing ';' ready to be sent back.
     */
    private static Hashtable<String,String> cookies = new Hashtable<>();
    private LookupTask task;
    private AppPrefs settings=AppPrefs.getInstance();
    private ResultListener listener;
    /**
     * Maps each request number to its query string so a redirected request can be reissued with
     * the same query; entries are removed once a request ends in success or a non-redirect
     * failure.
     */
    private static Hashtable<Integer,String> pendingRequests = new Hashtable<>();
    /**
     * Incremented before each use, so the first request gets id 2.
     */
    private int requestCounter = 1;


    public static HamQthClient getInstance(){
        if (instance == null){
            instance = new HamQthClient();
        }
        return instance;
    }

    /**
     * Runs on the AsyncTask's background thread. On success code is the HTTP status and body is
     * the text; on failure code is -10, -11 or -12 and body is the last HTTP status as text, e.g.
     * "404" when reading a 404 response throws an IOException.
     */
    private Response fetch(String urlStr,String postData) {
        HttpURLConnection connection = null;
        String result = "0";
        int responseCode = 0;
        // negative when the request failed; responseCode then keeps the last HTTP code
        int errorCode = 0;
        String result301 = null;
        try {
            // The query is appended directly, so the base URL must not already carry a query
            // string.
            URL url = new URL(urlStr + postData);

            if (url.getProtocol().toLowerCase(Locale.getDefault()).equals("https")) {
                //Using HTTPS
                connection = (HttpsURLConnection) url.openConnection();
            } else {
                connection = (HttpURLConnection) url.openConnection();
            }
            connection.setRequestMethod("GET");
            connection.setDoInput(true);
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android) VLSLogger/1.3.1");
            connection.setRequestProperty("Accept-Encoding", "gzip");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);

            //Send cookies
            StringBuilder sc = new StringBuilder();
            Enumeration<String> keys = cookies.keys();
            //generate a string with all cookies
            while (keys.hasMoreElements()) {
                String key = keys.nextElement();
                String value = cookies.get(key);
                // A stored pair sid -> "abc;" becomes "sid=abc; ", so several cookies form one
                // header value separated by "; ".
                sc.append(key).append("=").append(value).append(" ");
            }
            if (sc.length() > 0) {
                connection.setRequestProperty("cookie", sc.toString());
            }
            connection.connect();
            responseCode = connection.getResponseCode();


            if (connection != null) {
                //Save cookie
                List<String> list = connection.getHeaderFields().get("set-cookie");
                if (list == null){
                    list = connection.getHeaderFields().get("Set-cookie");
                }
                if (list != null) {
                    for (int i = 0; i < list.size(); i++) {
                        // Only the part before the first ';' is kept, so "sid=abc; Path=/" stores
                        // key "sid" with value "abc;".
                        String[] items = list.get(i).split(";");
                        int eqIndex = items[0].indexOf("=");
                        String key = items[0].substring(0, eqIndex);
                        String value = items[0].substring(eqIndex + 1, items[0].length()) + ";";
                        cookies.put(key, value);
                    }
                }
            }

            // For error statuses this throws an IOException, which is caught below after
            // responseCode has already been recorded.
            InputStream is = connection.getInputStream();
            InputStreamReader reader;
            if ("gzip".equalsIgnoreCase(connection.getContentEncoding())){
                reader = new InputStreamReader(new GZIPInputStream(is));
            }else{
                reader = new InputStreamReader(is);
            }
            BufferedReader br = new BufferedReader(reader);
            String inputLine;
            StringBuffer response = new StringBuffer();
            while ((inputLine = br.readLine()) != null) {
                // Line breaks are replaced by '\r', so the body keeps one separator per line,
                // including after the last.
                response.append(inputLine).append('\r');
            }
            br.close();
            result301 = connection.getHeaderField("Location");
            result = response.toString();


        } catch (MalformedURLException e) {
            Log.e(TAG, "httpConnectPost: BAD URL: " + e.getMessage());
            errorCode = -10;
        } catch (IOException e) {
            Log.e(TAG, "httpConnectPost: IO Error: " + e.getMessage());
            e.printStackTrace();
            errorCode = -11;
        } catch (Exception e) {//catch generic exceptions and report them
            Log.e(TAG, "httpConnectPost: " + e.getMessage());
            e.printStackTrace();
            errorCode = -12;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }

        }

        Response res = new Response();
        res.body = result;
        if (errorCode < 0){
            res.code = errorCode;
            res.body = String.valueOf(responseCode);
        }else{
            res.code = responseCode;
        }
        // For 3xx statuses with a Location header the body becomes the target URL, which
        // onPostExecute uses as the new base URL.
        if ( result301 != null && responseCode >=300 && responseCode <=307){
            res.body = result301;
        }
        return res;

    }
    public int login() {
        String user = settings.getHamqthUser();
        String password = settings.getHamqthPassword();

        // With no user or password no request is sent; the error callback gets the current,
        // unincremented counter and "-1", and needs a listener to be set because it is called
        // without a null check.
        if( user.length() > 0 && password.length() > 0) {
            String postData = "?u=" + Uri.encode(user) + "&p=" + Uri.encode(password);
            task = new LookupTask();
            requestCounter++;
            pendingRequests.put(requestCounter,postData);
            task.execute(postData, String.valueOf(requestCounter), settings.getHamqthUrl());
        }else{
            listener.onError(requestCounter,String.valueOf(-1));
        }
        return requestCounter;
    }
    public int lookupCallsign(String callsign, String session){
        // Only the part before the first '/' is looked up, so "AB1CD/P" is queried as "AB1CD"; the
        // session id is inserted without encoding.
        String postData = "?id=" + session + "&callsign=" + Uri.encode(callsign.split("/")[0]) + "&prg=VLSLogger_1.3.1";
        task = new LookupTask();
        requestCounter++;
        pendingRequests.put(requestCounter,postData);
        task.execute(postData, String.valueOf(requestCounter), settings.getHamqthUrl());
        return requestCounter;
    }

    public void setListener(ResultListener listener) {
        this.listener = listener;
    }

    private class LookupTask extends AsyncTask<String, String, Response>
    {
        private int requestId = 0;

        @Override
        protected Response doInBackground(String... params) {
            String postData=  params[0];
            // params are the query, the request number as text and the base URL, in the order
            // login and lookupCallsign pass them.
            requestId=Integer.parseInt(params[1]);
            String baseUrl= params[2];
            return fetch(baseUrl,postData);

        }

        @Override
        protected void onPostExecute(Response result)
        {
            super.onPostExecute(result);
            // Negative codes from fetch and a zero code both fall through to the error branch.
            if ( result.code > 0 && result.code < 300) {
                pendingRequests.remove(requestId);
                if (listener != null){
                    listener.onResult(requestId,result.body);
                }
            }else
            if ( result.code == HttpURLConnection.HTTP_MOVED_PERM || result.code == HttpURLConnection.HTTP_MOVED_TEMP ){ // redirect
                // For 301 and 302 the stored query is resent to the Location URL under the same
                // request id, and the pending entry is kept for it; the listener is still told of
                // the redirect code through onError.
                task = new LookupTask();
                task.execute(pendingRequests.get(requestId), String.valueOf(requestId), result.body);
                if (listener != null){
                    listener.onError(requestId,String.valueOf(result.code));
                }

            }
            else{
                pendingRequests.remove(requestId);
                if (listener != null){
                    listener.onError(requestId,String.valueOf(result.code));
                }
            }
        }
    }


    private static class Response{
        int code;
        String body;
    }

    public interface ResultListener{
        void onResult(int requestId, String result);
        void  onError(int requestId, String result);
    }
}

/*
 * Runs HTTP GET or POST requests on a shared thread pool and reports each result, by reflection,
 * to a named public method on the caller object. Form parameters come from every request entry
 * except MainUrl, LessUrl and ScriptPath, which build the URL instead. An empty result from
 * MainUrl, whether from an error, a non-200 status or an empty body, triggers one retry against
 * LessUrl when that key is present. The callback runs on the worker thread, so receivers that
 * touch views must post to the main thread themselves.
 */
package android.fly.com.flybigcustomer.mode;

import android.content.ContentValues;
import android.content.Context;
import android.fly.com.flybigcustomer.inc.MyFunction;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 接口请求：子线程请求，完成后按名称回调调用者的方法 (ContentValues requestDataDic, String returnText)，失败时 returnText 为 ""
 */
public class APIRequest {

    /**
     * Static, so requests from every instance share one pool that grows as needed.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Matches the scheme, the slashes and the host up to the first path slash; a URL with no slash
     * after the host does not match and is left unchanged.
     */
    private static final Pattern hostPattern = Pattern.compile("^https?:/+[^/]+/");
    private Object callObject = null;

    public APIRequest(Context context) {
    }

    public APIRequest(Context context, Object callObject) {
        this.callObject = callObject;
    }

    /**
     * 服务器地址设置：系统属性 flybigcustomer.server（如 http://127.0.0.1:8080/）替换接口与图片地址的主机部分
     */
    public static String serverUrl(String url) {
        String server = System.getProperty("flybigcustomer.server");
        if (server == null || server.length() == 0 || url == null) {
            return url;
        }
        Matcher matcher = hostPattern.matcher(url);
        return matcher.find() ? server + url.substring(matcher.end()) : url;
    }

    public void post(ContentValues requestDataDic, String callName) {
        request("POST", requestDataDic, callName);
    }

    public void get(ContentValues requestDataDic, String callName) {
        request("GET", requestDataDic, callName);
    }

    private void request(final String method, final ContentValues requestDataDic, final String callName) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String returnText = send(method, requestDataDic.getAsString("MainUrl"), requestDataDic);
                if (returnText.length() == 0 && requestDataDic.containsKey("LessUrl")) {
                    //备用服务器地址
                    returnText = send(method, requestDataDic.getAsString("LessUrl"), requestDataDic);
                }
                call(callName, requestDataDic, returnText);
            }
        });
    }

    private String send(String method, String baseUrl, ContentValues requestDataDic) {
        HttpURLConnection connection = null;
        try {
            StringBuilder params = new StringBuilder();
            for (Map.Entry<String, Object> entry : requestDataDic.valueSet()) {
                String key = entry.getKey();
                if (key.equals("MainUrl") || key.equals("LessUrl") || key.equals("ScriptPath")) {
                    continue;
                }
                if (params.length() > 0) {
                    params.append("&");
                }
                params.append(URLEncoder.encode(key, "UTF-8")).append("=")
                        .append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
            }
            // The base and ScriptPath are joined directly, so the base must end with "/" and the
            // script path must not start with one.
            String url = serverUrl(baseUrl) + requestDataDic.getAsString("ScriptPath");
            if (method.equals("GET") && params.length() > 0) {
                // For GET the parameters go in the query string; for POST they are written as the
                // form body below.
                url = url + "?" + params;
            }
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(20000);
            connection.setRequestMethod(method);
            if (method.equals("POST")) {
                // setDoOutput must come before getOutputStream, and the body must be written
                // before getResponseCode sends the request.
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                OutputStream output = connection.getOutputStream();
                output.write(params.toString().getBytes("UTF-8"));
                output.close();
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return "";
            }
            return MyFunction.readText(connection.getInputStream());
        } catch (Exception ex) {
            System.out.println("APIRequest " + requestDataDic.getAsString("ScriptPath") + " Exception:" + ex);
            return "";
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void call(String callName, ContentValues requestDataDic, String returnText) {
        // With no call object or name, the request runs without any callback.
        if (callName == null || callObject == null) {
            return;
        }
        Method method;
        try {
            // Only a public method, possibly inherited, taking exactly (ContentValues, String)
            // matches; a missing one is skipped without output.
            method = callObject.getClass().getMethod(callName, ContentValues.class, String.class);
        } catch (NoSuchMethodException ex) {
            return;
        }
        try {
            method.invoke(callObject, requestDataDic, returnText);
        } catch (Exception ex) {
            // Exceptions thrown inside the callback are printed here, not propagated.
            System.out.println("APIRequest " + callName + " Exception:" + ex);
        }
    }
}

/*
 * Wraps the app's HTTP calls to a backend whose base URL comes from the l1.webhost system
 * property. Login fetches user info and caches it with a timestamp; the upload and order calls
 * then read the session ID from that info, so Login must succeed first. The query and upload calls
 * use HTTPRequest, a blocking GET that returns "" on any failure, and parse JSON with one shared
 * Gson. File transfers stream to or from disk, and UploadFile runs asynchronously and reports
 * through a callback.
 */
package velsavo.com.l1mini;

import android.util.Log;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.elvishew.xlog.XLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;

import velsavo.com.l1mini.Bean.L1WebOrderInfo;
import velsavo.com.l1mini.Bean.L1WebUserInfo;
import velsavo.com.l1mini.Bean.UpdateRet;

public class L1Server {
    public static String TAG = "L1Server";
    /**
     * UploadFile reports through this interface; both methods run on an OkHttp worker thread, not
     * on the caller's thread.
     */
    public interface UploadCallback {
        void onSuccess();
        void onFailure(String error);
    }
    private static L1Server mInst = new L1Server();
    /**
     * Read once per instance. The singleton is built when the class loads, so the property must be
     * set before L1Server is first used.
     */
    final String WebHost = System.getProperty("l1.webhost", "http://www.backend.example:8888/");
    OkHttpClient mHTTPClient;

    String mUUID = "";
    L1WebUserInfo mUserInfo = null;
    UpdateRet mUpdateRet = null;
    com.google.gson.Gson mGson = new com.google.gson.Gson();
    /**
     * Time of the last successful Login in milliseconds. Starting at 0 makes the first call always
     * reach the server.
     */
    private long mLastLogin = 0;

    L1Server(){
        mHTTPClient = new OkHttpClient();
    }

    /**
     * Streams the body to filePath in 4096-byte chunks and returns true only after a 2xx response
     * has been written in full. A non-2xx status is logged and returns false without creating the
     * file.
     */
    public boolean Download(String url, String filePath) {
        Request request = new Request.Builder().url(url).build();

        try (Response response = mHTTPClient.newCall(request).execute();) {
            if (response.isSuccessful()) {
                try (InputStream is = response.body().byteStream();
                     FileOutputStream fos = new FileOutputStream(filePath)) {
                    byte[] buffer = new byte[4096];
                    int bytesRead;
                    while ((bytesRead = is.read(buffer)) != -1) {
                        fos.write(buffer, 0, bytesRead);
                    }
                    return true;
                }
            }
            XLog.tag(TAG).i( "Download failed, response code: " + response);
        }
        catch (Exception e ){
            XLog.tag(TAG).i( "Download error " + e.toString());
            XLog.tag(TAG).i(Log.getStackTraceString(e));
        }
        return false;
    }
    /**
     * Same as Download except for the fixed Referer header sent with the request.
     */
    public boolean DownloadCOS(String url, String filePath) {
        Request request = new Request.Builder()
                .url(url)
                .header("Referer", "http://www.backend.example/")
                .build();

        try (Response response = mHTTPClient.newCall(request).execute();) {
            if (response.isSuccessful()) {
                try (InputStream is = response.body().byteStream();
                     FileOutputStream fos = new FileOutputStream(filePath)) {
                    byte[] buffer = new byte[4096];
                    int bytesRead;
                    while ((bytesRead = is.read(buffer)) != -1) {
                        fos.write(buffer, 0, bytesRead);
                    }
                    return true;
                }
            }
            XLog.tag(TAG).i( "Download failed, response code: " + response);
        }
        catch (Exception e ){
            XLog.tag(TAG).i( "Download error " + e.toString());
            XLog.tag(TAG).i(Log.getStackTraceString(e));
        }
        return false;
    }

    public static L1Server Inst(){
        return mInst;
    }


    public L1WebUserInfo GetUSerInfo(){
        return mUserInfo;
    }
    /**
     * A blocking execute(), so callers must run it off the main thread. It returns the body only
     * on a 2xx status and "" otherwise, which means a 2xx reply with an empty body looks like a
     * failure.
     */
    String HTTPRequest(String url){

        Request request = new Request.Builder()    	// 创建请求对象
                .url(url)            // 设置URL
                .build();       		// 构建请求

        try (Response response = mHTTPClient.newCall(request).execute();) {
            return response.isSuccessful() ? response.body().string() : "";
        }
        catch (Exception e){
            e.printStackTrace();
            XLog.tag(TAG).i(e.toString());
            return "";
        }
    }
    public boolean Login(String uuid){

        // Within 3600000 ms (one hour) of the last success it returns true without a request; for
        // example, a success at t followed by a call at t+59 minutes skips the network.
        if (System.currentTimeMillis() - mLastLogin < 3600000){
            return true;
        }

        String ret = "";
        try{
            String url = WebHost + "login/?u=" + uuid;
            ret = HTTPRequest(url);
            if (ret.length()==0){
                return false;
            }

            // The timestamp and uuid are stored only after parsing succeeds, so an unparseable
            // reply leaves the previous state and the next call tries again.
            mUserInfo = mGson.fromJson(ret, L1WebUserInfo.class);
            mLastLogin = System.currentTimeMillis();
            mUUID = uuid;
            return true;
        }
        catch (Exception e){
            XLog.tag(TAG).i( "Login error : " + e.toString());
            XLog.tag(TAG).i(Log.getStackTraceString(e));
            XLog.tag(TAG).i("Login ret : " + ret);
            return false;
        }
    }

    public  UpdateRet QueryUpdateInfo(){

        // Returns the cached result only if it has a non-null result. Gson yields null for an
        // empty reply, so a failed request caches nothing and the next call asks again.
        if (mUpdateRet != null && mUpdateRet.getResult() != null ){
            return mUpdateRet;
        }
        String ret = "";
        try{
            String url = WebHost + "update?s=l1mini";
            ret = HTTPRequest(url);
            mUpdateRet = mGson.fromJson(ret, UpdateRet.class);
            return mUpdateRet;
        }
        catch (Exception e){
            XLog.tag(TAG).i( "QueryUpdateInfo error : " + e.toString());
            XLog.tag(TAG).i(Log.getStackTraceString(e));
            XLog.tag(TAG).i("QueryUpdateInfo ret : " + ret);
            return null;
        }
    }

    public boolean UploadVIN(String vin){
        // Needs the session from a prior Login; without one it returns false before any request.
        if (mUserInfo == null || mUserInfo.getSessionID() == null){
            return false;
        }

        String url = "";

        try{
            url = WebHost + "Upload/?s=" + mUserInfo.getSessionID() + "&t=V&v=" + vin;
            String ret = HTTPRequest(url);
            XLog.tag(TAG).i("Upload VIN ret : " + ret);
            if (ret.length()==0){
                return false;
            }
        }
        catch (Exception e){
            XLog.tag(TAG).i("Upload VIN failed!");
            XLog.tag(TAG).i(e.toString());
            return false;
        }
        return true;
    }

    public String UploadAutotype(String base64AutoType){
        if (mUserInfo == null || mUserInfo.getSessionID() == null){
            // "-2" means no session and "-1" an exception; "" means the request failed, and
            // anything else is the server's reply.
            return "-2";
        }

        try{
            // URL-encoded because Base64 text can hold '+', '/' and '=', which have meaning in a
            // query string.
            String url = WebHost + "Upload/?s=" + mUserInfo.getSessionID() + "&t=A&v=" + URLEncoder.encode(base64AutoType, "UTF-8");
            String ret = HTTPRequest(url);
            XLog.tag(TAG).i("UploadAutotype ret : " + ret);
            return ret;
        }
        catch (Exception e){
            XLog.tag(TAG).i("UploadAutotype failed!");
            XLog.tag(TAG).i(e.toString());
            return "-1";
        }

    }

    public boolean UploadCID(String CID, String code){
        if (mUserInfo == null || mUserInfo.getSessionID() == null){
            return false;
        }

        String url = "";

        try{
            url = WebHost + "Upload/?s=" + mUserInfo.getSessionID() + "&t=CID&a=" + CID + "&c=" + code ;
            String ret = HTTPRequest(url);
            XLog.tag(TAG).i("UploadCID CID ret : " + ret);
            if (ret.length()==0){
                return false;
            }
        }
        catch (Exception e){
            XLog.tag(TAG).i("UploadCID failed!");
            XLog.tag(TAG).i(e.toString());
            return false;
        }
        return true;
    }

    /**
     * Posts the file as the multipart part "file_data", typed application/zip, and returns at
     * once. Success needs both a 2xx status and a body of exactly "success"; anything else goes to
     * onFailure along with the body.
     */
    public void UploadFile(String uploadFilePath, String uploadFileName , UploadCallback callback) {
        File file = new File(uploadFilePath);
        MultipartBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("file_data", uploadFileName,
                        RequestBody.create(MediaType.parse("application/zip"), file))
                .build();

        Request request = new Request.Builder()
                .url(WebHost + "Upload")
                .post(requestBody)
                .build();

        mHTTPClient.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onResponse(okhttp3.Call call, Response response) throws IOException {
                String body = response.body().string();
                if (response.isSuccessful() && "success".equals(body)) {
                    callback.onSuccess();
                } else {
                    callback.onFailure("Server error: " + body);
                }
            }

            @Override
            public void onFailure(okhttp3.Call call, IOException e) {
                callback.onFailure(e.getMessage());
            }
        });
    }

    /**
     * Adds the c parameter only for a non-empty corpName. Without a prior Login, mUserInfo is null
     * and the caught exception returns null, the same result as an unparseable reply.
     */
    public L1WebOrderInfo getADASOrderURL(String corpName){
        String ret = "";
        try{
            String url;
            if (corpName == null || corpName.length() == 0){
                url = WebHost + "order?p=ADAS&t=wx&s=" + mUserInfo.getSessionID();
            }
            else{
                url = WebHost + "order?p=ADAS&t=wx&c=" + corpName + "&s=" + mUserInfo.getSessionID();
            }

            ret = HTTPRequest(url);
            return mGson.fromJson(ret, L1WebOrderInfo.class);
        }
        catch (Exception e){
            e.printStackTrace();
            XLog.tag(TAG).i(e.toString());
            XLog.tag(TAG).i("getADASOrderURL ret : " + ret);
            return null;
        }

    }

    /**
     * Returns the field's value as a string, or a fixed message string when the field is absent or
     * the text cannot be parsed, so it never returns null.
     */
    public String getFieldFromJson(String jsonStr, String fieldName) {
        try {
            JsonParser parser = new JsonParser();
            JsonObject jsonObject = parser.parse(jsonStr).getAsJsonObject();

            if (jsonObject.has(fieldName)) {
                return jsonObject.get(fieldName).getAsString();
            } else {
                return "字段不存在";
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "解析失败: " + e.getMessage();
        }
    }

}

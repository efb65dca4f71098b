package velsavo.com.l1mini;

import android.util.Log;

import b.aa;
import b.ab;
import b.u;
import b.v;
import b.w;
import b.z;

import com.a.a.m;
import com.a.a.o;
import com.elvishew.xlog.XLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import velsavo.com.l1mini.Bean.L1WebOrderInfo;
import velsavo.com.l1mini.Bean.L1WebUserInfo;
import velsavo.com.l1mini.Bean.UpdateRet;

public class L1Server {
    public static String TAG = "L1Server";
    public interface UploadCallback {
        void onSuccess();
        void onFailure(String error);
    }
    private static L1Server mInst = new L1Server();
    final String WebHost = "http://www.backend.example:8888/";
    w mHTTPClient;

    String mUUID = "";
    L1WebUserInfo mUserInfo = null;
    UpdateRet mUpdateRet = null;
    com.a.a.e mGson = new com.a.a.e();
    private long mLastLogin = 0;

    L1Server(){
        mHTTPClient = new w();
    }

    public boolean Download(String url, String filePath) {
        z request = new z.a().a(url).a();

        try (ab response = mHTTPClient.a(request).a();) {
            if (response.c()) {
                try (InputStream is = response.g().c();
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
    public boolean DownloadCOS(String url, String filePath) {
        z request = new z.a()
                .a(url)
                .a("Referer", "http://www.backend.example/")
                .a();

        try (ab response = mHTTPClient.a(request).a();) {
            if (response.c()) {
                try (InputStream is = response.g().c();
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
    String HTTPRequest(String url){

        z request = new z.a()    	// 创建请求对象
                .a(url)            // 设置URL
                .a();       		// 构建请求

        try (ab response = mHTTPClient.a(request).a();) {
            return response.g().f();
        }
        catch (Exception e){
            e.printStackTrace();
            XLog.tag(TAG).i(e.toString());
            return "";
        }
    }
    public boolean Login(String uuid){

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

            mUserInfo = mGson.a(ret, L1WebUserInfo.class);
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

        if (mUpdateRet != null && mUpdateRet.getResult() != null ){
            return mUpdateRet;
        }
        String ret = "";
        try{
            String url = WebHost + "update?s=l1mini";
            ret = HTTPRequest(url);
            mUpdateRet = mGson.a(ret, UpdateRet.class);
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
        if (mUserInfo == null || mUserInfo.getSessionID() == null){
            return false;
        }

        String url = "";

        try{
            url = WebHost + "Upload/?s=" + mUserInfo.getSessionID() + "&t=V&v=" + vin;
            String ret = HTTPRequest(url);
            XLog.tag(TAG).i("Upload VIN ret : " + ret);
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
            return "-2";
        }

        try{
            String url = WebHost + "Upload/?s=" + mUserInfo.getSessionID() + "&t=A&v=" + base64AutoType;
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
        }
        catch (Exception e){
            XLog.tag(TAG).i("UploadCID failed!");
            XLog.tag(TAG).i(e.toString());
            return false;
        }
        return true;
    }

    public void UploadFile(String uploadFilePath, String uploadFileName , UploadCallback callback) {
        File file = new File(uploadFilePath);
        v requestBody = new v.a()
                .a(v.e)
                .a("file_data", uploadFileName,
                        aa.create(u.b("application/zip"), file))
                .a();

        z request = new z.a()
                .a(WebHost + "Upload")
                .a(requestBody)
                .a();

        mHTTPClient.a(request).a(new b.f() {
            @Override
            public void a(b.e call, ab response) throws IOException {
                String body = response.g().f();
                if (response.c() && "success".equals(body)) {
                    callback.onSuccess();
                } else {
                    callback.onFailure("Server error: " + body);
                }
            }

            @Override
            public void a(b.e call, IOException e) {
                callback.onFailure(e.getMessage());
            }
        });
    }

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
            return mGson.a(ret, L1WebOrderInfo.class);
        }
        catch (Exception e){
            e.printStackTrace();
            XLog.tag(TAG).i(e.toString());
            XLog.tag(TAG).i("getADASOrderURL ret : " + ret);
            return null;
        }

    }

    public String getFieldFromJson(String jsonStr, String fieldName) {
        try {
            o parser = new o();
            m jsonObject = parser.a(jsonStr).k();

            if (jsonObject.a(fieldName)) {
                return jsonObject.b(fieldName).b();
            } else {
                return "字段不存在";
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "解析失败: " + e.getMessage();
        }
    }

}

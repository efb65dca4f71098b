/*
 * Background log upload. It picks a vehicle id, zips the staging directory together with a copy of
 * AutoRules.json into shared storage, uploads the zip, and cleans up in the upload callbacks. It
 * also uploads the first AVM calibration image, until one upload of it has succeeded. The id
 * prefers mUUID (fetched again from cache when shorter than 5 characters), then a 16-character
 * slice of the vehicle-code hash, then UNK plus 13 random hex characters. mbIsUploading is cleared
 * and the button re-enabled in both log-upload callbacks and in the catch; the AVM upload touches
 * neither.
 */
package velsavo.com.l1mini;

import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Button;
import android.widget.Toast;

import com.elvishew.xlog.XLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

class MainActivity_v2$39 implements Runnable {
    final MainActivity_v2 activity;
    final Button uploadBtn;
    final String vehicleCode;

    MainActivity_v2$39(final MainActivity_v2 activity, final String vehicleCode, final Button button) {
        this.activity = activity;
        this.vehicleCode = vehicleCode;
        this.uploadBtn = button;
    }

    public void run() {
        try {
            // 日志命名 {VID}_{autotype}_{datetime}.zip；VID 优先用 UUID，
            // 否则用车机码哈希，都没有时用 UNK 开头的随机串
            if (activity.mUUID==null || activity.mUUID.length()<5) //如果UUID 不可用
            { //重新从缓存取一次
                String strUUID = activity.resolveUUIDFromCache();
                // The cached value is used only when it is at least 5 characters long; its length
                // is read directly, so resolveUUIDFromCache must not return null here.
                if (strUUID.length()>=5) //读到UUID则修改
                {
                    activity.mUUID = strUUID;
                }
            }
            // The stamp is the local time as 14 digits, from year to second, with no separators.
            SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
            // Reloaded from prefs on each upload, so the file name uses the current Autotype
            // setting; an empty value becomes Unknown below.
            activity.mStrAutotype = activity.settingInfo.getString("Autotype", "");
            String vid;
            if (activity.mUUID!=null && activity.mUUID.length()>=5) //UUID 可用
            {
                vid = activity.mUUID; //使用UUID
            }
            else
            { //不可用则使用传入的车机码,或者随机字符串
                // This test requires strictly more than 5 characters, while the UUID test above
                // accepts exactly 5.
                if (vehicleCode.length()>5)
                {//使用车辆码
                    vid = LogArchiver.hashVehicleCode(vehicleCode); //计算HASH
                    // Characters 8 to 23 of the hash, 16 in all, become the id. The hash must be
                    // at least 24 characters long, or substring throws into the catch.
                    vid = vid.substring(8, 24).toUpperCase(); //取第8-24个字符作为VID
                }
                else
                {
                    //如果仍然为空，则生成随机ID, 标记前缀
                    vid = "UNK";
                    // Removing the dashes leaves 32 hex digits from the random UUID; the first 13
                    // are kept, so UNK plus 13 gives a 16-character id, the same length as the
                    // hash form.
                    vid+= UUID.randomUUID().toString().replace("-","").substring(0,13).toUpperCase(); //去掉-， 取13字符长度，然后大写
                    XLog.tag("MainActivity_v2").i("Upload log without vehicle code, random id : " + vid);
                }
            }
            String autotype = (activity.mStrAutotype.length()>0) ? activity.mStrAutotype : "Unknown";
            // Example: id ABCD, autotype Unknown and stamp T give the name ABCD_Unknown_T.zip.
            String zipName = String.format("%s_%s_%s.zip", vid, autotype, df.format(new Date()));
            // The zip is written to the root of shared storage, outside the staging directory
            // being archived, so the archive cannot contain itself.
            String zipPath = "/storage/emulated/0/" + zipName;

            activity.showToast("开始压缩日志");

            File rulesSrc = new File(AppPaths.dataDir, "AutoRules.json");
            File rulesDst = new File(AppPaths.stagingDir, "AutoRules.json");
            // AutoRules.json is copied into the staging directory so that it ends up inside the
            // archive. Copy errors are ignored, and the upload then goes ahead without the file.
            if (rulesSrc.exists()) { try { FileInputStream fis=new FileInputStream(rulesSrc); FileOutputStream fos=new FileOutputStream(rulesDst); byte[] b=new byte[4096]; int n; while((n=fis.read(b))>0) fos.write(b,0,n); fos.close(); fis.close(); } catch(Exception ignore){} }
            AppPaths.flush();
            LogArchiver.archive(AppPaths.stagingDir, zipPath);
            // The staged copy is deleted right after zipping, so the next upload copies the
            // current rules again.
            if (rulesDst.exists()) rulesDst.delete();

            activity.showToast("开始传输，请稍候");
            L1Server.Inst().UploadFile(zipPath, zipName, new L1Server.UploadCallback() {
                @Override
                public void onSuccess() {
                    activity.mbIsUploading = false;
                    activity.uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(activity, "上传成功", Toast.LENGTH_SHORT).show();
                            if (uploadBtn!=null)
                            {
                                uploadBtn.setEnabled(true);
                            }
                        }
                    });
                    // 上传成功后删除文件和日志
                    LogArchiver.deleteMatching(AppPaths.stagingDir, ".dat"); //删除日志记录归档
                    File f2=new File(zipPath);
                    f2.delete();
                }

                @Override
                public void onFailure(String errorMsg) {
                    activity.mbIsUploading = false;
                    activity.uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(activity, "上传失败 "+errorMsg, Toast.LENGTH_SHORT).show();
                            if (uploadBtn!=null)
                            {
                                uploadBtn.setEnabled(true);
                            }
                        }
                    });
                    // 上传失败，检查文件大小
                    File f2=new File(zipPath);
                    // On failure the local zip is deleted in every case. The staged .dat archives
                    // are dropped only when the zip exceeds 32 MB (33554432 bytes); smaller ones
                    // are kept for the next attempt.
                    if (f2.length()>32*1024*1024) //大于32MB
                    {  //删除记录的归档文件
                        LogArchiver.deleteMatching(AppPaths.stagingDir, ".dat"); //删除日志记录归档
                    }
                    f2.delete();
                }
            });

            // 上传AVM图片
            int n = activity.settingInfo.getInt("UploadAVM", 0);
            // UploadAVM stays 0 until an image upload succeeds, so the image is tried again on
            // each log upload until then; a failed image upload changes nothing.
            if (n==0)
            { //还没有上传AVM图片
                File aFile = new File(CalibrationActivity.calibrationDir, "AVM_0.jpg");
                if (aFile.exists())
                { //图片存在则上传, 格式为 ID_autotype_DILINKVER.jpg
                    String dilinkVer = activity.settingInfo.getString("DilinkVer", "");
                    // Dots become underscores, so x.y becomes x_y; the only dot left in the image
                    // name is the one before jpg.
                    dilinkVer = dilinkVer.replace(".", "_");
                    if (dilinkVer.length()==0) {dilinkVer="Unknown";}
                    final String strImageName =  String.format("%s_%s_%s.jpg", vid, autotype, dilinkVer);
                    L1Server.Inst().UploadFile(aFile.getPath(), strImageName, new L1Server.UploadCallback() {
                        @Override
                        public void onSuccess() {
                            XLog.tag("MainActivity_v2").i("Upload AVM image success!");
                            SharedPreferences.Editor ed = activity.settingInfo.edit();
                            ed.putInt("UploadAVM", 1);
                            ed.apply();
                        }

                        @Override
                        public void onFailure(String errorMsg) {

                        }
                    }); //上传命令
                }
            }
        } catch (Exception e) {
            XLog.tag("MainActivity_v2").i( "Upload log error : " + e.toString());
            XLog.tag("MainActivity_v2").i(Log.getStackTraceString(e));
            // Restored here as well, because an exception before the upload starts means no
            // callback will ever clear the flag.
            activity.mbIsUploading = false; // 还原标记位
            activity.uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (uploadBtn!=null)
                    {
                        uploadBtn.setEnabled(true);
                    }
                }
            });
        }
    }
}

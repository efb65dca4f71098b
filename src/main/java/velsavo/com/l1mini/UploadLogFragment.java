/*
 * Dialog that asks for an issue description and a vehicle model, writes them to a.txt in the log
 * folder and then starts the log upload through MainActivity. setMainActivity has to be called
 * before the upload button is pressed. If it isn't, the call fails inside the click handler, the
 * error is logged and the dialog stays open.
 */
package velsavo.com.l1mini;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.elvishew.xlog.XLog;

import java.io.File;
import java.io.FileOutputStream;

public class UploadLogFragment extends DialogFragment {
    static String TAG="UploadLogDialog";
    MainActivity mainActivity=null;

    /**
     * Overwrites a.txt each time it runs. Each section is written only when its text is non-empty:
     * first the issue under a heading followed by three newlines, then the model after its label.
     * Strings use the platform default charset, and failures are logged rather than thrown.
     */
    private void writeDescription( String issue,  String carModel){
        try {
            File descriptionFile = new File(AppDirs.logDir + "a.txt");
            FileOutputStream outputStream = new FileOutputStream(descriptionFile);
            if (issue != null && issue.length() > 0) {
                outputStream.write("问题\n".getBytes());
                outputStream.write(issue.getBytes());
                outputStream.write("\n\n\n".getBytes());
            }
            if (carModel != null && carModel.length() > 0) {
                outputStream.write("车型：".getBytes());
                outputStream.write(carModel.getBytes());
            }
            outputStream.close();
        } catch (Exception e) {
            XLog.tag(TAG).i("WriteDescription error : "+e.toString());
            XLog.tag(TAG).i(Log.getStackTraceString(e));
        }
    }

    public void setMainActivity(MainActivity activity){
        mainActivity=activity;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // 获取 LayoutInflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // 加载自定义布局
        View view = inflater.inflate(R.layout.dialog_upload_log, null);

        // 获取布局中的组件
        final EditText issueDescription = view.findViewById(R.id.et_issue_description);
        final EditText vehicleModel = view.findViewById(R.id.et_vehicle_model);
        final Button uploadButton = view.findViewById(R.id.btn_upload);

        // 设置按钮点击事件
        uploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try{
                    String issue = issueDescription.getText().toString();
                    String carModel = vehicleModel.getText().toString();

                    // a.txt is rewritten only when at least one field has text, so an empty form
                    // leaves any earlier a.txt in place; the file is written before uploadLog is
                    // called.
                    if((issue!=null&&issue.length()>0)||(carModel!=null&&carModel.length()>0)){
                        writeDescription(issue,carModel);
                    }

                    mainActivity.uploadLog(uploadButton);

                    dismiss();

                } catch (Exception e) {
                    XLog.tag(TAG).i("WriteDescription error : "+e.toString());
                    XLog.tag(TAG).i(Log.getStackTraceString(e));
                }
            }
        });



        builder.setView(view);
        return builder.create();
    }

}

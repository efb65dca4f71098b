package velsavo.com.l1mini;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Issue 2, done-criterion: every layout of res/layout inflates, under an activity of the app with
 * the manifest's theme, with the views its code looks up of the classes the code casts them to.
 * Table: layout -> id, class...; id 0 is the view the inflater returns; a LayoutParams class is
 * what the code casts the view's layout params to (setBelow, Dashboard.resize).
 */
public class LayoutsTest extends AppTest {
    static final Class<?> TV = TextView.class, BT = Button.class, IV = ImageView.class, SP = Spinner.class,
            SB = SeekBar.class, CB = CheckBox.class, RL = RelativeLayout.class, LL = LinearLayout.class, V = View.class;
    static final Object[] CALIBRATION = {R.id.btn_NextImg, BT, R.id.img_CalibrationOrg, IV, R.id.img_CalibrationAdjust, IV,
            R.id.img_CalibrationExample, IV, R.id.img_SetCalibration, QuadrilateralView.class,
            R.id.btn_ResetCalibrationArea, BT, R.id.btn_SaveCalibrationArea, BT, R.id.Spinner_CalibrationType, SP,
            R.id.SB_CalibrationRoll, SB, R.id.txt_CalibrationRoll, TV, R.id.SB_CalibrationYaw, SB,
            R.id.txt_CalibrationYaw, TV, R.id.SB_CalibrationPitch, SB, R.id.txt_CalibrationPitch, TV};
    static final Object[] DASHBOARD = {0, LL, R.id.DashboardActivity_layoutRoot, LL,
            R.id.DashboardActivity_layoutRoot, LinearLayout.LayoutParams.class,
            R.id.img_dashboard_left, IV, R.id.img_dashboard_middle, IV, R.id.img_dashboard_right, IV};
    static final Map<String, Object[]> LAYOUTS = new HashMap<>();

    static {
        LAYOUTS.put("activity_main_landscape", new Object[]{R.id.txt_VehicleType, TV, R.id.txt_AndroidID, TV,
                R.id.txt_MemberScore, TV, R.id.txt_Debug, TV, R.id.btn_SetDashboard, BT, R.id.btn_Help, BT,
                R.id.btn_Exit, BT, R.id.btn_Start, BT, R.id.radioIVI, RadioButton.class, R.id.radioDashboard,
                RadioButton.class, R.id.radioGroup_ViewType, RadioGroup.class, R.id.layout_main_left, RL,
                R.id.layout_main_right, RL, R.id.layout_Start, RL, R.id.txt_Function_Introduce, TV,
                R.id.txt_Img_Introduce, TV, R.id.img_Function_Introduce, IV, R.id.layout_Dashboard, RL,
                R.id.layout_Dashboard, RelativeLayout.LayoutParams.class, R.id.checkbox_dashboard_left, CB,
                R.id.checkbox_dashboard_middle, CB, R.id.checkbox_dashboard_right, CB,
                android.R.id.tabhost, TabHost.class});
        LAYOUTS.put("setting_main_turning", new Object[]{R.id.tab_turning, V, R.id.txt_TurningAssist, V,
                R.id.Spinner_TurningAssist, SP, R.id.Spinner_LaneChangeAssist, SP, R.id.Spinner_SWSync, SP});
        LAYOUTS.put("setting_main_othersync", new Object[]{R.id.tab_othersync, V, R.id.Spinner_Deepbrake, SP,
                R.id.txt_ReverseGearShow, V, R.id.Spinner_ReverseGearShow, SP});
        LAYOUTS.put("setting_main_adas", new Object[]{R.id.tab_adas, V, R.id.Spinner_BSD_ShowCondition, SP,
                R.id.Spinner_BSDWarnning, SP, R.id.txt_BSD_Available, TV});
        LAYOUTS.put("setting_main_other", new Object[]{R.id.tab_setting, V, R.id.Spinner_Boot, SP,
                R.id.btn_UploadLog, BT, R.id.btn_Calibration, BT, R.id.btn_SetChannleOrder, BT, R.id.btn_Changelog, BT});
        LAYOUTS.put("setting_main_dashboard_layout", new Object[]{0, RL, R.id.SB_dashboard_Y, SB,
                R.id.SB_dashboard_resize, SB, R.id.checkbox_dashboard_sr, CB, R.id.txt_dashboard_sr, V,
                R.id.img_dashboard_sr, V});
        LAYOUTS.put("setting_main_swa", new Object[]{0, RL, 0, RelativeLayout.LayoutParams.class,
                R.id.SB_SWAThreshold, SB, R.id.txt_SWAThreshold, TV});
        LAYOUTS.put("layout_changelog", new Object[]{R.id.changelog, TV, R.id.changelog_closeButton, BT,
                R.id.changelog_checkVersion, BT, R.id.changelog_curver, TV});
        LAYOUTS.put("layout_help", new Object[]{R.id.btn_HelpClose, BT});
        LAYOUTS.put("activity_boot", new Object[]{0, V});
        LAYOUTS.put("activity_calibration_landscape", CALIBRATION);
        LAYOUTS.put("activity_calibration_portait", CALIBRATION);
        LAYOUTS.put("dialog_channel_order", new Object[]{R.id.imageView, IV, R.id.buttonContainer, RL,
                R.id.btn_F, BT, R.id.btn_B, BT, R.id.btn_L, BT, R.id.btn_R, BT, R.id.btnReset, BT});
        LAYOUTS.put("dialog_upload_log", new Object[]{R.id.et_issue_description, EditText.class,
                R.id.et_vehicle_model, EditText.class, R.id.btn_upload, BT});
        LAYOUTS.put("activity_dashboard", DASHBOARD);
        LAYOUTS.put("activity_dashboard_sr", DASHBOARD);
        LAYOUTS.put("float_bsd_window", new Object[]{0, LL, R.id.img_BSD_Left, IV, R.id.img_BSD_Right, IV,
                R.id.img_BSD_Split, IV});
        LAYOUTS.put("float_forward_window", new Object[]{0, LL, R.id.img_Forward_Left, IV,
                R.id.img_Forward_Right, IV, R.id.img_Forward_Split, IV});
        LAYOUTS.put("float_bsd_info", new Object[]{0, RL, R.id.main, ZoomView.class});
        LAYOUTS.put("float_front_window", new Object[]{0, LL, R.id.img_Front, IV});
        LAYOUTS.put("float_back_window", new Object[]{0, LL, R.id.img_back, IV});
        LAYOUTS.put("float_single_image", new Object[]{0, ZoomView.class, R.id.img_single, IV});
    }

    @Test
    public void everyLayoutInflatesWithTheClassesItsCodeCastsTo() {
        // CalibrationActivity built as the app starts it (theme from the manifest); with no
        // calibration in L1.json it stops after setContentView. Its views and inflater serve below.
        CalibrationActivity activity = Robolectric.buildActivity(CalibrationActivity.class).setup().get();
        check("CalibrationActivity", CALIBRATION, activity.getWindow().getDecorView());

        TreeSet<String> names = new TreeSet<>();
        for (String f : new File("src/main/res/layout").list()) names.add(f.replace(".xml", ""));
        assertEquals(new TreeSet<>(LAYOUTS.keySet()), names);

        LayoutInflater inflater = LayoutInflater.from(activity);
        View main = inflater.inflate(R.layout.activity_main_landscape, null);
        TabHost tabHost = (TabHost) main.findViewById(android.R.id.tabhost);
        tabHost.setup();
        ViewGroup tabs = tabHost.getTabContentView(), right = (ViewGroup) main.findViewById(R.id.layout_main_right);
        for (String name : names) {
            int id = activity.getResources().getIdentifier(name, "layout", activity.getPackageName());
            // MainActivity inflates the settings into the tab content and two panels for layout_main_right.
            ViewGroup parent = name.matches("setting_main_(swa|dashboard_layout)") ? right
                    : name.startsWith("setting_main_") ? tabs : null;
            View v = id == R.layout.activity_main_landscape ? main : inflater.inflate(id, parent, parent == tabs);
            check(name, LAYOUTS.get(name), parent == tabs ? tabs.getChildAt(tabs.getChildCount() - 1) : v);
        }
        // MainActivity compares this text.
        assertEquals("检查新版本", ((Button) inflater.inflate(R.layout.layout_changelog, null)
                .findViewById(R.id.changelog_checkVersion)).getText().toString());
    }

    static void check(String name, Object[] table, View root) {
        for (int i = 0; i < table.length; i += 2) {
            int id = (Integer) table[i];
            Class<?> cls = (Class<?>) table[i + 1];
            View v = id == 0 ? root : root.findViewById(id);
            String what = name + " #" + i / 2 + " " + cls.getSimpleName();
            assertNotNull(what, v);
            Object got = ViewGroup.LayoutParams.class.isAssignableFrom(cls) ? v.getLayoutParams() : v;
            assertTrue(what + " is " + (got == null ? null : got.getClass().getName()), cls.isInstance(got));
        }
    }
}

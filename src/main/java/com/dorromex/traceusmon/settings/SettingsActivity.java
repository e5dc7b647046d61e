/*
 * Shows a settings screen with two choices, the camera to use and a GPS accuracy level. Each
 * choice is read from DBHelper when the screen opens and written back with DBHelper.save as soon
 * as the user picks a radio button. The camera group appears only when the stored "modules_config"
 * entry parses to a configuration with QR or face enabled. Otherwise its whole layout is hidden
 * and no camera listener is attached. The action bar's Up button closes the screen.
 */
package com.dorromex.traceusmon.settings;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.dorromex.traceusmon.R;
import com.dorromex.traceusmon.Utils.BaseActivity;
import com.dorromex.traceusmon.Utils.ParserJson;
import com.dorromex.traceusmon.persintence.DBHelper;
import com.dorromex.traceusmon.persintence.model.Configuration;

public class SettingsActivity extends BaseActivity {
    @BindView(R.id.cameraQR)
    RadioGroup cameraQRRadioGroup;

    @BindView(R.id.gpsAccuracy)
    RadioGroup mGpsAccuracy;

    DBHelper mDb;
    @BindView(R.id.qrSettings)
    LinearLayout mQrSettingsLayout;

    /**
     * Stays null when there is no "modules_config" entry, and that hides the camera settings
     * below.
     */
    Configuration moduleConfig;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        // Must run after setContentView so the bound views exist before the code below uses them.
        ButterKnife.bind(this);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        configuratedActionbar(getString(R.string.settings));

        mDb = new DBHelper(this);
        if(mDb.getObject("modules_config") != null){
            moduleConfig = ParserJson.parseConfiguration(this, mDb.getObject("modules_config"));
        }


        if(moduleConfig!= null  && (moduleConfig.isQr_enabled() || moduleConfig.isFace_enabled())){
            // QR camera
            if (mDb.getDefaultCamera().equals("back")) {
                // Any stored value other than "back" selects the front camera.
                cameraQRRadioGroup.check(R.id.back_camera);
            } else {
                cameraQRRadioGroup.check(R.id.front_camera);
            }

            // The listener is attached only after the stored choice has been checked, so restoring
            // it does not trigger a save.
            cameraQRRadioGroup.setOnCheckedChangeListener((group, checkedId) -> {
                String defaultCamera = null;
                switch (checkedId) {
                    case R.id.back_camera:
                        defaultCamera = "back";
                        break;
                    case R.id.front_camera:
                        defaultCamera = "front";
                        break;
                }
                // Saves "back" or "front" under "default_camera", matching the values read above.
                mDb.save("default_camera", defaultCamera);
            });
        }else {
            // GONE removes the camera section from the layout entirely instead of leaving an empty
            // gap.
            mQrSettingsLayout.setVisibility(View.GONE);
        }




        //condiguracion ajustes de gps
        String defaultAccuracy = mDb.getDefaultGpsAccuracy();
        // "accuracy_high" maps to gps_1, "accuracy_normal" to gps_2 and "accuracy_low" to gps_3.
        // Any other value, including "accuracy_very_low", selects gps_4.
        if (defaultAccuracy.equals("accuracy_high")) {
            mGpsAccuracy.check(R.id.gps_1);
        } else if (defaultAccuracy.equals("accuracy_normal")) {
            mGpsAccuracy.check(R.id.gps_2);
        } else if (defaultAccuracy.equals("accuracy_low")) {
            mGpsAccuracy.check(R.id.gps_3);
        } else {
            mGpsAccuracy.check(R.id.gps_4);
        }
        // Attached after the initial check, like the camera listener. Each button saves the key
        // that the read above maps back to it; for example, gps_3 saves "accuracy_low".
        mGpsAccuracy.setOnCheckedChangeListener((group, checkedId) -> {
            String accuracy = null;
            switch (checkedId) {

                case R.id.gps_1:
                    accuracy = "accuracy_high";
                    break;
                case R.id.gps_2:
                    accuracy = "accuracy_normal";
                    break;
                case R.id.gps_3:
                    accuracy = "accuracy_low";
                    break;
                case R.id.gps_4:
                    accuracy = "accuracy_very_low";
                    break;
            }
            mDb.save("default_accuracy", accuracy);
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the Up arrow enabled in onCreate, and finishing returns to the
        // previous screen. Other items go to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}

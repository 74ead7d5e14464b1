/*
 * Shows the settings screen: it inflates its layout, places a SettingsFragment in the frame and
 * sets the action bar title.
 */
package com.zenvano.boxingtimer;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class SettingActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_setting);

        if(findViewById(R.id.frameLayoutSetting) != null){

            // The fragment is added only on first creation; after recreation the fragment manager
            // restores the existing one, so a second copy is not stacked on top.
            if(savedInstanceState == null){
                getFragmentManager().beginTransaction().add(R.id.frameLayoutSetting, new SettingsFragment()).commit();
            }
        }

        getSupportActionBar().setTitle(getText(R.string.setting_activity_title));
    }


    @Override
    public void onResume() {
        super.onResume();
    }
}

/*
 * Settings screen with two controls: a row that deletes all PFU files and a Wi-Fi-only checkbox
 * stored under "pref_key_wifionly". Each kind of change ORs a bit into mSetChangeResult and passes
 * the mask to setResult, so the caller learns which settings changed. Deletion is confirmed in a
 * dialog. It then runs Util.erasePFUFiles in an AsyncTask behind a non-cancelable spinner, which
 * onPostExecute hides.
 */
package ex.dev.tool.fotaupgradetool;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import ex.dev.tool.fotaupgradetool.util.PreferenceUtil;
import ex.dev.tool.fotaupgradetool.util.Util;

public class SettingActivity extends AppCompatActivity {

    /**
     * Distinct bits, so both changes can be reported together, e.g. 0x02 | 0x04 = 6.
     */
    public static int SET_RESULT_PFU_DELETE = 0x02;
    public static int SET_RESULT_WIFI = 0x04;
    private PreferenceUtil mPrefUtil;
    private CheckBox mCheckWifi;
    private TextView mTextWLANTitle;
    private TextView mTextWLANDiscript;
    protected ProgressDialog mProgress = null;

    /**
     * Accumulated result mask; 0 means nothing changed.
     */
    private int mSetChangeResult = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settins);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(R.string.settings);

        mTextWLANTitle = findViewById(R.id.text_wlanonly_title);
        mTextWLANDiscript = findViewById(R.id.text_wlanonly_disscript);

        mPrefUtil = new PreferenceUtil(getApplicationContext());
        // One dialog instance is reused for every show and hide.
        mProgress = new ProgressDialog(this);
        findViewById(R.id.linear_delete_pfu).setOnClickListener(mOnClicklistener);
        mCheckWifi = findViewById(R.id.checkbox_wifi_only);
        // The listener is attached before setChecked. If the stored value differs from the
        // layout's initial state, the listener fires: it writes the same value back, sets
        // SET_RESULT_WIFI and updates the texts. If they match, no callback fires and the texts
        // keep their layout values.
        mCheckWifi.setOnCheckedChangeListener(mCheckChangeListener);
        boolean checked = mPrefUtil.getBooleanPreference("pref_key_wifionly",true);
        mCheckWifi.setChecked(checked);
    }

    private View.OnClickListener mOnClicklistener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            int viewId = v.getId();
            if( viewId == R.id.linear_delete_pfu ) {
                AlertDialog alertDialog = new AlertDialog.Builder(SettingActivity.this,
                        R.style.Theme_AppCompat_Light_Dialog_MinWidth)
                        .setTitle(getString(R.string.warring))
                        .setMessage(getString(R.string.string_pref_delete_all_desc))
                        .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                SettingActivity.this.showProgress(SettingActivity.this, true);
                                new AsyncDeletePfu().execute();
                                // (mask & bit) <= 0 means the bit is not set yet, so setResult is
                                // called only on the first change of each kind. The bit is set
                                // when the task starts, whatever erasePFUFiles later returns.
                                if((mSetChangeResult & SET_RESULT_PFU_DELETE) <= 0){
                                    mSetChangeResult |= SET_RESULT_PFU_DELETE;
                                    SettingActivity.this.setResult(mSetChangeResult);
                                }
                            }
                        })
                        .setNegativeButton(getString(R.string.cancel), null)
                        .create();
                // Taps outside do not close the dialog; Cancel has no listener and just dismisses
                // it.
                alertDialog.setCanceledOnTouchOutside(false);
                alertDialog.show();
            }
        }
    };

    private CompoundButton.OnCheckedChangeListener mCheckChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            int id = buttonView.getId();
            if( id == R.id.checkbox_wifi_only ) {
                mPrefUtil.putBooleanPreference("pref_key_wifionly",isChecked);
                if((mSetChangeResult & SET_RESULT_WIFI) <= 0){
                    mSetChangeResult |= SET_RESULT_WIFI;
                    SettingActivity.this.setResult(mSetChangeResult);
                }
                // Checked shows the Wi-Fi wording, unchecked the mobile-data wording.
                if( isChecked ) {
                    mTextWLANTitle.setText(R.string.string_pref_with_wifi_title);
                    mTextWLANDiscript.setText(R.string.string_pref_with_wifi_summary);
                } else {
                    mTextWLANTitle.setText(R.string.string_pref_with_mobile_title);
                    mTextWLANDiscript.setText(R.string.string_pref_with_mobile_summary);
                }
            }
        }
    };

    @Override
    public void onBackPressed() {
        // Setting the mask again here also covers the case where nothing changed, giving result 0,
        // the same as RESULT_CANCELED.
        setResult(mSetChangeResult);
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * doInBackground runs off the UI thread; onPostExecute ignores the Boolean and only hides the
     * spinner.
     */
    private class AsyncDeletePfu extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            return Util.erasePFUFiles();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            SettingActivity.this.showProgress(SettingActivity.this,false);
        }
    }

    /**
     * Posts to the UI thread, so it can be called from background work. Style, message and
     * non-cancelable mode are reapplied on every call, and exceptions from show or dismiss are
     * printed and swallowed.
     */
    public void showProgress(final Activity activity, final boolean bShow) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                mProgress.setMessage("Waiting..");
                mProgress.setCancelable(false);
                try {
                    if (bShow)
                        mProgress.show();
                    else
                        mProgress.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}

/*
 * Hosts a preference screen and sends the user back to the initial activity on back or Up. While
 * started, the nested fragment listens for shared-preference changes: three switches are copied
 * into AppSettings fields, the lucky_string and clock_type summaries are kept current, and a true
 * reset flag clears all default preferences and recreates the activity. onStart also fills in the
 * summaries and treats a missing clock type the same way as a reset. onStop unregisters the
 * listener, releases ClockWidget's clock resources and sends ClockTypeApplier's update broadcast.
 */
package com.cyvirel.luckyclockfree2;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import app.utils.AppSettings;

public class SettingActivity extends AppCompatActivity {

	private void goToInitial() {
		// Calls the AppCompat default back handling, which finishes this activity; calling
		// this.onBackPressed would loop back here.
		super.onBackPressed();
		Intent intent = new Intent(this,initial.class);
		startActivity(intent);
		finish();

	}

	private static synchronized void resetPreferences(Context context) {
		if(context == null)
			return;
		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		if(pref != null){
			SharedPreferences.Editor editor = pref.edit();
			if(editor != null){
				// commit() writes synchronously, so a recreate right after it reads an empty
				// store.
				editor.clear();
				editor.commit();
			}
		}

	}
	@Override
	public void onBackPressed() {
		goToInitial();
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settinglayout);
		getSupportFragmentManager().beginTransaction().replace(R.id.settings_container, new SettingFragment()).commit();
		
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
			
	}

	@Override
	public void onDestroy() {
		super.onDestroy(); 
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar actions click
		switch (item.getItemId()) {
			case android.R.id.home: 
				// Up behaves like back, and it also reports RESULT_CANCELED to a caller that
				// started this screen for a result.
				setResult(RESULT_CANCELED);
				goToInitial();
				break;
				
	default:
			break;
				
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

    @Override
    protected void onStop() {
        super.onStop();
    }
    
    public static class SettingFragment extends PreferenceFragmentCompat
            implements SharedPreferences.OnSharedPreferenceChangeListener {

        /**
         * Returns null when the array is empty or the index is out of range, because the
         * out-of-range lookup throws and is caught.
         */
        private String getClockTypeName(int type) {
            try {
                String[] entries = getResources().getStringArray(R.array.clock_type_entries);
                if (entries != null && entries.length != 0) {
                    return entries[type];
                }
                return null;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.preferencesetting, rootKey);
        }

		    @Override
		    public void onSharedPreferenceChanged(SharedPreferences pre, String key) {
		        if (key == null) {
		            return;
		        }
		        if (pre != null) {
	            try {
		                // A reset set to true wipes every default preference, including this flag,
		                // then rebuilds the screen; a false value changes nothing.
		                if (key.equals("reset")) {
		                    boolean reset = pre.getBoolean(key, false);
		                    if (reset) {
		                        if (this.getActivity() != null) {
                                resetPreferences(this.getActivity());
                                this.getActivity().recreate();
		                        }
                            return;
		                    }
		                } else if (key.equals("b_show_treasure_chest")) {
		                    // These three switches are mirrored into AppSettings static fields,
		                    // each defaulting to true when the key is absent.
		                    AppSettings.showTreasureChest = pre.getBoolean(key, true);

		                } else if (key.equals("b_show_fire")) {
		                    AppSettings.showFire = pre.getBoolean(key, true);

		                } else if (key.equals("apply_week")) {
		                    AppSettings.applyWeek = pre.getBoolean(key, true);
		                } else {


		                    // Any other key only refreshes a summary, and only for lucky_string
		                    // and clock_type.
		                    Preference pref = findPreference(key);
		                    if (pref == null) { 
		                        return; 
		                    } 

		                    if (pref instanceof EditTextPreference) {
		                        EditTextPreference etp = (EditTextPreference)pref;
		                        if (key.equals("lucky_string")) {
		                            pref.setSummary(etp.getText());
		                        }   

		                    } else if (pref instanceof ListPreference) {
		                        if (key.equals("clock_type")) { 
		                            ListPreference ltp = (ListPreference) pref;
		                            // A non-numeric value throws NumberFormatException, which the
		                            // outer handler catches, so the old summary stays.
		                            int val = Integer.parseInt(ltp.getValue());
		                            String summary = getClockTypeName(val);
		                            pref.setSummary(getString(R.string.set_clock_type) + ": "+ summary);
		                            
		                        }
		                        
		                    } 
		                    
		                 }    
		            
		            } catch (Exception e) {
		                e.printStackTrace();
		            }
		        
		        }
		    }

        @Override
        public void onStart() {
            super.onStart();

            try {
                SharedPreferences sharedPrefs = getPreferenceScreen().getSharedPreferences();
                if (sharedPrefs != null) {

                    // Registered here and unregistered in onStop, so changes are seen only while
                    // the fragment is started.
                    sharedPrefs.registerOnSharedPreferenceChangeListener(this);

                    Preference pref = findPreference("lucky_string");
                    if (pref != null) {
                        // Falls back to the introduction text when no lucky string is saved.
                        pref.setSummary(sharedPrefs.getString("lucky_string",
                                getString(R.string.introduction)));
                    }
                    ListPreference ltp = findPreference("clock_type");
                    if (ltp != null) {
                        // A missing clock_type value clears the whole store and recreates the
                        // activity, returning before the summary step.
                        if (!ltp.hasKey() || ltp.getValue() == null) {
                            if (this.getActivity() != null) {
                                resetPreferences(this.getActivity());
                                this.getActivity().recreate();
                            }
                            return;

                        }

                        try {
                            int val = Integer.parseInt(ltp.getValue());
                            String summary = getClockTypeName(val);
                            ltp.setSummary(getString(R.string.set_clock_type) + ": " + summary);
                        } catch (Exception e) {
                            e.printStackTrace();
                            // A parse failure shows the exception message in place of the type
                            // name.
                            ltp.setSummary(getString(R.string.set_clock_type) + ": " + e.getLocalizedMessage());
                        }

                    }

                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        @Override
        public void onStop() {
            super.onStop();
            getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
            // After the listener is removed, ClockWidget's clock resources are released and the
            // update broadcast is sent, so the next draw picks up the changed settings.
            ClockWidget.releaseClockResources();
            ClockTypeApplier.sendUpdateBroadcast(getActivity());
        }

    }   ///////////////////  end of SettingFragment


}

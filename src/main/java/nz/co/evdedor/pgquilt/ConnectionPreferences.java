/*
 * Shows the connection settings screen inflated from the preferences_connection resource;
 * PreferenceActivity saves its entries to the default shared preferences.
 */
package nz.co.evdedor.pgquilt;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class ConnectionPreferences extends PreferenceActivity {
     
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences_connection);
    }
}

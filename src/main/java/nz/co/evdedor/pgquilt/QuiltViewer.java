/*
 * Main screen hosting the tree map view and the controls that change what it shows. onCreate
 * registers the activity for shared-preference changes, restores the view state kept across
 * configuration changes, and wires buttons that cycle the weighting and category or refresh the
 * data. A preference change only sets needRefresh; the reload happens in onRestart, when the user
 * comes back from another activity such as the connection settings. The options menu offers the
 * same actions through single-choice dialogs, plus about and preferences.
 */
package nz.co.evdedor.pgquilt;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;

public class QuiltViewer extends Activity implements OnSharedPreferenceChangeListener{
	private TreeMapView treeMap;
	private boolean needRefresh = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getBaseContext());
        prefs.registerOnSharedPreferenceChangeListener(this);
        setContentView(R.layout.main);
        treeMap = findViewById(R.id.tree_map);
        // getLastNonConfigurationInstance returns what onRetainNonConfigurationInstance gave
        // before a rotation, so setState receives null on a fresh start.
        treeMap.setState(getLastNonConfigurationInstance());
        
        findViewById(R.id.weighting_selection).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// Adds one and wraps with modulo: with 2 weightings and chosenWeight 1, (1+1)%2
				// selects weighting 0.
				treeMap.changeWeighting((treeMap.root.chosenWeight+1)%treeMap.root.getAvailableWeightings());
			}
        });

        findViewById(R.id.category_change).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				treeMap.changeCategory((treeMap.root.chosenCategory+1)%treeMap.root.getAvailableCategories());
			}
        });
        
        final View refreshButton=findViewById(R.id.refresh);
        refreshButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				refreshButton.setEnabled(false);
				treeMap.refresh();
			}
        });
    }
    
    @Override
    public Object onRetainNonConfigurationInstance() {
    	return treeMap.getState();
    }
    
    @Override
    protected void onRestart() {
        super.onRestart();
        
        if(needRefresh){
        	// Cleared before refreshing so several edits made in the settings screen cause a
        	// single reload.
        	needRefresh=false;
        	treeMap.refresh();
        }
    }
    
    //Options menu (press menu button)
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.options_menu, menu);
        return true;
    }    

    @Override
    public boolean onOptionsItemSelected(MenuItem item) { 
        switch (item.getItemId()) { 
	        case R.id.refresh:
				treeMap.refresh();
	            return true;
	        case R.id.menu_categories:
				AlertDialog.Builder categoriesDialog=new AlertDialog.Builder(this);
				categoriesDialog.setTitle(R.string.dialog_title_category);
				// The current category is preselected, and each tap applies the choice at once
				// through changeCategory.
				categoriesDialog.setSingleChoiceItems(treeMap.root.categoryLabels,treeMap.root.chosenCategory,new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int item) {
						treeMap.changeCategory(item);
					}
				});
				categoriesDialog.show();
	            return true;
	        case R.id.menu_weightings:
				AlertDialog.Builder weightingsDialog=new AlertDialog.Builder(this);
				weightingsDialog.setTitle(R.string.dialog_title_weighting);
				weightingsDialog.setSingleChoiceItems(treeMap.root.weightLabels,treeMap.root.chosenWeight,new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int item) {
						treeMap.changeWeighting(item);
					}
				});
				weightingsDialog.show();
	            return true;
	        case R.id.about:
	        	new AlertDialog.Builder(this)
		            .setTitle(R.string.about_title)
		            .setMessage(R.string.about)
		            .setCancelable(true).show();
	        	return true;
	        case R.id.preferences:
	    		startActivity(new Intent(getBaseContext(),ConnectionPreferences.class));
	            return true;
        }
        // Returning false lets the framework handle items not listed above.
        return false;
    }

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		// treeMap is only assigned in onCreate, so the guard covers a call that arrives before it.
		if(treeMap!=null)
			treeMap.onLowMemory();
	}

	@Override
	public void onSharedPreferenceChanged(
			SharedPreferences sharedPreferences, String key) {
		// Any key change marks the data stale; the reload waits for onRestart instead of running
		// while the activity is hidden.
		needRefresh=true;		
	}
}

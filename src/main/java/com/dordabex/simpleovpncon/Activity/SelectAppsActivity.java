/*
 * Lets the user choose either all apps or a specific set of packages, and keeps that choice in the
 * default SharedPreferences. initSettings loads the flag and the set first, and the PackageAdapter
 * is then built over that same set. The all-apps row and the list rows both change the set,
 * refresh the adapter and call saveSettings, which writes both values back. After each handler
 * runs, all-apps mode is on exactly when the set is empty.
 */
package com.dordabex.simpleovpncon.Activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.preference.PreferenceManager;

import com.dordabex.simpleovpncon.R;
import com.dordabex.simpleovpncon.adapter.PackageAdapter;

import java.util.HashSet;
import java.util.Set;

public class SelectAppsActivity extends AppCompatActivity {

    /**
     * Preference keys: the flag and the package set are stored under separate keys and read back
     * together in initSettings.
     */
    public static final String SP_ALLOW_ALL_APPS = "sp_allow_all_apps";
    public static final String SP_ALLOW_SELECTED_APPS = "sp_allow_selected_apps";

    protected SharedPreferences spl = null;
    protected PackageAdapter mListAdapter = null;
    /**
     * True means all-apps mode. It is only a default until initSettings reads the stored flag.
     */
    protected boolean isAllSelected = true;
    protected Set<String> selectedApps = new HashSet<>();



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_select_apps);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });
        // Must run before the adapter is built. It replaces selectedApps with a new set, and the
        // adapter has to receive that instance so the list and the click handlers share one set.
        initSettings();
        ImageView btnClose = findViewById(R.id.btnClose);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SelectAppsActivity.this.finish();
            }
        });

        mListAdapter = new PackageAdapter(this, selectedApps);

        RelativeLayout rlAllApps = findViewById(R.id.rlAllApps);
        rlAllApps.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Turning all-apps on clears the selection. Turning it off with nothing selected
                // leaves the set empty, so saveSettings flips the flag straight back to true and
                // the tap seems to do nothing.
                isAllSelected = !isAllSelected;
                setSelectAllUI(isAllSelected);
                if (isAllSelected) {
                    selectedApps.clear();
                }
                mListAdapter.notifyDataSetChanged();
                saveSettings();



            }
        });


        final ListView appslist = findViewById(R.id.apps_list);
        appslist.setAdapter(mListAdapter);

        new Thread(new Runnable() {
            public void run() {
                // This is done in a background thread so we don't block the
                // UI if this takes too long.
                mListAdapter.populateList(SelectAppsActivity.this);

            }
        }).start();


        appslist.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, final View view,
                                    int position, long id) {
                // The row's tag is the adapter's AppViewHolder, whose mInfo gives the package name
                // of the tapped app.
                String packageName = ((PackageAdapter.AppViewHolder) view.getTag()).mInfo.packageName;

                if (!selectedApps.contains(packageName)) {
                    selectedApps.add(packageName);
                } else {
                    selectedApps.remove(packageName);
                }
                mListAdapter.notifyDataSetChanged();
                // Removing the last selected package returns to all-apps mode, and adding any
                // package turns it off.
                isAllSelected = selectedApps.isEmpty();
                setSelectAllUI(isAllSelected);
                saveSettings();
            }
        });
        setSelectAllUI(isAllSelected);
    }
    protected void setSelectAllUI(boolean isAllSelected){
            int id = isAllSelected? R.drawable.ic_circle_en : R.drawable.ic_circle_dis;
            ImageView ivSelectAll = findViewById(R.id.ivSelectAll);
            ivSelectAll.setImageResource(id);
    }
    protected void saveSettings(){
        // Repairs the one inconsistent state, all-apps off with an empty selection, before
        // anything is written.
        if (!isAllSelected && selectedApps.size() == 0) {
            isAllSelected = true;
            setSelectAllUI(isAllSelected);
        }
        SharedPreferences.Editor editor = spl.edit();
        editor.putBoolean(SP_ALLOW_ALL_APPS, isAllSelected);
        editor.putStringSet(SP_ALLOW_SELECTED_APPS, selectedApps);
        editor.apply();
    }
    protected void initSettings() {
        spl = PreferenceManager.getDefaultSharedPreferences(this);
        // The stored flag overrides the field's default of true; the set's default is the field's
        // current empty set.
        isAllSelected = spl.getBoolean(SP_ALLOW_ALL_APPS, isAllSelected);
        // Copy: the set returned by SharedPreferences must not be modified
        selectedApps = new HashSet<>(spl.getStringSet(SP_ALLOW_SELECTED_APPS, selectedApps));
        // A non-empty stored selection always turns all-apps mode off, and the corrected flag is
        // written back at once.
        if(selectedApps.size() > 0){
            isAllSelected = false;
            SharedPreferences.Editor editor = spl.edit();
            editor.putBoolean(SP_ALLOW_ALL_APPS, isAllSelected);
            editor.apply();
        }


    }

}

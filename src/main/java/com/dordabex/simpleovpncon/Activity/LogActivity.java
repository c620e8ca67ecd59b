/*
 * Shows the VPN's log messages in a plain one-line-per-row list, with a close button that finishes
 * the screen.
 */
package com.dordabex.simpleovpncon.Activity;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.dordabex.simpleovpncon.R;

import de.blinkt.openvpn.core.VpnStatus;

/**
 * Lists the VPN log, oldest first.
 */
public class LogActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log);

        findViewById(R.id.btnClose).setOnClickListener(v -> finish());

        ListView logList = findViewById(R.id.logList);
        // The list is filled once, when the screen is created, and this screen never refreshes it.
        logList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                VpnStatus.getLogMessages()));
    }
}

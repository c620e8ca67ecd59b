/*
 * Replaces the inherited list screen with an upgrade screen whose subscribe button finishes the
 * host activity and then starts SubscribeActivity. The list data and listener fields inherited
 * from VPNListFragment are not used by this view.
 */
package com.dordabex.simpleovpncon.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.dordabex.simpleovpncon.Activity.SubscribeActivity;
import com.dordabex.simpleovpncon.R;

public class UpgradeFragment extends VPNListFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.upgrade_fragment_layout, container, false);

        Button subscribe = view.findViewById(R.id.btnSubscribe);
        subscribe.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                Activity activity = getActivity();
                // getActivity() returns null when the fragment is detached, so finish is only
                // attempted when a host exists.
                if (activity != null) {
                    // Finishing the host first keeps Back from SubscribeActivity from returning to
                    // it.
                    activity.finish();
                }
                Intent intent = new Intent(getContext(), SubscribeActivity.class);
                startActivity(intent);
            }
        });

        return view;
    }
}

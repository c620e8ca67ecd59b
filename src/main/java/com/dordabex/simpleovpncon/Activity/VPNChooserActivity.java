/*
 * Lets the user pick a VPN server by country from two tabs, Free and VIP, and returns the chosen
 * server to the caller as an activity result. The server list and the current server arrive as
 * extras and are split by isVIP. Each half is cut to one entry per country for display, while the
 * full halves are kept for the final pick. Tapping a country asks ProxyListUtils for a random
 * server of that country from the matching full list, and setVPNItem returns it and closes the
 * screen. Users without a purchase see UpgradeFragment on the VIP tab.
 */
package com.dordabex.simpleovpncon.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.dordabex.simpleovpncon.R;
import com.dordabex.simpleovpncon.adapter.VPNListPageAdapter;
import com.dordabex.simpleovpncon.fragments.UpgradeFragment;
import com.dordabex.simpleovpncon.fragments.VPNListFragment;
import com.dordabex.simpleovpncon.sbp.PurchaseUtils;
import com.dordabex.simpleovpncon.utils.ProxyListUtils;
import com.dordabex.simpleovpncon.vpndata.VPNDataItem;

import java.util.ArrayList;

public class VPNChooserActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_vpn_chooser);

        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        ImageView imClose = findViewById(R.id.imClose);
        imClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ArrayList<VPNDataItem> vpnlist = new ArrayList<>();
        // Blank placeholder used as the current server when the caller sends none.
        VPNDataItem currentProxy = new VPNDataItem("", "", "", 0, 0, false, false);
        Intent intent = getIntent();
        if (intent != null && intent.hasExtra("extra:vpn_list")) {
            // Replaces the empty list. The result can be null, which the null check before the
            // split loop covers.
            vpnlist = intent.getParcelableArrayListExtra("extra:vpn_list");
        }
        if (intent != null && intent.hasExtra("extra:vpn_current")) {
            currentProxy = intent.getParcelableExtra("extra:vpn_current");
        }

        FragmentManager supportFragmentManager = getSupportFragmentManager();
        VPNListPageAdapter vpnListPageAdapter = new VPNListPageAdapter(supportFragmentManager, this.getLifecycle());
        ArrayList<VPNDataItem> vpnListFree = new ArrayList<>();
        ArrayList<VPNDataItem> vpnListVIP = new ArrayList<>();

        if (vpnlist != null) {
            for (VPNDataItem item : vpnlist) {
                if (item.isVIP()) {
                    vpnListVIP.add(item);
                } else {
                    vpnListFree.add(item);
                }
            }
        }

        // Hidden servers are included when the hidden setting is on or the user has purchased. The
        // same flag feeds both the per-country lists and the random pick, so both work from the
        // same set of servers.
        final boolean hidden = ProxyListUtils.isShowHidden(this) || PurchaseUtils.isAlreadyPurchasedSP(this);
        // One row per country for display. The full vpnListFree is kept so the pick can choose
        // among all servers of that country.
        ArrayList<VPNDataItem> uniqueVpnListFree = ProxyListUtils.getUniqueCountries(vpnListFree, hidden);
        ArrayList<VPNDataItem> uniqueVpnListVIP = ProxyListUtils.getUniqueCountries(vpnListVIP, hidden);

        VPNListFragment vpnListFragment = new VPNListFragment();
        vpnListFragment.setData(uniqueVpnListFree, currentProxy);
        vpnListPageAdapter.addFragment(vpnListFragment);

        VPNListFragment vpnListFragmentVIP = null;
        boolean isAlreadyPurchased = PurchaseUtils.isAlreadyPurchasedSP(this);
        // Paying users get a normal list on the VIP tab and everyone else gets UpgradeFragment. It
        // accepts the same data and listener because it is held in a VPNListFragment variable.
        if (isAlreadyPurchased) {
            vpnListFragmentVIP = new VPNListFragment();
        } else {
            vpnListFragmentVIP = new UpgradeFragment();
        }
        vpnListFragmentVIP.setData(uniqueVpnListVIP, currentProxy);
        vpnListPageAdapter.addFragment(vpnListFragmentVIP);


        final ViewPager2 viewPager = findViewById(R.id.viewpager);
        // A limit of 2 keeps both pages of this adapter alive.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(vpnListPageAdapter);
        if (isAlreadyPurchased) {
            // Purchasers open on the VIP tab at index 1; everyone else stays on Free at index 0.
            viewPager.setCurrentItem(1);
        }

        final TabLayout tabLayout = findViewById(R.id.sliding_tabs);
        TabLayoutMediator tabLayoutMediator = new TabLayoutMediator(tabLayout, viewPager, true, new TabLayoutMediator.TabConfigurationStrategy() {
            @Override
            public void onConfigureTab(TabLayout.Tab tab, int position) {
                // Positions follow the order in which the fragments were added: 0 is Free and 1 is
                // VIP.
                switch (position) {
                    case 0:
                        tab.setText(getString(R.string.txtfree));
                        break;
                    case 1:
                        tab.setText(getString(R.string.txtvip));
                        break;
                }
            }
        });
        tabLayoutMediator.attach();

        vpnListFragment.setVPNListFragmentListener(new VPNListFragment.VPNListFragmentListener() {
            @Override
            public void OnVPNSelected(VPNDataItem vpnDataItem) {
                if (vpnDataItem != null) {
                    // An exception while picking is printed and ignored, which leaves the chooser
                    // open with no result set.
                    try {
                        VPNDataItem proxyForCountryCode = ProxyListUtils.getRandomProxyForCountryCode(vpnListFree, vpnDataItem.getCountryCode(), hidden);
                        setVPNItem(proxyForCountryCode);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        vpnListFragmentVIP.setVPNListFragmentListener(new VPNListFragment.VPNListFragmentListener() {
            @Override
            public void OnVPNSelected(VPNDataItem vpnDataItem) {
                if (vpnDataItem != null) {
                    try {
                        VPNDataItem proxyForCountryCode = ProxyListUtils.getRandomProxyForCountryCode(vpnListVIP, vpnDataItem.getCountryCode(), hidden);
                        setVPNItem(proxyForCountryCode);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Returns the chosen server under the same key the caller used to pass in the current one,
     * together with RESULT_OK.
     */
    protected void setVPNItem(VPNDataItem vpnDataItem) {
        Intent result = new Intent();
        result.putExtra("extra:vpn_current", vpnDataItem);
        setResult(RESULT_OK, result);
        finish();
    }
}

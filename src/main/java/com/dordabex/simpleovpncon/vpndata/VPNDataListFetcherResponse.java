/*
 * Receives the parsed server list after VPNDataFetcher completes successfully.
 */
package com.dordabex.simpleovpncon.vpndata;

import java.util.ArrayList;

public interface VPNDataListFetcherResponse
{
    void onFetchVPNs(ArrayList<VPNDataItem> VPNs);
}

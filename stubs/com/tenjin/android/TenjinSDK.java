// Stand-in for the Tenjin attribution SDK (not served by any registry): it records each
// transaction in the log and sends nothing.
package com.tenjin.android;

import android.content.Context;
import android.util.Log;

public class TenjinSDK {
    private static TenjinSDK instance;

    public static synchronized TenjinSDK getInstance(Context context, String apiKey) {
        if (instance == null) {
            instance = new TenjinSDK();
        }
        return instance;
    }

    public void transaction(String productName, String currencyCode, int quantity, double unitPrice,
                            String purchaseData, String dataSignature) {
        Log.i("TenjinSDK", "transaction " + productName + " " + quantity + " x " + unitPrice + " " + currencyCode);
    }
}

// Stand-in for the app's outside base Application class (not served by any registry): an
// Application with the constructor that App calls, and nothing more.
package com.an1;

import android.app.Application;

public class kingrtk extends Application {
    public kingrtk(int flags) {
        super();
    }
}

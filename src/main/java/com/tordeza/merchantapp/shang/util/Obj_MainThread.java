package com.tordeza.merchantapp.shang.util;

import android.os.StrictMode;

public class Obj_MainThread {

    /** Lets the calling screen do its network and file work on the main thread. */
    public static void mainThreadError() {
        // Changes only the calling thread's policy, not other threads.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
    }
}

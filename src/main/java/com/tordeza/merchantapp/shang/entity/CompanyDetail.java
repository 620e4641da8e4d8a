package com.tordeza.merchantapp.shang.entity;

import android.content.Context;
import android.preference.PreferenceManager;

/** The company's settings as the app stored them. */
public class CompanyDetail {
    private final String themeBackground;

    public CompanyDetail(Context context) {
        // Read once here; a colour stored later is seen only by a new instance.
        themeBackground = PreferenceManager.getDefaultSharedPreferences(context).getString("ThemeBackground", null);
    }

    /** The theme colour, e.g. "#3F51B5"; null when none is stored. */
    public String getThemeBackground() {
        return themeBackground;
    }
}

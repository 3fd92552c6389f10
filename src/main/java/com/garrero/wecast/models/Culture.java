package com.garrero.wecast.models;

import com.crashlytics.android.Crashlytics;

import java.text.Collator;
import java.util.Locale;

public class Culture implements Comparable<Culture> {
    public String code;
    private Locale locale;

    /**
     * The code is split on "_" into language and country, e.g. "en_US" becomes language "en" and
     * country "US". A code without a country, e.g. "en_", is logged and gets an empty country.
     */
    public Culture(String code) {
        this.code = code;
        String[] parts = code.split("_");
        if (parts.length < 2)
            Crashlytics.getInstance().core.logException(new Exception("Invalid culture: " + code));
        locale = new Locale(parts[0], parts.length < 2 ? "" : parts[1]);
    }

    @Override
    public String toString() {
        return locale.getDisplayLanguage() + " (" + locale.getDisplayCountry() + ")";
    }

    @Override
    public int compareTo(Culture another) {
        // PRIMARY strength ignores case and accents, so display names sort by their base letters
        // in the device locale.
        final Collator coll = Collator.getInstance(Locale.getDefault());
        coll.setStrength(Collator.PRIMARY);
        return coll.compare(toString(), another.toString());
    }
}

/*
 * Defines the fixed set of purge delay choices: one entry per day from 0 to 30, then 40 to 100 in
 * steps of ten, 38 entries in all, each labelled through LanguageManager.
 */
package app.core;

import java.util.ArrayList;

final public class PurgeDelays {

    final public static ArrayList<PurgeDelay> purgeDelays = new ArrayList<PurgeDelay>(){
        {
            for (int i = 0; i <= 30; ++i) {
                add(new PurgeDelay(i));
            }
            add(new PurgeDelay(40));
            add(new PurgeDelay(50));
            add(new PurgeDelay(60));
            add(new PurgeDelay(70));
            add(new PurgeDelay(80));
            add(new PurgeDelay(90));
            add(new PurgeDelay(100));
        }
    };

    public static class PurgeDelay {
        final public int days;

        public PurgeDelay(int days) {
            this.days = days;
        }

        public String label() {
            // Zero and one day have their own translation keys. Every other count fills a plural
            // template with the number.
            switch (days) {
                case 0:
                    return LanguageManager.translate("Settings.PurgeImmediately");
                case 1:
                    return LanguageManager.translate("Settings.PurgeOneDay");
                default:
                    return LanguageManager.format("Settings.PurgePluralDays", String.valueOf(days));
            }
        }
    }
}

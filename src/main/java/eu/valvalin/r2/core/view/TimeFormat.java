package eu.valvalin.r2.core.view;

/**
 * Formats an amount of time given in minutes as hours and minutes, e.g. 125 gives "02:05".
 */
public class TimeFormat {

    public String format(long minutes) {
        return String.format("%1$02d:%2$02d", minutes / 60, minutes % 60);
    }
}

/*
 * parse matches the whole trimmed text against one pattern of optional year, month, week and day
 * groups, in that order, and folds weeks into days. Designators out of order, such as P1D1Y, or
 * time parts such as PT1H, do not match and raise the checked DateTimeParseException.
 */
package com.dordabex.simpleovpncon.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An ISO-8601 period as the store gives it (P1W, P1M, P3M, P1Y, P7D, P1Y2M10D). A week counts as
 * 7 days.
 */
public class Period {

    public static class DateTimeParseException extends Exception {
        public DateTimeParseException(String message) {
            super(message);
        }
    }

    /**
     * CASE_INSENSITIVE also accepts lower-case input such as "p1m". Each group captures only the
     * digits.
     */
    private static final Pattern PATTERN = Pattern.compile(
            "P(?:(\\d+)Y)?(?:(\\d+)M)?(?:(\\d+)W)?(?:(\\d+)D)?", Pattern.CASE_INSENSITIVE);

    private final int years;
    private final int months;
    private final int days;

    private Period(int years, int months, int days) {
        this.years = years;
        this.months = months;
        this.days = days;
    }

    public static Period parse(String text) throws DateTimeParseException {
        Matcher matcher = text == null ? null : PATTERN.matcher(text.trim());
        // "P" alone names no amount and is not a period.
        if (matcher == null || !matcher.matches() || text.trim().length() < 3) {
            throw new DateTimeParseException("Text cannot be parsed to a Period: " + text);
        }
        try {
            return new Period(toInt(matcher.group(1)), toInt(matcher.group(2)),
                    toInt(matcher.group(3)) * 7 + toInt(matcher.group(4)));
        } catch (NumberFormatException e) {
            throw new DateTimeParseException("Text cannot be parsed to a Period: " + text);
        }
    }

    private static int toInt(String group) {
        return group == null ? 0 : Integer.parseInt(group);
    }

    public int getYears() {
        return years;
    }

    public int getMonths() {
        return months;
    }

    public int getDays() {
        return days;
    }
}

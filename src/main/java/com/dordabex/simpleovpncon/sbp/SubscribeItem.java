/*
 * Holds one plan's store strings, fixed at construction, plus a checked flag that starts false and
 * is the only field setChecked can change.
 */
package com.dordabex.simpleovpncon.sbp;

/**
 * One plan of the paywall, with the store's details as BPManager stored them.
 */
public class SubscribeItem {
    private final String sid;
    private final String title;
    private final String cost;
    private final String period;
    private final String trialPeriod;
    private boolean checked = false;

    /**
     * Any of the strings may be empty: SubscribeItems passes "" for each detail whose preference
     * key was never stored.
     */
    public SubscribeItem(String sid, String title, String cost, String period, String trialPeriod) {
        this.sid = sid;
        this.title = title;
        this.cost = cost;
        this.period = period;
        this.trialPeriod = trialPeriod;
    }

    public String getSid() {
        return sid;
    }

    public String getTitle() {
        return title;
    }

    public String getCost() {
        return cost;
    }

    public String getPeriod() {
        return period;
    }

    public String getTrialPeriod() {
        return trialPeriod;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}

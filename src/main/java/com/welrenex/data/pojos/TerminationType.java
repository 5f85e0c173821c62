/*
 * Serializable description of one ad source: source type, partner id and account id, priority,
 * refresh interval, ad type priority list, trigger id, two percentages and a kitkat flag. Equality
 * and hashing use only the partner account id, so two instances that differ in every other field
 * are equal and land in the same hash set or map slot.
 */
package com.welrenex.data.pojos;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TerminationType implements Serializable {
    private static final long serialVersionUID = -4358485432175755322L;
    private final int sourceTypeID;
    private final int partnerAdSourceId;
    private final String partnerAdSourceAccountId;
    private final int priority;
    private final List<Integer> adTypePriority;
    private final int refreshInterval;
    /**
     * The default of 100 is always overwritten, because the constructor assigns both percentages
     * from its arguments.
     */
    private int firstPercentage = 100;
    private int subsequentPercentage = 100;
    private final int triggerID;
    private final boolean kitkatRMEnable;

    public TerminationType(final int sourceTypeID, final int partnerAdSourceId, final String partnerAdSourceAccountId,
            final int priority, final int refreshInterval, final List<Integer> adTypePriority, final int triggerID,
            final int firstPer, final int subPer, final boolean kitkat) {
        kitkatRMEnable = kitkat;
        firstPercentage = firstPer;
        subsequentPercentage = subPer;
        // Copying keeps later changes to the caller's list out of this object; a null list throws
        // NullPointerException here.
        this.adTypePriority = new ArrayList<Integer>(adTypePriority);
        this.refreshInterval = refreshInterval;
        this.sourceTypeID = sourceTypeID;
        this.partnerAdSourceAccountId = partnerAdSourceAccountId;
        this.partnerAdSourceId = partnerAdSourceId;
        this.priority = priority;
        this.triggerID = triggerID;
    }

    public int getTriggerID() {
        return triggerID;
    }

    public int getSourceTypeID() {
        return sourceTypeID;
    }

    public int getPartnerAdSourceId() {
        return partnerAdSourceId;
    }

    public List<Integer> getAdTypePriority() {
        // Returns a new copy on each call, so callers can change it without affecting this object.
        return new ArrayList<Integer>(adTypePriority);
    }

    public String getPartnerAdSourceAccountId() {
        return partnerAdSourceAccountId;
    }

    public int getPriority() {
        return priority;
    }

    public int getRefreshInterval() {
        return refreshInterval;
    }

    @Override
    public int hashCode() {
        // String.valueOf turns a null account id into the text "null", so a null id hashes without
        // throwing, and objects that are equal under equals get the same hash.
        return String.valueOf(getPartnerAdSourceAccountId()).hashCode();
    }

    public int getFirstPercentage() {
        return firstPercentage;
    }

    public int getSubsequentPercentage() {
        return subsequentPercentage;
    }

    public boolean isKitkatRMEnable() {
        return kitkatRMEnable;
    }

    @Override
    public boolean equals(final Object obj) {
        boolean returnVal = false;
        if (obj instanceof TerminationType) {
            final TerminationType other = (TerminationType) obj;
            final String accountId = getPartnerAdSourceAccountId();
            // Two null account ids count as equal; otherwise String.equals decides,
            // case-sensitively, and subclasses also pass the instanceof check.
            if (accountId == null ? other.getPartnerAdSourceAccountId() == null
                    : accountId.equals(other.getPartnerAdSourceAccountId())) {
                returnVal = true;
            }
            else {
                returnVal = false;
            }
        }
        else {
            returnVal = false;
        }
        return returnVal;
    }
}

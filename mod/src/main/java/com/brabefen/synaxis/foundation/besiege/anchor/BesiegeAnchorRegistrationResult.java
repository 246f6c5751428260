/*
 * Reports the outcome of registering an anchor or checking a local id. success carries the stored
 * record, available is a positive answer with no record, and conflict is a refusal that may carry
 * an existing record.
 */
package com.brabefen.synaxis.foundation.besiege.anchor;

import java.util.Objects;

public record BesiegeAnchorRegistrationResult(
        boolean registered,
        String message,
        BesiegeAnchorRecord record
) {
    public BesiegeAnchorRegistrationResult {
        message = message == null ? "" : message;
    }

    public static BesiegeAnchorRegistrationResult success(BesiegeAnchorRecord record) {
        return new BesiegeAnchorRegistrationResult(true, "Registered", Objects.requireNonNull(record, "record"));
    }

    public static BesiegeAnchorRegistrationResult available(String message) {
        return new BesiegeAnchorRegistrationResult(true, message, null);
    }

    public static BesiegeAnchorRegistrationResult conflict(String message, BesiegeAnchorRecord existing) {
        return new BesiegeAnchorRegistrationResult(false, message, existing);
    }
}

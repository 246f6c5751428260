/*
 * Chooses whether a synced value is written through the field or held as a client replica.
 */
package com.brabefen.synaxis.foundation.state;

public enum SyncApplyMode {
	SET_AUTHORITATIVE,
	REPLICA_ONLY
}

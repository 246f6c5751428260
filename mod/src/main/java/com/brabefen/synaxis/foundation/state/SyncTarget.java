/*
 * Three constants, UI, RENDER and TRACKING, with no data or behavior.
 */
package com.brabefen.synaxis.foundation.state;

public enum SyncTarget {
	UI,
	RENDER,
	TRACKING
}

/*
 * Three status values that are stored and read through the IRemovable accessor pair.
 */
package org.pribevo.pr.Content.Compact.Create.ContraptionFix;

public enum ClientContraptionStatus {
    ALIVE,
    MARKED_FOR_REMOVAL,
    DO_REMOVE
}

/*
 * A getter and setter pair for a ClientContraptionStatus that each implementer holds.
 */
package org.pribevo.pr.Content.Compact.Create.ContraptionFix;

public interface IRemovable {

    void c6c$setMarkedForRemoval(ClientContraptionStatus status);
    ClientContraptionStatus c6c$getMarkedForRemoval();
}

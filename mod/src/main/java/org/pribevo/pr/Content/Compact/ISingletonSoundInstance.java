/*
 * Two prefixed methods: one queries a ticked flag and one clears the status.
 */
package org.pribevo.pr.Content.Compact;

public interface ISingletonSoundInstance {
    boolean c6c$isTicked();
    void c6c$clearStatus();
}

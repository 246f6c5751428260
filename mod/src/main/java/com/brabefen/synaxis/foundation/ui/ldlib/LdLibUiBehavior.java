/*
 * Callback that receives an LdLibUiContext to add behavior to a UI.
 */
package com.brabefen.synaxis.foundation.ui.ldlib;

@FunctionalInterface
public interface LdLibUiBehavior {
    void attach(LdLibUiContext context);
}

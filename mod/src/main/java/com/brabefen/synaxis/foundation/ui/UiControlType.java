/*
 * Kinds of control that a UiFieldElement records in its type component.
 */
package com.brabefen.synaxis.foundation.ui;

public enum UiControlType {
    READONLY,
    TEXT,
    TOGGLE,
    NUMBER,
    OPTION,
    VECTOR3,
    ACTION
}

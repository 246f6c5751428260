/*
 * Holds the CSS-like class names and inline stylesheet for the workbench. attach gives the root
 * element its class and registers the stylesheet locally. setMenuSelected adds or removes the
 * selected class, which the stylesheet uses to swap a button's backgrounds to green variants and
 * its text to unshadowed white.
 */
package com.brabefen.synaxis.content.blocks.circuit;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button;

final class CircuitWorkbenchStyles {
    /**
     * Each of these values must match a selector in LSS character for character. Renaming one
     * without the other silently drops that styling.
     */
    static final String ROOT = "__circuit_ldgraph_workbench_root__";
    static final String BAR = "__circuit_ldgraph_workbench_bar__";
    static final String CANVAS_TOOLS = "__circuit_ldgraph_workbench_canvas_tools__";
    static final String WINDOW = "__circuit_ldgraph_workbench_window__";
    static final String VALUE = "__circuit_ldgraph_workbench_value__";
    static final String MENU_SELECTED = "__circuit_ldgraph_workbench_menu_selected__";
    /**
     * LSS below has no rule for this class.
     */
    static final String ORE_ICON = "__white_icon__";

    /**
     * The selected-menu rules are scoped to button elements, and to their text child, so the class
     * changes nothing on other element types.
     */
    private static final String LSS = """
            .__circuit_ldgraph_workbench_root__ {
              background: built-in(ui-ore:RECT);
            }

            .__circuit_ldgraph_workbench_bar__,
            .__circuit_ldgraph_workbench_canvas_tools__ {
              background: built-in(ui-ore:RECT2);
            }

            .__circuit_ldgraph_workbench_window__ {
              background: built-in(ui-ore:BORDER_7);
            }

            .__circuit_ldgraph_workbench_value__ {
              background: built-in(ui-ore:RECT2);
              padding-all: 2;
              padding-top: 3;
            }

            button.__circuit_ldgraph_workbench_menu_selected__ {
              base-background: built-in(ui-ore:BTN_DEFAULT_GREEN);
              hover-background: built-in(ui-ore:BTN_PRESSED_GREEN);
              pressed-background: built-in(ui-ore:BTN_PRESSED_GREEN) color(#dddddd);
            }

            button.__circuit_ldgraph_workbench_menu_selected__ .__button_text__ {
              color: #fff;
              text-shadow: false;
            }
            """;

    private CircuitWorkbenchStyles() {
    }

    static void attach(UIElement root) {
        root.addClass(ROOT);
        root.addLocalStylesheet(LSS);
    }

    /**
     * The shell calls this on every refresh with the current open flag.
     */
    static void setMenuSelected(Button button, boolean selected) {
        if (selected) {
            button.addClass(MENU_SELECTED);
        } else {
            button.removeClass(MENU_SELECTED);
        }
    }
}

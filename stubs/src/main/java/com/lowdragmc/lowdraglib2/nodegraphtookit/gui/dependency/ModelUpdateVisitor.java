// Stand-in for LDLib2: com.lowdragmc.lowdraglib2.nodegraphtookit.gui.dependency.ModelUpdateVisitor, a plain placeholder written from this program's callers.
package com.lowdragmc.lowdraglib2.nodegraphtookit.gui.dependency;

public class ModelUpdateVisitor {
}

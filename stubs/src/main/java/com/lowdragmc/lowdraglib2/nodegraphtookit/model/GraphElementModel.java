// Stand-in for LDLib2: com.lowdragmc.lowdraglib2.nodegraphtookit.model.GraphElementModel, a plain placeholder written from this program's callers.
package com.lowdragmc.lowdraglib2.nodegraphtookit.model;

public class GraphElementModel {
}

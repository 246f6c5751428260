// Stand-in for LDLib2's com.lowdragmc.lowdraglib2.nodegraphtookit.api.node.NodeAttribute: a plain replacement written from this program's callers.
package com.lowdragmc.lowdraglib2.nodegraphtookit.api.node;

import com.lowdragmc.lowdraglib2.nodegraphtookit.api.graph.Graph;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Names a node class, its library group and the graph types it belongs to. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface NodeAttribute {
    String name();

    String group() default "";

    Class<? extends Graph>[] graphTypes() default {};
}

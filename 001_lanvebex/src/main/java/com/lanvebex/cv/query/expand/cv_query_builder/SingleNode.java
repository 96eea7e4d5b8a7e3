/*
 * Base for query nodes that wrap exactly one child node.
 */
package com.lanvebex.cv.query.expand.cv_query_builder;

public abstract class SingleNode implements Node {
    protected final Node node;

    protected SingleNode(Node node) {
        this.node = node;
    }
}

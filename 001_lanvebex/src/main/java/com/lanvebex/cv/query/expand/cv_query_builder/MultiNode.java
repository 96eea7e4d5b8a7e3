/*
 * Base for query nodes that combine several child nodes held as an Iterable.
 */
package com.lanvebex.cv.query.expand.cv_query_builder;

public abstract class MultiNode implements Node {
    protected final Iterable<Node> node;

    protected MultiNode(Iterable<Node> node) {
        this.node = node;
    }
}

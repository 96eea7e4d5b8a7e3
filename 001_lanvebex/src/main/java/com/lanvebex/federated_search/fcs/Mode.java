package com.lanvebex.federated_search.fcs;

/** How file URLs are given: straight to the file server, or through the servlet's redirection. */
public enum Mode {
    DIRECT,
    REDIRECT
}

/*
 * Maps queries through NameMapping: a ${ds6w:label} token outside quotes becomes the field name
 * ds6w_58_label, a quoted ${kept} stays as written, and text without tokens comes back unchanged.
 */
package com.lanvebex.federated_search;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class NameMappingTest {

    @Test
    void attributeTokensBecomeFieldNamesOutsideQuotes() throws Exception {
        NameMapping.QueryMappingProcessor processor = new NameMapping.QueryMappingProcessor();
        NameMapping.mapping("${ds6w:label}:abc AND \"${kept}\"", processor);
        assertEquals("ds6w_58_label:abc AND \"${kept}\"", processor.getQuery());
        // clear empties the processor, so the next query holds only the second mapping.
        processor.clear();
        NameMapping.mapping("x", processor);
        assertEquals("x", processor.getQuery());
    }
}

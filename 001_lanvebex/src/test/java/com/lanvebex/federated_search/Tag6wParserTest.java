/*
 * Feeds Tag6wParser a small category tree built from Node records and turns each tag it reports
 * into one string. From these it checks which vocabularies are read and how type, values and
 * translations are built. NODES gives the parser each node's title and children, and tags collects
 * one line per tag.
 */
package com.lanvebex.federated_search;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.jupiter.api.Test;

class Tag6wParserTest {

    /**
     * A category tree node for the tests: a title and its child nodes in order.
     */
    private record Node(String title, List<Node> children) {
        static Node of(String title, Node... children) {
            return new Node(title, Arrays.asList(children));
        }
    }

    private static final Tag6wParser.CategoryHandler<Node> NODES = new Tag6wParser.CategoryHandler<Node>() {
        @Override
        public String categoryTitle(Node node) {
            return node.title();
        }

        @Override
        public Collection<Node> categoryChildren(Node node) {
            return node.children();
        }
    };

    /** Each tag as tags|field|type|values|translations. */
    private static List<String> tags(Tag6wParser parser, String root, Node... categories) {
        // Each tag reported becomes tags|field|type|values|translations, with list parts joined by
        // /.
        return parser.parseCategory(new ArrayList<String>(), NODES, root, Arrays.asList(categories),
                (node, tags, tag, type, values, translations) -> String.join("/", tags) + "|" + tag + "|" + type + "|"
                        + String.join("/", values) + "|" + String.join("/", translations));
    }

    @Test
    void readsTagsOfAllowedVocabulariesOnly() {
        // Only ds6w is allowed, so branches under other are dropped; translate gives year 2024 for
        // the raw value 2024 and null otherwise.
        Tag6wParser parser = new Tag6wParser(new String[] { "ds6w" }) {
            @Override
            protected String translate(List<String> tags, Collection<String> rawValues) {
                return "2024".equals(String.join("/", rawValues)) ? "year 2024" : null;
            }
        };
        // A date branch two levels deep yields one tag per level: 2024, then 2024/05.
        Node date = Node.of("xsd:date", Node.of("2024", Node.of("05")));
        List<String> read = tags(parser, "Top/ClassProperties",
                Node.of("ds6w", Node.of("when", Node.of("modified", Node.of("implicit", date)))),
                Node.of("other", Node.of("what", Node.of("implicit", Node.of("xsd:string", Node.of("x"))))));
        // The type comes out as date from xsd:date; the second tag's translation is year 2024/05
        // although translate gives null for 2024/05, so the parent's translation goes on with the
        // raw 05 appended.
        assertEquals(List.of("when/modified|implicit|date|2024|year 2024", "when/modified|implicit|date|2024/05|year 2024/05"), read);

        // Under NewClassProperties the vocabulary and name come as one title, ds6w:type, kept
        // whole as the tag; a null translation leaves the translations part empty.
        assertEquals(List.of("ds6w:type|implicit|string|VPMReference|"), tags(parser, "Top/NewClassProperties",
                Node.of("ds6w:type", Node.of("implicit", Node.of("xsd:string", Node.of("VPMReference")))),
                Node.of("other:type", Node.of("implicit", Node.of("xsd:string", Node.of("x"))))));
    }
}

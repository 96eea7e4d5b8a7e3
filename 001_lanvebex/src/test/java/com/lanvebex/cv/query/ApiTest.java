/*
 * Integration tests that drive the in-process query API against a sample data world. Each test
 * signs a user in, sends a JSON request and checks the answer text or the result list. The tests
 * cover structure expansion with and without a sphere volume filter, skipping over an unknown key,
 * folder content filtering, and search by link URI. They also check that the user "bob", who lacks
 * read access, gets none of the sample objects.
 */
package com.lanvebex.cv.query;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvebex.cv.query.expand.CVExpand;
import com.lanvebex.cv.query.expand3d.CVExpand3D;
import com.lanvebex.cv.query.filterfoldercontent.FilterFolderContent;
import com.lanvebex.cv.query.search.csl.CVSearchCSL;
import com.lanvebex.federated_search.JSONUtils;
import com.lanvebex.federated_search.filter_folder_content_utils.FilterFolderContentQueryParam;
import com.lanvebex.federated_search.search_utils.answer.JSONAnswer;
import com.lanvebex.federated_search.search_utils.query.CSLQueryParam;
import com.lanvebex.federated_search.search_utils.query.CSLQueryParamParser;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.util.List;

import matrix.db.Context;

import org.junit.jupiter.api.Test;

/** The in-process API over the stand-ins' sample world: Bike -VPMInstance-> Wheel and Frame, read by alice only. */
class ApiTest {
    private static final String BIKE = "A0000000000000000000000000000001", WHEEL = "A0000000000000000000000000000002";
    /**
     * A shared expand request rooted at BIKE that asks for labels. Other tests splice extra keys
     * into it or send it unchanged.
     */
    private static final String EXPAND = "{'label':'e','root_physicalid':'" + BIKE + "','expand_iter':-1,'select_bo':['ds6w:label']}";

    /**
     * Connects a context whose password equals the user name, so every call made with it runs with
     * that user's rights.
     */
    private static Context signIn(String user) throws Exception {
        Context context = new Context(null);
        context.setUser(user);
        context.setPassword(user);
        context.connect();
        return context;
    }

    /**
     * Requests are written with single quotes for readability, and every single quote is swapped
     * for a double quote. Request text used here must therefore contain no apostrophe inside a
     * value.
     */
    private static InputStream json(String text) {
        return new ByteArrayInputStream(text.replace('\'', '"').getBytes(UTF_8));
    }

    @Test
    void expandReachesWheelForWhoMayReadIt() throws Exception {
        String alice = new CVExpand(signIn("alice")).runString(json(EXPAND));
        // Both the Wheel label and its path entry must appear in alice's answer. The same request
        // sent as bob must not mention Wheel at all.
        assertTrue(alice.contains("\"Wheel\"") && alice.contains("{\"path\":[0,4,1]}"), alice);
        assertFalse(new CVExpand(signIn("bob")).runString(json(EXPAND)).contains("Wheel"));
    }

    @Test
    void expandPassesOverAnUnknownKeyHoldingObjects() throws Exception {
        // substring(1) drops EXPAND's opening brace, so the extra key holding an array of objects
        // lands first in the same object. The answer must still match the plain expand, which
        // shows the parser steps over the nested value.
        String answer = new CVExpand(signIn("alice")).runString(json("{'extra':[{'label':'x'}]," + EXPAND.substring(1)));
        assertTrue(answer.contains("\"Wheel\"") && answer.contains("{\"path\":[0,4,1]}"), answer);
    }

    @Test
    void expand3DWithoutVolumeExpandsTheStructure() throws Exception {
        String answer = new CVExpand3D(signIn("alice")).runString(json(EXPAND));
        assertTrue(answer.contains("\"Wheel\"") && answer.contains("{\"path\":[0,4,1]}"), answer);
    }

    @Test
    void expand3DWithASphereKeepsThePartInsideIt() throws Exception {
        // around Wheel's box 0..6 x 0..6 x 0..6; Frame's is 10..20 x 0..8 x 0..6 (sample world)
        String answer = new CVExpand3D(signIn("alice")).runString(json("{'label':'e','root_physicalid':'" + BIKE + "','expand_iter':-1,"
                + "'select_bo':['ds6w:label'],'volume_filter':{'sphere':{'center':['3','3','3'],'radius':'6','intersection_mode':'inside'}}}"));
        // The sphere is centred at 3,3,3 with radius 6. Wheel's farthest corner, at 0,0,0, lies at
        // about 5.2, inside it, while Frame starts at x 10, at least 7 away. With inside mode only
        // Wheel may remain.
        assertTrue(answer.contains("\"Wheel\"") && answer.contains("{\"path\":[0,4,1]}") && !answer.contains("Frame"), answer);
    }

    @Test
    void filterFolderContentKeepsTheProductsUnderTheFolder() throws Exception {
        FilterFolderContentQueryParam param = new FilterFolderContentQueryParam(BIKE, List.of(WHEEL), "f");
        // With WHEEL as the only candidate under BIKE, the answer must be exactly that one-element
        // list.
        assertEquals(List.of(WHEEL), new FilterFolderContent(signIn("alice")).run(param).getProducts());
    }

    private static JSONAnswer searchLinks(String user, String uri) throws Exception {
        String request = "{'link_types':['VPMInstance'],'uris':['" + uri + "'],'select_predicate':['ds6w:label']}";
        // The request goes through the CSL parser, so the test also covers reading link_types,
        // uris and select_predicate.
        CSLQueryParam param = CSLQueryParamParser.parseJSON(
                JSONUtils.PARSER_FACTORY.createParser(new StringReader(request.replace('\'', '"'))), new CSLQueryParam());
        return new CVSearchCSL(signIn(user)).run(param);
    }

    @Test
    void cslSearchFindsTheObjectCarryingTheLink() throws Exception {
        // Bike links to https://links.example/items/L1 and /L2 (sample world)
        assertEquals(1, searchLinks("alice", "https://links.example/items/L1").results.size());
        // The exact link URI finds BIKE for alice, but bob cannot read it and gets no result.
        assertEquals(0, searchLinks("bob", "https://links.example/items/L1").results.size());
        // A prefix of a stored URI matches nothing, so the search compares URIs whole.
        assertEquals(0, searchLinks("alice", "https://links.example/items").results.size());
    }
}

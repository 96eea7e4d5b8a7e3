/*
 * Builds a JSONAnswer in memory, writes its body with SearchAnswerWriter, and reads the text back
 * with the Jakarta JSON reader to check the written shape. The results, facets and infos are
 * checked, and the hit marked as refused must be dropped from the output.
 */
package com.lanvebex.federated_search.search_utils.answer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lanvebex.federated_search.JSONUtils;
import com.lanvebex.federated_search.search_utils.ErrorMessage;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.stream.JsonGenerator;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class SearchAnswerWriterTest {

    /**
     * writeBody writes only the fields, so the helper opens and closes the enclosing object
     * itself; try-with-resources closes the generator before the text is read back.
     */
    private static JsonObject write(JSONAnswer answer) {
        StringWriter out = new StringWriter();
        try (JsonGenerator g = JSONUtils.GENERATOR_FACTORY.createGenerator(out)) {
            g.writeStartObject();
            SearchAnswerWriter.writeBody(g, answer);
            g.writeEnd();
        }
        return Json.createReader(new StringReader(out.toString())).readObject();
    }

    @Test
    void writesHitsFacetsAndInfosLeavingOutRefusedHits() {
        JSONAnswer answer = new JSONAnswer();
        // The DELETE marker is added as a hit, but results must hold a single entry, so the writer
        // skips it even though getNbHit still counts it.
        answer.addHit(SearchAnswerConstant.JSONHIT.DELETE);
        JSONHit hit = new JSONHit();
        hit.addResourceID("A1");
        hit.addAttribute("ds6w:label", "string", "Bike", "Vélo");
        hit.addSnippet("ds6w:description").addTextSeg(true, "bike");
        hit.addSort("integer", "12");
        answer.addHit(hit);
        // The facet gets its display values after it is added, and they are written as disp_value
        // beside sixw and count.
        answer.addFacet("ds6w:type", "string", "implicit", List.of("VPMReference"), 3, Map.of()).setDispValue(List.of("Product"));
        // getNbHit counts both added hits, so nresults is written as 2 although only one hit
        // appears in results.
        answer.infos.nresults = answer.getNbHit();
        answer.infos.indexingDate = new JSONAnswer.IndexingDate();
        // The indexing date carries only an error, which must come out as indexing_date.error with
        // its errorMessage.
        answer.infos.indexingDate.error = new ErrorMessage("CVSERVLET_INDEXING_DATE_ERROR", "down");

        JsonObject body = write(answer);

        assertEquals(1, body.getJsonArray("results").size());
        JsonObject written = body.getJsonArray("results").getJsonObject(0);
        // Attributes are expected in this order: the resource id as an attribute named resourceid,
        // then ds6w:label with its display value, then the snippet with its highlighted segments.
        JsonObject id = written.getJsonArray("attributes").getJsonObject(0);
        assertEquals("resourceid", id.getString("name"));
        assertEquals("A1", id.getJsonArray("value").getString(0));
        assertEquals("Vélo", written.getJsonArray("attributes").getJsonObject(1).getJsonArray("disp_value").getString(0));
        assertEquals(true, written.getJsonArray("attributes").getJsonObject(2).getJsonArray("segments").getJsonObject(0).getBoolean("highlighted"));
        // The sort value is kept as the string given to addSort, not as a number.
        assertEquals("12", written.getJsonArray("sort").getJsonObject(0).getString("value"));
        JsonObject facet = body.getJsonArray("facets").getJsonObject(0);
        assertEquals("ds6w:type", facet.getString("sixw"));
        assertEquals(3, facet.getInt("count"));
        assertEquals("Product", facet.getJsonArray("disp_value").getString(0));
        JsonObject infos = body.getJsonObject("infos");
        assertEquals(2, infos.getInt("nresults"));
        assertEquals("down", infos.getJsonObject("indexing_date").getJsonObject("error").getString("errorMessage"));
    }
}

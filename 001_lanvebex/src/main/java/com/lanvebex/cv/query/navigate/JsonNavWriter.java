/*
 * Serializes the outcome of a navigate request as JSON through a streaming generator. It writes a
 * "result" array with one entry per input id, holding the input's attributes and, for each
 * pattern, either the fetched objects and links or a count. After that it writes the version, the
 * facets and an "infos" block. writeOutputObject, writeLink, writeRel and writePath emit single
 * results, and they all go through addAttributes and writeMatchesAndParents. Every writeStart call
 * is balanced by a writeEnd, so the nesting of the output depends on the exact order of these
 * calls.
 */
package com.lanvebex.cv.query.navigate;

import com.lanvebex.cv.exception.WriteException;
import com.lanvebex.federated_search.navigate_utils.ParsedNavigatePrimitive;
import com.lanvebex.federated_search.search_utils.answer.HitFacet;
import com.lanvebex.federated_search.search_utils.answer.JSONHit;
import com.lanvebex.federated_search.search_utils.answer.SearchAnswerWriter;
import com.lanvebex.federated_search.utils.StringUtils;

import jakarta.json.stream.JsonGenerator;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class JsonNavWriter {
	JsonGenerator jsonGen;
	NavigatePostProcessor postProcessor;
	/**
	 * Set when the request flags contain "returnMatches"; it turns on match output for every
	 * pattern, even one whose own returnMatches flag is off.
	 */
	private final boolean writeMatches;
	/**
	 * Set by the "countsOnly" request flag: each pattern is then written as an object holding only
	 * a count, and input attributes are skipped.
	 */
	private final boolean countsOnly;

	long requestid;
	NavigateParam param;

	public JsonNavWriter(long requestid, JsonGenerator jsonGen, NavigatePostProcessor postProcessor,
			NavigateParam param) {
		super();
		this.jsonGen = jsonGen;
		this.postProcessor = postProcessor;
		this.param = param;
		this.requestid = requestid;
		this.writeMatches = param.in.pnp.flags.contains("returnMatches");
		this.countsOnly = param.in.pnp.flags.contains("countsOnly");
	}

	public void writeOutput() throws WriteException {
		writeOutput(false);
	}

	/**
	 * With sgiOnly, inputs are not checked with wasRootFetched, type filters are not applied, and
	 * each count is read from the first result's sgiCountsOnly instead of being counted.
	 */
	public void writeOutput(boolean sgiOnly) throws WriteException {
		jsonGen.writeStartArray("result");
		// For each input 
		for (String uuid : param.out.validResults.keySet()) {
			// filter inputs. Child inputs on root pattern are not valid.
			if (!sgiOnly && !postProcessor.wasRootFetched(uuid)) {
				continue;
			}
			jsonGen.writeStartObject();
			jsonGen.writeStartObject("input_object");
			jsonGen.write("physicalid", uuid);
			if(!this.countsOnly) {
				addAttributes(uuid);
			}
			jsonGen.writeEnd();
			jsonGen.writeStartObject("outputs");
			// For each output
			for (NavigatePattern np: param.in.patterns) {
				// A pattern with no entry for this input is left out entirely rather than written
				// as an empty array.
				if (!param.out.validResults.get(uuid).containsKey(np.pnp.id)) {
					continue;
				}
				// Full output makes each pattern an array of result objects; counts mode makes it
				// an object that holds only "count".
				if (!countsOnly) jsonGen.writeStartArray(np.pnp.id);
				else jsonGen.writeStartObject(np.pnp.id);
				List<NavigateResult> nrs = param.out.validResults.get(uuid).get(np.pnp.id);

				// remove types not wanted, only if a type filter exists for the pattern
				if (!sgiOnly && param.in.patternTypeFilters.containsKey(np.pnp.id)) {
					postProcessor.postFilterTypesForPattern(nrs, param.in.patternTypeFilters.get(np.pnp.id));
				}
				if (!countsOnly) {
					ParsedNavigatePrimitive pnp = np.getLastPrimitive();
					// The pattern's last primitive decides the shape: link primitives go to
					// writeLink and others to writeOutputObject, and each of these throws if a
					// fetched result of the other kind shows up.
					if (!pnp.isReturnLink()) {
						writeOutputObject(nrs, pnp, np);
					}
					else {
						writeLink(nrs, pnp, np);
					}
				}
				else {
					// The sgiOnly branch assumes nrs holds at least one element, because the count
					// comes from its first entry. Otherwise only fetched results are counted: for
					// example, five results of which three have wasFetched give "count": 3.
					if (sgiOnly) {
						jsonGen.write("count", nrs.get(0).sgiCountsOnly);
					}
					else
					// Counts take into account the limits
					jsonGen.write("count", nrs.stream().filter(nr -> nr.wasFetched).collect(Collectors.toList()).size());
				}
				// Closes the per-pattern array or object opened above.
				jsonGen.writeEnd();
			}
			jsonGen.writeEnd();
			// The first writeEnd closes "outputs" and this one closes the input's entry in the
			// "result" array.
			jsonGen.writeEnd();

		}
		jsonGen.writeEnd();
		jsonGen.write("version", NavigateConstants.SERVER_VERSION);
		// The value is checked for -1 and 1, and either one adds a "version" warning. This has to
		// happen before writeInfo, which derives the status from the warnings map.
		if (param.in.pnp.isVersionAheadOfClient != 0) {
			if (param.in.pnp.isVersionAheadOfClient == -1) 
				param.out.info.warnings.put("version", "### Server version ahead of client version. Please update your client.");
			if (param.in.pnp.isVersionAheadOfClient == 1) 
				param.out.info.warnings.put("version", "### Client version ahead of server version. Some calls might fail.");
		}
		writeSynthesis(param.out.facets);
		writeInfo(param.out.info);
	}

	/**
	 * Writes status OK when there are no warnings and OK_WITH_WARNINGS otherwise, with the
	 * warnings written as key/value pairs. Stats are written as ints through intValue.
	 * pattern_next_starts maps each key to an array of its start strings. The stats and
	 * next-starts blocks are omitted when they are empty.
	 */
	private void writeInfo(NavigateInformation navInfo) {
		jsonGen.writeStartObject("infos");
		if (navInfo.warnings.isEmpty()) {
			jsonGen.write("status","OK");
		}
		else {
			jsonGen.write("status","OK_WITH_WARNINGS");
			jsonGen.writeStartObject("warnings");
			for (String w: navInfo.warnings.keySet()) {
				jsonGen.write(w, navInfo.warnings.get(w));
			}
			jsonGen.writeEnd();
		}
		if (!navInfo.stats.isEmpty()) {
			jsonGen.writeStartObject("stats");
			for (String stat: navInfo.stats.keySet()) {
				jsonGen.write(stat, navInfo.stats.get(stat).intValue());
			}
			jsonGen.writeEnd();
		}
		if (!navInfo.patternNextStarts.isEmpty()) {
			jsonGen.writeStartObject("pattern_next_starts");
			for (String s: navInfo.patternNextStarts.keySet()) {
				jsonGen.writeStartArray(s);
				for (String nstart: navInfo.patternNextStarts.get(s)) {
					jsonGen.write(nstart);
				}
				jsonGen.writeEnd();
			}
			jsonGen.writeEnd();
		}
		jsonGen.writeEnd();
	}

	/**
	 * Writes only fetched results: REL results are cast and sent to writeRel, PATH results to
	 * writePath. A fetched REGULAR result aborts with a WriteException that carries the request id
	 * and the primitive name.
	 */
	private void writeLink(List<NavigateResult> nrs, ParsedNavigatePrimitive pnp, NavigatePattern np) throws WriteException {
		for (NavigateResult nr: nrs) {
			// Skip results that were not fetched
			if (!nr.wasFetched) continue;
			switch (nr.type) {
			case REL:
				writeRel((NavigateResultLinkRel) nr, np);
				break;
			case PATH:
				writePath((NavigateResultLinkPath)nr, np);
				break;
			case REGULAR:
				throw new WriteException("[" + requestid + "][NAVIGATE][WRITE RESULT] Path or rel expected for primitive " + pnp.name);
			}
		}
	}

	/**
	 * role, semantics, sr_id and app_index are written as numbers only when they are non-blank;
	 * for example, role "3" becomes "role": 3, and non-numeric text makes Integer.parseInt throw
	 * NumberFormatException. The owner is the path's own id, and "elements" lists the link ids in
	 * getLinkIds order, each with its attributes.
	 */
	private void writePath(NavigateResultLinkPath nrlp, NavigatePattern np) throws WriteException {
		jsonGen.writeStartObject();			
		if (!StringUtils.isNullOrBlank(nrlp.role))
			jsonGen.write("role", Integer.parseInt(nrlp.role));
		if (!StringUtils.isNullOrBlank(nrlp.semantics))
			jsonGen.write("semantics", Integer.parseInt(nrlp.semantics));			
		if (!StringUtils.isNullOrBlank(nrlp.srid))
			jsonGen.write("sr_id", Integer.parseInt(nrlp.srid));
		if (!StringUtils.isNullOrBlank(nrlp.appIndex))
			jsonGen.write("app_index", Integer.parseInt(nrlp.appIndex));
		jsonGen.writeStartObject("owner");
		final String id = nrlp.id;
		jsonGen.write("physicalid", id);
		addAttributes(id);
		jsonGen.writeEnd();
		jsonGen.writeStartArray("elements");
		for(String linkId: nrlp.getLinkIds()) {
			jsonGen.writeStartObject();
			jsonGen.write("physicalid", linkId);
			addAttributes(linkId);
			jsonGen.writeEnd();
		}
		jsonGen.writeEnd();
		writeMatchesAndParents(nrlp, np);
		jsonGen.writeEnd();		
	}

	/**
	 * A relation is written as its own id and attributes plus nested "to" and "from" objects, each
	 * carrying the attributes of that end.
	 */
	private void writeRel(NavigateResultLinkRel nrlr, NavigatePattern np) throws WriteException {
		jsonGen.writeStartObject();
		final String id = nrlr.id;
		jsonGen.write("physicalid", id);
		addAttributes(id);
		final String to = nrlr.to;
		final String from = nrlr.from;
		jsonGen.writeStartObject("to");
		jsonGen.write("physicalid", to);
		addAttributes(to);
		jsonGen.writeEnd();
		jsonGen.writeStartObject("from");
		jsonGen.write("physicalid", from);
		addAttributes(from);
		jsonGen.writeEnd();
		// Write matches and parents
		writeMatchesAndParents(nrlr, np);
		jsonGen.writeEnd();
	}

	/**
	 * Writes fields into whichever object is currently open, so the caller must have started one.
	 * An attribute passes only if it is listed in the request's attributes or fileAttributes, or
	 * in THB_ATTRIBUTES. One value is written as a string, several as an array, and an empty list
	 * writes nothing: {name:[a]} gives "name":"a", while {tags:[a,b]} gives "tags":["a","b"].
	 */
	private void addAttributes(String uuid) {
		Map<String, List<String>> attrs = postProcessor.getAttributes(uuid);
		// For each attribute
		for (String attr: attrs.keySet()) {
			if (param.in.pnp.attributes.contains(attr) || param.in.pnp.fileAttributes.contains(attr) || NavigateConstants.THB_ATTRIBUTES.contains(attr)) {
				int size = attrs.get(attr).size();
				if (size ==1) jsonGen.write(attr, attrs.get(attr).get(0));
				else if (size > 1) {
					jsonGen.writeStartArray(attr);
					for (String sv: attrs.get(attr)) {
						jsonGen.write(sv);
					}
					jsonGen.writeEnd();
				}
			}
		}
		// Add CSLS
		List<JSONHit.CSL> csls = postProcessor.getCSLS(uuid);
		// A null or empty CSL list adds no "csls" field.
		if (csls != null && !csls.isEmpty()) {
			jsonGen.writeStartArray("csls");
			for (JSONHit.CSL csl: csls) {
				csl.toJSON(jsonGen);
			}
			jsonGen.writeEnd();
		}
	}

	/**
	 * The counterpart of writeLink for plain objects: fetched PATH or REL results abort with a
	 * WriteException, and every other type falls through. Each fetched result is written as its
	 * physicalid, attributes, matches and paths.
	 */
	private void writeOutputObject(List<NavigateResult> nrs, ParsedNavigatePrimitive pnp, NavigatePattern np) throws WriteException {
		for (NavigateResult nr: nrs) {
			// Skip results that were not fetched
			if (!nr.wasFetched) continue;
			switch (nr.type) {
			case PATH:
			case REL:
				throw new WriteException("[" + requestid + "][NAVIGATE][WRITE RESULT] Link not expected for primitive " + pnp.name);
			default: {
			}
			}
			final String id = nr.id;
			jsonGen.writeStartObject();
			jsonGen.write("physicalid", id);
			addAttributes(id);
			writeMatchesAndParents(nr, np);
			jsonGen.writeEnd();
		}
	}

	/**
	 * Runs inside the result's open object: matches first, then paths, then "ghost": true when the
	 * post-processor marks the id as a ghost.
	 */
	private void writeMatchesAndParents(NavigateResult nr, NavigatePattern np) {
		// Write matches
		writeMatches(nr, np);
		writeParents(nr, np);
		if (postProcessor.isGhostObject(nr.id)) {
			jsonGen.write("ghost", true);
		}
	}

	/**
	 * Paths are written only when the result has parent paths and the pattern sets returnPaths.
	 * Each path is an array in which every part object (its id and attributes) can be followed by
	 * that part's match object, so parts and match objects may alternate.
	 */
	private void writeParents(NavigateResult nr, NavigatePattern np) {
		if (nr.parentPaths == null || nr.parentPaths.isEmpty()) return;
		if (!np.pnp.flags.returnPaths) return;

		jsonGen.writeStartArray("paths");
		for (List<PathPart> pathMatches: nr.parentPaths) {
			jsonGen.writeStartArray();
			for (PathPart pp: pathMatches) {
				jsonGen.writeStartObject();			
				jsonGen.write("physicalid", pp.id);
				addAttributes(pp.id);
				jsonGen.writeEnd();
				writeMatch(nr, pp.matches, np);
			}
			jsonGen.writeEnd();
		}
		jsonGen.writeEnd();
	}

	/**
	 * Enabled by either the request-wide returnMatches flag or the pattern's own flag. It writes
	 * one object per path part, with the primitive taken from the first match followed by
	 * attribute:value pairs.
	 */
	private void writeMatch(NavigateResult nr, List<NavMatch> matches, NavigatePattern np) {
		if (!writeMatches && !np.pnp.flags.returnMatches) return;
		if (matches == null || matches.isEmpty()) return;
		jsonGen.writeStartObject();

		// The matches of one path part come from that part's primitive, so it is written once.
		jsonGen.write("primitive", matches.get(0).primitive);
		// for each match
		for (NavMatch match : matches) {	
			jsonGen.write(match.attribute, match.value);
		}
		jsonGen.writeEnd();
	}


	/**
	 * Each inner list of matchedAttributes becomes one object of attribute:value pairs inside a
	 * "matches" array. The same two flags as in writeMatch enable it.
	 */
	private void writeMatches(NavigateResult nr, NavigatePattern np) {
		if (nr.matchedAttributes == null || nr.matchedAttributes.isEmpty()) return;
		if (!writeMatches && !np.pnp.flags.returnMatches) return;
		// Do not write if returnPaths. Path matches are more accurate.
		if (np.pnp.flags.returnPaths) return;
		jsonGen.writeStartArray("matches");

		// For each possible match
		for (List<NavMatch> matchees : nr.matchedAttributes) {
			jsonGen.writeStartObject();
			// for each match
			for (NavMatch match : matchees) {
				jsonGen.write(match.attribute, match.value);
			}
			jsonGen.writeEnd();
		}
		jsonGen.writeEnd();

	}

	/**
	 * A null or empty facet list adds no "facets" field; otherwise each facet is written by
	 * SearchAnswerWriter.writeFacet.
	 */
	private void writeSynthesis(List<HitFacet> synthesis) {
		if (synthesis == null || synthesis.isEmpty()) return;
		jsonGen.writeStartArray("facets");
		for (HitFacet facet: synthesis) {
			SearchAnswerWriter.writeFacet(jsonGen, facet);
		}
		jsonGen.writeEnd();
	}

}

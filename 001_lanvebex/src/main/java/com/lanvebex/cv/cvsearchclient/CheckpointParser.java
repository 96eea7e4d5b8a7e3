/*
 * Fetches a status document with an HTTP GET and turns it into a list of KeyValue pairs. In
 * ready-check mode the body is only searched for "alive", giving one ready=true pair or an empty
 * list. Otherwise the body is SAX-parsed with this class as handler: IndexIsReadyResult adds a
 * ready pair, IndexedCheckpoints logs slices that are not ok, and nested KeyValue elements are
 * collected. A non-2xx status, an I/O error or a malformed document comes back as an empty list
 * rather than an exception.
 */
package com.lanvebex.cv.cvsearchclient;

import com.lanvebex.cv.Log;
import com.lanvebex.cv.config.CVServletConfig;

import exa.bee.KeyValue;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class CheckpointParser extends DefaultHandler {
	private static final Logger logger = Log.logger(CheckpointParser.class);

	private final static String INDEXEDCHECKPOINTSLIST = "IndexedCheckpointsList";
	private final static String INDEXEDCHECKPOINTS = "IndexedCheckpoints";
	private final static String INDEXISREADYRESULT = "IndexIsReadyResult";
	private final static String KEYVALUE = "KeyValue";
	private final static String KEY = "key";
	private final static String VALUE = "value";
	private final static String OK = "ok";
	private final static String READY = "ready";
	private final static String BUILDGROUP = "buildGroup";
	private final static String INDEXSLICE = "indexSlice";
	private final static String SLICEINSTANCE = "sliceInstance";

	/**
	 * These two flags record whether the parser is inside IndexedCheckpointsList and
	 * IndexedCheckpoints; they reject nesting and elements out of place.
	 */
	private boolean indexedCheckpointsList;
	private boolean indexedCheckpoints;
	private final String url;

	/**
	 * Filled in document order; ready() relies on a ready pair being first.
	 */
	public final List<KeyValue> keyValue;

	public CheckpointParser(final String url) {
		this.url = url;
		this.keyValue = new ArrayList<>();
	}

	@Override
	public void startDocument() {
		this.indexedCheckpointsList = false;
		this.indexedCheckpoints = false;
		// The reset lets one handler instance parse several documents without carrying over state.
		this.keyValue.clear();
	}

	@Override
	public void startElement(final String uri, final String localName, final String qName, final Attributes attributes)
			throws SAXException {
		// Element names are matched ignoring case, while KeyValue's key and value attribute names
		// are matched exactly.
		if (CheckpointParser.INDEXEDCHECKPOINTSLIST.equalsIgnoreCase(qName)) {
			if (this.indexedCheckpointsList) {
				throw new SAXException("Nested IndexedCheckpointsList");
			}
			this.indexedCheckpointsList = true;
		}
		// IndexIsReadyResult is accepted anywhere, with no enclosing element required.
		if (CheckpointParser.INDEXISREADYRESULT.equalsIgnoreCase(qName)) {
			parseIndexReady(attributes);
		}

		if (CheckpointParser.INDEXEDCHECKPOINTS.equalsIgnoreCase(qName)) {
			if (!this.indexedCheckpointsList) {
				throw new SAXException("Missing IndexedCheckpointsList");
			}
			if (this.indexedCheckpoints) {
				throw new SAXException("Nested IndexedCheckpoints");
			}
			this.indexedCheckpoints = true;

			parseIndexedCheckpoints(attributes);
		}
		if (CheckpointParser.KEYVALUE.equalsIgnoreCase(qName)) {
			// A KeyValue is valid only inside an IndexedCheckpoints that is itself inside an
			// IndexedCheckpointsList.
			if (!this.indexedCheckpointsList || !this.indexedCheckpoints) {
				throw new SAXException("Missing IndexedCheckpointsList or IndexedCheckpoints");
			}

			parseKeyValue(attributes);
		}
	}

	@Override
	public void endElement(final String uri, final String localName, final String qName) throws SAXException {
		if (CheckpointParser.INDEXEDCHECKPOINTSLIST.equalsIgnoreCase(qName)) {
			if (!this.indexedCheckpointsList) {
				throw new SAXException("Invalid IndexedCheckpointsList");
			}
			this.indexedCheckpointsList = false;
		}
		if (CheckpointParser.INDEXEDCHECKPOINTS.equalsIgnoreCase(qName)) {
			// Rejects a closing IndexedCheckpoints with no open one, or outside the list.
			if (!this.indexedCheckpointsList || !this.indexedCheckpoints) {
				throw new SAXException("Invalid IndexedCheckpointsList");
			}
			this.indexedCheckpoints = false;
		}
	}

	private void parseIndexReady(final Attributes attributes) {
		// Without a ready attribute no pair is added and the not-ready warning is logged.
		boolean indexReady = false;

		final int maxTries = attributes.getLength();
		for (int i = 0; i < maxTries; ++i) {
			final String key = attributes.getQName(i);
			final String value = attributes.getValue(i);
			if (CheckpointParser.READY.equalsIgnoreCase(key)) {
				indexReady = Boolean.parseBoolean(value);
				// The value is normalised to "true" or "false"; any text but "true" (case ignored)
				// counts as false.
				keyValue.add(new KeyValue("ready", Boolean.toString(indexReady)));
			}
		}

		if (!indexReady) {
			Log.startup.warn("{} -> index is not ready", url);
		} else {
			Log.startup.debug("{} -> index is ready", url);
		}
	}

	public static boolean ready(final List<KeyValue> keyValue) {
		// Example: [ready=true, a=b] gives true, [a=b, ready=true] gives false because only the
		// first pair is checked, and an empty list gives false.
		return !keyValue.isEmpty() && keyValue.get(0).key.equals("ready") && keyValue.get(0).value.equals("true");
	}

	private void parseIndexedCheckpoints(final Attributes attributes) {
		boolean ok = false;
		String sliceInstance = "";
		String indexSlice = "";
		String buildGroup = "";
		final int maxTries = attributes.getLength();
		for (int i = 0; i < maxTries; ++i) {
			final String key = attributes.getQName(i);
			final String value = attributes.getValue(i);
			if (CheckpointParser.OK.equalsIgnoreCase(key)) {
				ok = Boolean.parseBoolean(value);
			}
			if (CheckpointParser.SLICEINSTANCE.equalsIgnoreCase(key)) {
				sliceInstance = value;
			}
			if (CheckpointParser.INDEXSLICE.equalsIgnoreCase(key)) {
				indexSlice = value;
			}
			if (CheckpointParser.BUILDGROUP.equalsIgnoreCase(key)) {
				buildGroup = value;
			}
		}

		// A missing ok attribute also counts as not ok; the result is only logged and does not
		// change the returned list.
		if (!ok) {
			CheckpointParser.logger.info("{} -> slice is KO -> bg: {}, indexSlice: {}, sliceInstance: {}", url,
					buildGroup, indexSlice, sliceInstance);
		}
	}

	private void parseKeyValue(final Attributes attributes) throws SAXException {
		String key = "";
		String value = "";
		final int maxTries = attributes.getLength();
		for (int i = 0; i < maxTries; ++i) {
			final String qName = attributes.getQName(i);
			final String valueAtIndex = attributes.getValue(i);

			if (CheckpointParser.KEY.equals(qName)) {
				// Duplicates are found by a non-empty earlier value, so a first key="" does not
				// count as already set.
				if (!key.isEmpty()) {
					throw new SAXException("Too many key");
				}
				key = valueAtIndex;
			}
			if (CheckpointParser.VALUE.equals(qName)) {
				if (!value.isEmpty()) {
					throw new SAXException("Too many value");
				}
				value = valueAtIndex;
			}
		}
		// Empty strings count as missing, so key="" or value="" fails the whole parse.
		if (key.isEmpty() || value.isEmpty()) {
			throw new SAXException("Missing key or value");
		}

		this.keyValue.add(new KeyValue(key, value));
	}

	public static List<KeyValue> parse(URL url) throws IOException {
		return CheckpointParser.parse(url, false);
	}

	public static List<KeyValue> parse(URL url, final boolean readyCheck) throws IOException {
		HttpURLConnection connection = null;

		try {
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("GET");
			// Connect and read share the same timeout, taken from
			// CVServletConfig.checkpointTimeoutMs.
			connection.setReadTimeout(CVServletConfig.checkpointTimeoutMs());
			connection.setConnectTimeout(CVServletConfig.checkpointTimeoutMs());

			final int status = connection.getResponseCode();
			// Integer division sorts status codes by class: 204/100 is 2 and is accepted, 302/100
			// is 3 and is rejected.
			if (status / 100 != 2) {// do not accept 1xx, 3xx, 4xx, 5xx
				logger.warn("{} returns {} -> " + (readyCheck ? "not ready" : "checkpoint -1"), url.toExternalForm(),
						status);
				return Collections.emptyList();
			}

			if (readyCheck) {
				try (InputStream resultStream = connection.getInputStream()) {
					String result = IOUtils.toString(connection.getInputStream(), StandardCharsets.UTF_8);
					// Any body that contains "alive" anywhere counts as ready.
					if (result.contains("alive")) {
						logger.info("{} is ready", url);
						// Builds the single ready=true pair that ready() looks for.
						return Arrays.asList(new KeyValue[] { new KeyValue("ready", "true") });
					} else {
						logger.warn("{} 200 code but unexpected output of alive query, will mark as not alive", url);
						return Collections.emptyList();
					}

				}
			}

			final CheckpointParser checkpointParser = new CheckpointParser(url.toExternalForm());
			try (InputStream bodyStream = connection.getInputStream();) {
				final SAXParserFactory factory = SAXParserFactory.newInstance();
				// the response is remote XML: do not resolve external entities
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				final SAXParser sp = factory.newSAXParser();
				sp.parse(connection.getInputStream(), checkpointParser);
				// Returns the handler's list of KeyValues gathered during the parse.
				return checkpointParser.keyValue;
			} catch (final ParserConfigurationException | SAXException e) {
				// Parser setup or document errors are logged and give an empty list, so ready() on
				// the result is false.
				logger.info("CV checkpoint KO: {}", url.toExternalForm(), e);
				return Collections.emptyList();
			}
		} catch (final IOException e) {
			logger.warn("Exception {} received, {} is down", e.getClass(), url);
			return Collections.emptyList();
		} finally {
			// Runs on every path, including the early returns, so the connection is always
			// released.
			if (null != connection)
				connection.disconnect();
		}
	}
}

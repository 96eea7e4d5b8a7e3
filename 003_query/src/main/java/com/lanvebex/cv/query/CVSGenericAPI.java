/*
 * Runs a query of one fixed type for one Context and returns or streams its result. Subclasses
 * supply the query type and the Context, and each run builds a per-request parameter object from
 * the instance's host and file resolvers plus the static defaults. The input then goes to
 * CVSGenericAPIUtils.run with a JSON generator that writes into a string buffer. The static
 * defaults start with two built-in icon resolvers, one https host resolver, an executor that runs
 * in the calling thread and empty lists, and can be replaced for the whole process. An error with
 * a status other than 200 is rethrown, while an error with status 200 becomes a
 * PartialAnswerException holding the text written so far.
 */
package com.lanvebex.cv.query;

import com.lanvebex.cv.CVServletParam;
import com.lanvebex.cv.HostUrl;
import com.lanvebex.cv.HttpOutputParam;
import com.lanvebex.cv.Log;
import com.lanvebex.cv.exception.CVServletException;
import com.lanvebex.cv.facets.IFacetsConfigurationLoader;
import com.lanvebex.cv.files.FileResolver;
import com.lanvebex.cv.files.IconThumbnail;
import com.lanvebex.cv.query.exception.PartialAnswerException;
import com.lanvebex.cv.security.IPExportControl;
import com.lanvebex.cv.vocabulary.Vocabulary;
import com.lanvebex.federated_search.JSONUtils;
import com.lanvebex.federated_search.Timer;
import com.lanvebex.federated_search.exceptions.FederatedSearchException;
import com.lanvebex.federated_search.utils.ExecutorUtils;
import com.lanvebex.federated_search.utils.SelectFileEnum;

import jakarta.json.stream.JsonGenerator;
import jakarta.json.stream.JsonGeneratorFactory;
import jakarta.json.stream.JsonParser;
import jakarta.json.stream.JsonParserFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.FutureTask;

import matrix.db.Context;

import org.slf4j.Logger;

/**
 * CVS Java API used to get the result of a Federated Search query
 * 
 *
 */
public abstract class CVSGenericAPI {
	
	static final Logger logger = Log.logger(CVSGenericAPI.class);
	
	/**
	 * Both icon resolvers are built when the class loads, from the same properties resource found
	 * through the IconThumbnail class loader, and become the initial default file resolvers.
	 */
	private static IconThumbnail LARGES = IconThumbnail.load(SelectFileEnum.THUMBNAIL_2D.name(), IconThumbnail.class.getClassLoader().getResource("x3DSpaceResources.properties"), "x3DSpaceResources.largeIcon", "iconLargeDefault.png", "/snresources/images/icons/large/");
	private static IconThumbnail SMALLS = IconThumbnail.load(SelectFileEnum.ICON.name(), IconThumbnail.class.getClassLoader().getResource("x3DSpaceResources.properties"), "x3DSpaceResources.smallIcon", "iconSmallDefault.gif", "/snresources/images/icons/small/");
	
	/**
	 * These static defaults are read each time a request parameter object is built, so a setter
	 * call affects later runs of every existing instance.
	 */
	static List<Vocabulary> defaultVocabularies = Collections.emptyList();
	public static void setDefaultVocabularies(List<Vocabulary> defaultVocabularies) {
		CVSGenericAPI.defaultVocabularies = defaultVocabularies;
	}
	
	/**
	 * Starts as a single MatrixResolver for https and is replaced by setDefaultHostUrlResolvers or
	 * setDefaultHostUrl.
	 */
	static List<HostUrl> defaultHostUrlResolvers = Arrays.asList(new HostUrl.MatrixResolver("https", null));
	public static void setDefaultHostUrlResolvers(List<HostUrl> defaultHostUrlResolvers) {
		CVSGenericAPI.defaultHostUrlResolvers = defaultHostUrlResolvers;
	}
	public static void setDefaultHostUrl(String hostUrl) {
		setDefaultHostUrlResolvers(Arrays.asList(HostUrl.make(hostUrl)));
	}
	
	static List<FileResolver> defaultFileResolvers = Arrays.asList(LARGES, SMALLS);
	public static void setDefaultFileResolvers(List<FileResolver> defaultFileResolvers) {
		CVSGenericAPI.defaultFileResolvers = defaultFileResolvers;
	}

	static List<NLSUtils> defaultNlsUtils = Collections.emptyList();
	static void setDefaultNlsUtils(List<NLSUtils> defaultNlsUtils) {
		CVSGenericAPI.defaultNlsUtils = defaultNlsUtils;
	}
	
	static List<IFacetsConfigurationLoader> defaultFacetsConfigurationLoaders = Collections.emptyList();
	static void setDefaultFacetsConfigurationLoaders(List<IFacetsConfigurationLoader> defaultFacetsConfigurationLoaders) {
		CVSGenericAPI.defaultFacetsConfigurationLoaders = defaultFacetsConfigurationLoaders;
	}
	
	static List<IPExportControl> defaultIPExportControls = Collections.emptyList();
	static void setDefaultIPExportControls(List<IPExportControl> defaultIPExportControls) {
		CVSGenericAPI.defaultIPExportControls = defaultIPExportControls;
	}

	/**
	 * Submitted work runs in the calling thread until another executor is installed, for example
	 * the registry's executor at startup.
	 */
	static ExecutorService defaultExecutor = ExecutorUtils.currentThreadExecutor();
	static void setDefaultExecutor(ExecutorService defaultExecutor) {
		CVSGenericAPI.defaultExecutor = defaultExecutor;
	}
	
	static JsonParserFactory defaultJsonParserFactory = JSONUtils.PARSER_FACTORY;
	static JsonGeneratorFactory defaultJsonGeneratorFactory = JSONUtils.GENERATOR_FACTORY;
	static void setDefaultJsonFactories(JsonParserFactory f1, JsonGeneratorFactory f2) {
		defaultJsonParserFactory = f1;
		defaultJsonGeneratorFactory = f2;
	}
	
	
	protected final Context ctx;
	protected final AvailableQueryEnum queryType;
	
	

	/**
	 * Copied from the static default when the instance is created, so later changes to the default
	 * do not reach this instance; setHostUrl and setHostUrlResolver replace it with a one-element
	 * list for this instance only.
	 */
	private List<HostUrl> hostUrlResolvers = defaultHostUrlResolvers;
	public final void setHostUrl(String hostUrl) {
		hostUrlResolvers = Arrays.asList(HostUrl.make(hostUrl));
	}
	
	public final void setHostUrlResolver(HostUrl url) {
		hostUrlResolvers = Arrays.asList(url);
	}

	/**
	 * Starts as the shared default list and is copied only when that list refuses an insertion.
	 */
	private List<FileResolver> fileResolvers = defaultFileResolvers;
	
	/**
	 * Replaces the file resolvers
	 */
	final void setFileResolvers(FileResolver... resolvers) {
		// Arrays.asList gives a fixed-size list, so the next addFileResolvers call triggers the
		// copy.
		fileResolvers = Arrays.asList(resolvers);
	}

	/**
	 * Ajout d'un resolver
	 */
	final void addFileResolvers(FileResolver... resolvers) {
		// Each resolver is inserted at index 0, so adding A then B in one call gives [B, A, old
		// entries...]. A fixed-size list such as Arrays.asList throws
		// UnsupportedOperationException on the first add; the list is then copied into a
		// LinkedList and the whole call is retried.
		try {
			for (FileResolver resolver : resolvers) {
				fileResolvers.add(0, resolver);
			}
		} catch (UnsupportedOperationException e) {
			fileResolvers = new LinkedList<FileResolver>(fileResolvers);
			addFileResolvers(resolvers);
		}
	}
	
	
	public final void addIconResolver(String type, String directory, String prefix, URL url) {
		// Passes null as the default icon, unlike the built-in large and small resolvers.
		addFileResolvers(IconThumbnail.load(type, url, prefix, null, directory));
	}
	
	/**
	 * The fields are assigned before the check, but a null Context still makes construction fail
	 * with CVServletException.
	 */
	protected CVSGenericAPI(AvailableQueryEnum queryType, Context ctx) throws FederatedSearchException {
		this.queryType = queryType;
		this.ctx = ctx;
		if (this.ctx == null) {
			throw new CVServletException("Invalid Context");
		}
	}
	
	/**
	 * The task is only created here, and the caller must run it; when run, it parses the stream as
	 * raw JSON and returns the result string.
	 */
	protected FutureTask<String> runGenericFuture(final InputStream stream) {
		return new FutureTask<>(new Callable<String>() {
			@Override
			public String call() throws FederatedSearchException {
				return runGenericString(stream, true);
			}
		});
	}
	
	protected CVServletParam makeCVServletParam(final Context context, final long requestId) {
		final CVServletParam param = CVServletParam.make(requestId, context, "", Collections.emptyMap());
		param
				.setM1Context(context)
				.registerFileResolvers(fileResolvers)
				.registerHostUrlResolvers(hostUrlResolvers)
				.registerExportControls(defaultIPExportControls)
				.registerNLSUtils(defaultNlsUtils)
				.registerVocabularies(defaultVocabularies)
				.registerExecutor(defaultExecutor)
				.registerFacetsConfigurationLoaders(defaultFacetsConfigurationLoaders)
		;
		return param;
	}
	
	/**
	 * Run the Query specified by inputStream
	 * @param inputStream Either Business Query or Raw Json
	 * @param json If the inputStream is Raw Json
	 * @return Result
	 * @throws FederatedSearchException
	 */
	protected String runGenericString(final InputStream inputStream, final boolean json) throws FederatedSearchException {
		return runGenericString_internal(inputStream, null, json, false);
	}
	
	/**
	 * With _private set, results go to outputStream and an empty string is returned. Each call
	 * draws a fresh id from the shared request counter, and the log context and the parameter
	 * object are both closed on exit.
	 */
	private String runGenericString_internal(final InputStream inputStream, final OutputStream outputStream, final boolean json, final boolean _private) throws FederatedSearchException {
		logger.debug("[JAVA]");
		long id = CVServletParam.request_id.incrementAndGet();
		try(com.lanvebex.federated_search.utils.Log.Context logContext = Log.logContext(id, queryType, ctx)) {
			try(CVServletParam param = makeCVServletParam(ctx, id)){
				try {
					param.timer.start(Timer.Event.COMPLETE_QUERY);
					StringWriter writer = new StringWriter();
					HttpOutputParam  result;
					try {
						// The wrapper exposes both the stream and the logged input; the third
						// argument is true only for navigate queries.
						CVSGenericAPIUtils.StreamStringHolder stream = CVSGenericAPIUtils.logQuery(queryType, inputStream, queryType == AvailableQueryEnum.navigate);
						// The parser exists only for JSON input and is otherwise null, which
						// try-with-resources skips. The generator always writes to the local
						// buffer, so its text is available for a partial answer.
						try(
							final JsonParser jsonParser = json ? defaultJsonParserFactory.createParser(stream.is(), StandardCharsets.UTF_8) : null;
							final JsonGenerator jsonGenerator = defaultJsonGeneratorFactory.createGenerator(writer);
						) {
							if(json) {
								result = _private ? 
										CVSGenericAPIUtils.run(queryType, param, jsonParser, jsonGenerator, outputStream, stream.input())
										:
										CVSGenericAPIUtils.run(queryType, param, jsonParser, jsonGenerator, stream.input());
							} else {
								result = _private ?
										CVSGenericAPIUtils.run(queryType, param, jsonGenerator, outputStream, stream.is(), stream.input())
										:
										CVSGenericAPIUtils.run(queryType, param, jsonGenerator, null, stream.is(), stream.input())
										;
							}
						}
					} catch (IOException e) {
						// An IOException is wrapped, its error code is logged at debug level, and
						// it is rethrown. The finally block stops the COMPLETE_QUERY timer on
						// every path.
						CVServletException serverException = new CVServletException(e);
						logger.debug("[E] {}", serverException.getErrorMessage().getCode(), e);
						throw serverException;
					} finally {
						param.timer.stop(Timer.Event.COMPLETE_QUERY);
					}
					// For example, an error with status 500 is thrown as it is, while an error
					// with status 200 becomes a PartialAnswerException carrying the buffered text.
					if (result.getCVServletException() != null) {
						if(result.getStatus() != 200) {
							throw result.getCVServletException();
						} else {
							throw new PartialAnswerException(result.getCVServletException(), writer.toString());
						}
					}
					// Without an output stream, JSON input returns the generator text and other
					// input returns result.getResult().
					if (!_private) {
						if (json) {
							return writer.toString();
						} else {
							return result.getResult();
						}
					} else {
						return "";
					}
				}
				finally {
					// Timers are logged even when an exception leaves the query.
					Log.logTimers(logger, param.timer, null);
				}
			}
		}
	}
	
	/**
	 * Run the Query specified by inputStream
	 * @param inputStream Either Business Query or Raw Json
	 * @param outputStream Output Stream
	 * @param json If the inputStream is Raw Json
	 * @throws FederatedSearchException
	 */
	protected void runGenericString(final InputStream inputStream, final OutputStream outputStream, final boolean json) throws FederatedSearchException {
		// A null stream is rejected before any request id is drawn or the query runs.
		if (outputStream == null) {
			throw new FederatedSearchException("Error on API call, outputStream argument is null");
		}
		runGenericString_internal(inputStream, outputStream, json, true);
	}

	

}

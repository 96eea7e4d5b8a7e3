package com.lanvebex.cv;

import com.lanvebex.cv.facets.IFacetsConfigurationLoader;
import com.lanvebex.cv.files.FileResolver;
import com.lanvebex.cv.query.NLSUtils;
import com.lanvebex.cv.security.IPExportControl;
import com.lanvebex.cv.vocabulary.Vocabulary;

import jakarta.json.stream.JsonGeneratorFactory;
import jakarta.json.stream.JsonParserFactory;

import java.net.URL;
import java.util.List;
import java.util.concurrent.ExecutorService;

/**
 * Service registry... Used to retrieve resources, services, etc. 
 * 
 *
 */
public abstract class Registry {


	/**
	 * Retrieve all registered services implementing {@code serviceType}.
	 * @param serviceType the expected service type.
	 * @return A list of matching services.
	 */
	public abstract <ServiceClass> List<ServiceClass> getAll(Class<ServiceClass> serviceType);
	
	/**
	 * These typed getters are shortcuts over getAll with a fixed service type. Their contents and
	 * order are whatever getAll returns.
	 */
	public List<NLSUtils> getNLSUtils() {
		return getAll(NLSUtils.class);
	}
	
	public List<IPExportControl> getIPExportControls() {
		return getAll(IPExportControl.class);
	}
	
	public List<IFacetsConfigurationLoader> getFacetConfigurationLoaders() {
		return getAll(IFacetsConfigurationLoader.class);
	}
	
	/**
	 * 
	 * @return the registered vocabularies.
	 */
	public List<Vocabulary> getVocabularies() {
		return getAll(Vocabulary.class);
	}

	/**
	 * 
	 * @return the registered file resolvers used to process icons.
	 */
	public List<FileResolver> getIconThumbnails() {
		// Icon processing uses every registered FileResolver; there is no dedicated icon type.
		return getAll(FileResolver.class);
	}

	/**
	 * Resource locator...
	 * @param path The local path from which to start looking.
	 */
	public abstract URL getResource(String path);

	/**
	 * HostUrl.resolve tries these in list order, so the first resolver returning a non-empty URL
	 * wins.
	 */
	public java.util.List<HostUrl> getHostUrlResolvers() {
		return getAll(HostUrl.class);
	}

	/**
	 * Retrieve a init.properties parameter.
	 * 
	 * @param name
	 */
	public abstract String getInitParameter(String name, String... extraKeyComponents);

	/**
	 * Retrieve a init.properties parameter as integer.
	 * 
	 * @param defaultValue
	 */
	public abstract int getInitParameter(int defaultValue, String... keyComponents);

	/**
	 * Retrieve the {@link JsonGeneratorFactory} regarding the JSON representation.
	 * @return the shared instance used by this service. May be accessed concurrently.
	 */
	public abstract JsonGeneratorFactory getJsonGeneratorFactory();

	/**
	 * Retrieve the {@link JsonParserFactory}.
	 * @return the shared instance used by this service. May be accessed concurrently.
	 */
	public abstract JsonParserFactory getJsonParserFactory();

	/**
	 * Retrieve the default executor to be used.
	 * @return the shared thread pool.
	 */
	public abstract ExecutorService getExecutor();

}

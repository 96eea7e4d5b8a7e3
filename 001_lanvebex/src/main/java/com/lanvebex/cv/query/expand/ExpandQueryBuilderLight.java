/*
 * Contract for an object that builds the search query for an expand over a set of ids and exposes
 * the settings that shape its output, such as the selection, output version, service and FCS URL
 * warnings.
 */
package com.lanvebex.cv.query.expand;

import com.lanvebex.cv.CVServletParam;
import com.lanvebex.cv.files.FileBackend;
import com.lanvebex.cv.query.expand.cv_query_builder.option.Select;
import com.lanvebex.cv.security.Security;
import com.exalead.searchapi.xmlv10.client.SearchQuery;

import java.util.Collection;

public interface ExpandQueryBuilderLight {
	public SearchQuery buildExpandQuery(CVServletParam servlet, Security security, FileBackend fileBackend,
			Collection<String> ids);

	public ExpandQueryBuilderLight removeCountQueryOption();

	public String getLabel();

	public Select getSelect();

	public int getOutputVersion();

	public String getExpandService();

	public boolean isFCSUrlsWarningsEnabled();
}

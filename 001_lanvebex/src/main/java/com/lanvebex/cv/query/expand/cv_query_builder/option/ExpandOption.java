/*
 * Turns the expand misc flags into search parameters. The constructor picks the attrgraph
 * max_output_paths entry and the hf value once, and saveQuery writes them with the expand and
 * streaming flags. removeCountQueryOption can later drop the count entry and rewrite the attrgraph
 * values.
 */
package com.lanvebex.cv.query.expand.cv_query_builder.option;

import com.lanvebex.cv.query.expand.query_param.expand.ExpandMiscParam;
import com.exalead.searchapi.xmlv10.client.SearchQuery;

import java.util.ArrayList;
import java.util.List;

public class ExpandOption {
	private final List<String> attrgraphOption = new ArrayList<>();
	/**
	 * Holds the exact string that was added, so the later remove matches it by equality; stays
	 * null when neither path mode is set.
	 */
	private String attrgraphOptionCount = null;

	public ExpandOption(ExpandMiscParam misc) {
		// Max output path wins when both flags are set, e.g. 50 gives "max_output_paths:50" and hf
		// "-1".
		if (misc.isMaxOutputPathQuery()) {
			attrgraphOption.add(attrgraphOptionCount = "max_output_paths:" + misc.getMaxOutputPath());
			hfOption = "-1";
		} else if (misc.isCountPathQuery()) {
			attrgraphOption.add(attrgraphOptionCount = "max_output_paths:0");
			hfOption = "0";
		} else
			hfOption = "-1";
	}

	private final String hfOption;

	public final void saveQuery(SearchQuery out) {
		out.setParameter("expand", "true");
		out.setParameter("streaming", "true");
		out.setParameter("hf", hfOption);
		setAttrgraphOption(out);
	}

	private void setAttrgraphOption(SearchQuery out) {
		// Clearing first lets repeated calls rewrite the list without duplicating values.
		out.removeParameter("attrgraph");
		for (int j = 0; j < attrgraphOption.size(); ++j)
			out.addParameter("attrgraph", attrgraphOption.get(j));

	}

	public void removeCountQueryOption(ExpandMiscParam misc, SearchQuery out) {
		if (misc.isCountPathQuery()) {
			misc.resetMaxCountPath();
			boolean exists = attrgraphOption.remove(attrgraphOptionCount);
			assert exists;
			assert !attrgraphOption.contains(attrgraphOptionCount);
		}
		// With a null query only the flags and the local list change.
		if (out != null)
			setAttrgraphOption(out);
	}
}

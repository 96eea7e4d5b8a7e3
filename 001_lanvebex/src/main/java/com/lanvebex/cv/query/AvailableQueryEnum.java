/*
 * Registry of the query kinds the servlet accepts. Each constant pairs a factory for its
 * ELLQLQuery with the Version it belongs to and an optional fallback constant. create() gives a
 * query object on each call, and isSupported compares the constant's version against a running
 * one. configName and toLogCase derive config and log keys from the constant name. Fallbacks form
 * chains such as zone to expand3D to expand, ending at a constant whose fallback is null.
 */
package com.lanvebex.cv.query;

import com.lanvebex.cv.query.available.AvailableQuery;
import com.lanvebex.cv.query.debug.DebugSecurity;
import com.lanvebex.cv.query.derivedobjsqueries.DerivedObjsQuery;
import com.lanvebex.cv.query.derivedobjsqueries.computeCallback.ComputeCallbackQuery;
import com.lanvebex.cv.query.expand.expand.ExpandQuery;
import com.lanvebex.cv.query.expand.expand3d.Expand3DQuery;
import com.lanvebex.cv.query.expand.filter_folder.FilterFolderContentQuery;
import com.lanvebex.cv.query.expand.multiexpand.MultiExpandQuery;
import com.lanvebex.cv.query.expand.progressive_expand.v2.ProgressiveExpandQueryV2;
import com.lanvebex.cv.query.expand.view.ViewQuery;
import com.lanvebex.cv.query.expand.wrap.WrapQuery;
import com.lanvebex.cv.query.fetch.v2.FetchQuery;
import com.lanvebex.cv.query.indexing_date.IndexingDateQuery;
import com.lanvebex.cv.query.isalive.IsAliveQuery;
import com.lanvebex.cv.query.navigate.NavigateQuery;
import com.lanvebex.cv.query.rootqueries.RootQuery;
import com.lanvebex.cv.query.search.federated.FederatedSearchQuery;
import com.lanvebex.cv.query.search.recent.RecentContentQuery;
import com.lanvebex.cv.query.search.suggest.SuggestResultQuery;
import com.lanvebex.cv.query.searchcsl.CSLQuery;

import java.util.Locale;

public enum AvailableQueryEnum {

    /**
     * Constants with a null first argument have no fallback, and fallbackConf() returns null for
     * them.
     */
    available(null, Version.V6R2015X) {
        @Override
        public AvailableQuery create() {
            return new AvailableQuery();
        }
    },

    expand(null, Version.V6R2015X) {
        @Override
        public ExpandQuery create() {
            return new ExpandQuery();
        }
    },
    /**
     * A fallback must be declared above the constant that names it, because Java rejects forward
     * references to enum constants in constructor arguments.
     */
    expand3D(expand, Version.V6R2015X) {
        @Override
        public Expand3DQuery create() {
            return new Expand3DQuery();
        }
    },
    /**
     * Shares the Expand3DQuery return type but builds the CAA subtype, so code typed on
     * Expand3DQuery accepts it unchanged.
     */
    zone(expand3D, Version.V6R2024X) {
        @Override
        public Expand3DQuery create() {
            return new Expand3DQuery.CAA();
        }
    },
    wrap(expand3D, Version.V6R2015X) {
        @Override
        public WrapQuery create() {
            return new WrapQuery();
        }
    },
    view(expand3D, Version.V6R2017X) {
        @Override
        public ViewQuery create() {
            return new ViewQuery();
        }
    },
    multiexpand(expand, Version.V6R2015X) {
        @Override
        public MultiExpandQuery create() {
            return new MultiExpandQuery();
        }
    },
    filterfolder(null, Version.V6R2018X) {
        @Override
        public FilterFolderContentQuery create() {
            return new FilterFolderContentQuery();
        }
    },
    progressiveexpand_v2(null, Version.V6R2018X) {
        @Override
        public ProgressiveExpandQueryV2 create() {
            return new ProgressiveExpandQueryV2();
        }
    },

    federatedsearch(null, Version.V6R2015X) {
        @Override
        public FederatedSearchQuery create() {
            return new FederatedSearchQuery();
        }
    },
    /**
     * The only constant built with the three-argument constructor, and so the only one whose
     * isSearchInContext is true. It creates the same FederatedSearchQuery as federatedsearch.
     */
    federatedsearchinctx(federatedsearch, Version.V6R2015X, true) {
        @Override
        public FederatedSearchQuery create() {
            return new FederatedSearchQuery();
        }
    },
    /**
     * configName removes the _v2 suffix, so this entry's config name is "fetch";
     * progressiveexpand_v2 likewise gives "progressiveexpand".
     */
    fetch_v2(federatedsearch, Version.V6R2016X) {
        @Override
        public FetchQuery create() {
            return new FetchQuery();
        }
    },
    federatedsuggestresult(federatedsearch, Version.V6R2016X) {
        @Override
        public SuggestResultQuery create() {
            return new SuggestResultQuery();
        }
    },
    recentcontent(null, Version.V6R2015X) {
        @Override
        public RecentContentQuery create() {
            return new RecentContentQuery();
        }
    },
    searchSpaceCSL(federatedsearch, Version.V6R2016X) {
        @Override
        public CSLQuery create() {
            return new CSLQuery();
        }
    },
    navigate(federatedsearch, Version.V6R2016X) {
        @Override
        public NavigateQuery create() {
            return new NavigateQuery();
        }
    },
    isAlive(null, Version.V6R2017X) {
        @Override
        public IsAliveQuery create() {
            return new IsAliveQuery();
        }
    },
    rootQueries(expand, Version.V6R2017X) {
        @Override
        public RootQuery create() {
            return new RootQuery();
        }
    },
    derivedObjs(null, Version.V6R2018X) {
        @Override
        public DerivedObjsQuery create() {
            return new DerivedObjsQuery();
        }
    },
    computeCallback(null, Version.V6R2020X) {
        @Override
        public ComputeCallbackQuery create() {
            return new ComputeCallbackQuery();
        }
    },
    indexingDate(null, Version.V6R2016X) {
        @Override
        public IndexingDateQuery create() {
            return new IndexingDateQuery();
        }
    },
    /**
     * login, logout, manager and fileResolution return null from create, while every other
     * constant returns a new query instance.
     */
    login(null, Version.V6R2016X) {
        @Override
        public ELLQLQuery<?> create() {
            return null;
        }
    },
    logout(null, Version.V6R2016X) {
        @Override
        public ELLQLQuery<?> create() {
            return null;
        }
    },
    manager(null, Version.V6R2016X) {
        @Override
        public ELLQLQuery<?> create() {
            return null;
        }
    },
    debug(null, Version.V6R2016X) {
        @Override
        public ELLQLQuery<?> create() {
            return new DebugSecurity();
        }
    },
    fileResolution(null, Version.V6R2021X) {
        @Override
        public ELLQLQuery<?> create() {
            return null;
        }
    },
    ;

    /**
     * Constant returned by fallbackConf(), or null when the entry has none.
     */
    private final AvailableQueryEnum fallbackConf;
    private final Version version;
    /**
     * Public and final, read directly rather than through a getter. It is false unless set by the
     * three-argument constructor.
     */
    public final boolean isSearchInContext;

    /**
     * Two-argument form used by every constant except federatedsearchinctx; it fixes
     * isSearchInContext to false.
     */
    private AvailableQueryEnum(AvailableQueryEnum fallbackConf, Version v) {
        this.version = v;
        this.fallbackConf = fallbackConf;
        isSearchInContext = false;
    }

    private AvailableQueryEnum(AvailableQueryEnum fallbackConf, Version v, boolean isSearchInContext) {
        this.version = v;
        this.fallbackConf = fallbackConf;
        this.isSearchInContext = isSearchInContext;
    }

    /**
     * The decision rests entirely on Version.isSupported for this entry's own version; the
     * fallback is not consulted here.
     */
    public boolean isSupported(Version current) {
        return this.version.isSupported(current);
    }

    public Version getVersion() {
        return version;
    }

    /**
     * Each constant overrides this with a covariant return type, so code holding a specific
     * constant gets the concrete query class.
     */
    public abstract ELLQLQuery<?> create();

    /**
     * Builds a log tag from the upper-cased name; for example, expand3D with "QUERY_INPUT" gives
     * "EXPAND3D_QUERY_INPUT".
     */
    public String toLogCase(String other) {
        return name().toUpperCase() + "_" + other;
    }

    public AvailableQueryEnum fallbackConf() {
        return fallbackConf;
    }

    /**
     * Strips a trailing _v plus digits and lower-cases with Locale.ROOT. For example,
     * progressiveexpand_v2 gives "progressiveexpand" and searchSpaceCSL gives "searchspacecsl";
     * names without the suffix are only lower-cased.
     */
    public String configName() {
        return name().replaceAll("_v[0-9]+$", "").toLowerCase(Locale.ROOT);
    }
}

/*
 * Abstract base for one navigation step built from a parsed query. fromParsed picks the concrete
 * subclass from the parsed type, and the constructor keeps the parsed form and wraps its filter.
 * Subclasses supply the query text, the metadata lists and how an accepted hit is passed to a
 * YesHitProcessor. Shared helpers give the step's name, its return-link flag and an input query
 * that quotes each value and joins them with BOR or OR.
 */
package com.lanvebex.cv.query.navigate;

import com.lanvebex.federated_search.navigate_utils.ParsedNavigateFromSR;
import com.lanvebex.federated_search.navigate_utils.ParsedNavigatePrimitive;
import com.lanvebex.federated_search.navigate_utils.ParsedNavigateRelationship;
import com.lanvebex.federated_search.navigate_utils.ParsedNavigateToSR;
import com.exalead.searchapi.xmlv10.client.Hit;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public abstract class NavigatePrimitive {
    public final ParsedNavigatePrimitive pnp;
    public final NavigateFilter filter;

    // NavHit: bo, or link+bo
    public static interface YesHitProcessor
    {
        /**
         * Receives each accepted id with its hit; addYesHit returns the same processor type it is
         * given, so callers keep their concrete type.
         */
        public void processYesHit(String id, NavHit hit);
    }

    public abstract String buildQuery(Collection<String> validValues);  // Can contain filters
    public abstract String buildPostFilterQuery(List<ExtendedHit> toFilter);

    public abstract <COL extends Collection<String>> COL getMetaList(COL cclist);
    public abstract <COL extends Collection<String>> COL getPostFilterMetaList(COL cclist);


    /**
     * Returns false unless a subclass overrides it.
     */
    public boolean mustPostFilter()
    {
        return false;
    }

    public abstract <Processor extends YesHitProcessor> Processor addYesHit(Hit h, Processor it);


    public final String getName()
    {
        return pnp.name;
    }

    /**
     * Dispatch uses the runtime class of the parsed primitive. Any other subtype, and also null,
     * ends in the RuntimeException.
     */
    public static NavigatePrimitive fromParsed(ParsedNavigatePrimitive pnp)
    {
        if ( pnp instanceof ParsedNavigateRelationship )
            return new NavigateRelationship((ParsedNavigateRelationship) pnp);
        else if ( pnp instanceof ParsedNavigateFromSR )
            return new NavigateFromSR((ParsedNavigateFromSR) pnp);
        else if ( pnp instanceof ParsedNavigateToSR )
            return new NavigateToSR((ParsedNavigateToSR) pnp);
        else
            throw new RuntimeException("Unexpected primitive type !");
    }

    protected NavigatePrimitive(ParsedNavigatePrimitive pnp)
    {
        this.pnp = pnp;
        this.filter = new NavigateFilter(pnp.filter);
    }

    public boolean isReturnLink()
    {
        return pnp.isReturnLink();
    }

    /**
     * Example: values a and b with useBor true give ("a" BOR "b"), and with useBor false give ("a"
     * OR "b"). An empty collection gives ().
     */
    protected String buildInputQuery(Collection<String> values,boolean useBor)
    {
        StringBuilder sb = new StringBuilder();
        sb.append("(");
        Iterator<String> it = values.iterator();
        while (it.hasNext())
        {
            sb.append("\"");
            sb.append(it.next());
            sb.append("\"");
            if (it.hasNext())
            {
                if (useBor)
                    sb.append(" BOR ");
                else
                    sb.append(" OR ");
            }
        }
        sb.append(")");

        return sb.toString();
    }


    /**
     * Returns null here, so callers must handle a missing direction unless a subclass overrides
     * this method.
     */
    public String getDirection()
    {
        return null;
    }

}

/*
 * Checks that the access lists (ACLs) held by the kernel match those indexed in a Cloudview search
 * index for one tenant, and that the ACL OVs referenced by indexed objects exist on both sides.
 * Both sides are loaded into maps from OID to AccessList: getKernelACL parses an MQL dump line by
 * line with parseOV, and getCloudviewACL pages through ACL hits by mxov range with parseCVACL.
 * Kernel entries are rewritten by transformKernelEntry into the same lowercase pipe-separated form
 * as index entries, so each pass can be compared as a sorted list of strings. run compares the two
 * maps with checkACL, while runCheckOV passes them to checkOV, which classifies every object OV by
 * which side holds its ACL. The recent-modification cutoff is fixed once per instance, ten minutes
 * before construction, and spares kernel ACLs modified after it from being reported as missing.
 */
package com.lanvebex.cv.query.debug;

import com.lanvebex.cv.CVServletParam;
import com.lanvebex.cv.Log;
import com.lanvebex.cv.MatrixServices;
import com.lanvebex.federated_search.utils.CloudviewUtils;
import com.lanvebex.federated_search.utils.StringUtils;
import com.lanvebex.misc.CloudViewUtils;
import com.exalead.searchapi.xmlv10.client.Category;
import com.exalead.searchapi.xmlv10.client.CategoryGroup;
import com.exalead.searchapi.xmlv10.client.Hit;
import com.exalead.searchapi.xmlv10.client.MetaValue;
import com.exalead.searchapi.xmlv10.client.SearchClient;
import com.exalead.searchapi.xmlv10.client.SearchClientException;
import com.exalead.searchapi.xmlv10.client.SearchQuery;

import java.io.BufferedReader;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.util.MatrixException;

import org.slf4j.Logger;

public final class CheckAccessList
{
    private static final Logger logger = Log.logger(CheckAccessList.class);

    /** Field delimiter of the MQL dump */
    private static final String dumpDelimiter   = "\u00c9\u00b7";
    /** To build a string */
    private static final String INDEX_SECURITY_SEP   = "|";
    /** To build a string */
    private static final String INDEX_SECURITY_ANY   = "any";
    /** Availability value of a Cloudview ACL */
    private static final String ALLACL      = "allacl";
    /** Availability value of a locally filtered Cloudview ACL */
    private static final String ACLFTS      = "aclfts";
    /** Delay in minutes under which an ACL counts as recently modified */
    private static final int recentlyModifedNbMinutes = 10;
    /**
     * Cutoff compared against each kernel ACL's modified date; computed once in the constructor,
     * so a long-lived instance keeps its original cutoff.
     */
    private final Date modifiedRecenltyDate;

    private final CVServletParam cvServletParam;
    private final SearchClient sc;

    /**
     * Pattern for the dumped modified.generic field; it is parsed with the US locale and the GMT
     * time zone.
     */
    private static final String strGenericDateFormat   = "yyyy/MM/dd'@'HH:mm:ss:z";
    /** name, oid, obsolete, modified */
    private static final int nbMinAttr = 4;

    public CheckAccessList(final CVServletParam cvServletParam, final SearchClient sc)
    {
        this.cvServletParam = cvServletParam;
        this.sc = sc;

        // The cutoff is the current time minus recentlyModifedNbMinutes, so an ACL modified during
        // the last ten minutes counts as recent.
        final Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MINUTE, -recentlyModifedNbMinutes);
        this.modifiedRecenltyDate = cal.getTime();
    }

    /**
     * Returns true only when every ACL matches on both sides, apart from the exemptions that the
     * map form of checkACL applies.
     */
    public boolean run() throws SearchClientException, IOException, MatrixException
    {
        final MatrixServices services = (MatrixServices)this.cvServletParam.services();

        final Map<Integer, AccessList> cvaccessList = getCloudviewACL(this.sc, this.cvServletParam.getTenant());

        final Map<Integer, AccessList> kernelaccessList = getKernelACL(services.getM1Context(), this.modifiedRecenltyDate);

        // Kernel is the left side, and only the left side gets the isEmpty exemption, so an empty
        // kernel ACL absent from Cloudview is not an error.
        return checkACL("Kernel", kernelaccessList, "Cloudview", cvaccessList);
    }

    /**
     * Check the ACLs referenced by the Cloudview objects against the kernel and Cloudview ACLs.
     *
     * @return OVs of the objects pointing to a missing or invalid ACL
     */
    public Set<Integer> runCheckOV() throws Exception
    {
        final MatrixServices services = (MatrixServices)this.cvServletParam.services();

        final Map<Integer, AccessList> cvaccessList = getCloudviewACL(this.sc, this.cvServletParam.getTenant());

        // Both maps are used only for per-OV lookups here; they are not compared with each other.
        Map<Integer, AccessList> kernelaccessList = getKernelACL(services.getM1Context(), this.modifiedRecenltyDate);

        return checkOV(kernelaccessList, cvaccessList, this.sc, this.cvServletParam.getTenant());
    }

    /**
     * Mutable holder shared by both sides; mPassEntry maps a lowercase pass name to its normalized
     * entries, taken from access.pass/access in the kernel and from mxpass/mxentry in Cloudview.
     */
    static final class AccessList
    {
        String name = "";
        int oid;
        boolean isObsolete = false;
        boolean isEmpty = false;
        boolean modifiedRecently = false;
        Map<String, List<String>> mPassEntry = new HashMap<>();
    }

    /**
     *
     * @param entry access right string
     * @return index string
     */
    static String transformKernelEntry(final String entry)
    {
        // An empty input yields an empty string, which callers still add to the pass list.
        if (StringUtils.isNullOrEmpty(entry))
            return "";

        final StringBuilder sb = new StringBuilder(32);
        // The -1 limit keeps trailing empty fields, so the field count is always the number of
        // separators plus one; exactly five fields are required, and the fourth must be three
        // characters long.
        final String []elt = entry.split("\\" + INDEX_SECURITY_SEP, -1);
        if (elt.length != 5 || elt[3].length() != 3)
        {
            logger.info("Invalid Kernel entry: " + entry);
            return "";
        }

        // Example: "X|*|Y|r?w|Z" becomes "X|*|Y|r|?|w|Z|", the trailing separator is dropped, the
        // text is lowercased and each * or ? becomes "any", giving "x|any|y|r|any|w|z".
        for (int i=0; i<3; ++i)
            sb.append(elt[i]).append(INDEX_SECURITY_SEP);

        for (int i=0; i<elt[3].length(); ++i)
            sb.append(elt[3].charAt(i)).append(INDEX_SECURITY_SEP);

        for (int i=4; i <elt.length; ++i)
            sb.append(elt[i]).append(INDEX_SECURITY_SEP);
        sb.setLength(sb.length() - 1);

        return sb.toString()
                .toLowerCase(Locale.ROOT)
                .replaceAll("(\\*|\\?)",  "any");
    }

    /**
     *
     * @param entry dumped kernel access list line
     * @return parsed ACL, or null if the line is invalid
     */
    static AccessList parseOV(final String entry, Date modifiedRecenltyDate)
    {
        // Dump fields are name, oid, obsolete and modified, followed by N pass names and then N
        // access strings, so pass i pairs with field 4+i+N; with 8 fields, N is 2 and passes at 4
        // and 5 pair with accesses at 6 and 7.
        if (StringUtils.isNullOrEmpty(entry))
        {
            logger.info("Empty ACL: " + entry);
            return null;
        }

        // The -1 limit keeps trailing empty fields so that the pass and access counts stay
        // aligned.
        final String []elt = entry.split(dumpDelimiter, -1);
        if (elt.length < nbMinAttr)
        {
            logger.info("Invalid ACL: " + entry);
            return null;
        }

        final AccessList acl = new AccessList();
        acl.name = elt[0];
        // A non-numeric oid field throws NumberFormatException, which is not caught here and ends
        // the whole kernel read.
        acl.oid = Integer.parseInt(elt[1]);
        // The name must carry the oid in hex between a three-character prefix and one trailing
        // character; for example, a middle part "2A" gives 42. A mismatch is only logged, and the
        // oid field stays the map key.
        final int oid = Integer.parseUnsignedInt(acl.name.substring(3, acl.name.length()-1), 16);
        if (oid != acl.oid)
            logger.info("Invalid ACL OID expected: " + oid + " Got: " + entry);
        // Any value other than FALSE (in any case), including an empty one, marks the ACL
        // obsolete.
        acl.isObsolete = !"FALSE".equalsIgnoreCase(elt[2]);
        final String modified = elt[3];
        if (StringUtils.isNullOrEmpty(modified))
            logger.info("Invalid ACL empty modified");
        else if (modifiedRecenltyDate != null)
        {
            // A new formatter is built per call because SimpleDateFormat is not thread-safe.
            SimpleDateFormat dateFormat = new SimpleDateFormat(strGenericDateFormat, Locale.US);
            dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
            try
            {
                // A date that fails to parse is only logged and leaves modifiedRecently false; a
                // null cutoff skips the check entirely.
                if (dateFormat.parse(modified).after(modifiedRecenltyDate))
                    acl.modifiedRecently = true;
            }
            catch (final ParseException e)
            {
                logger.info("Invalid ACL modified: " + modified, e);
            }
        }

        // Exactly four fields means the ACL has no passes; such ACLs are exempt from missing-ACL
        // errors when on the left side of a comparison.
        if (elt.length == 4)
        {
            logger.info("Empty ACL " + entry);
            acl.isEmpty = true;
        }
        // Check that there are as many access as access.pass fields.
        else if ((elt.length - 4) % 2 != 0)
        {
            logger.info("Invalid ACL, nb access != nb access.pass: " + entry);
            // A null result makes getKernelACL skip the line without counting it as an ACL.
            return null;
        }
        // Parse pass and associated access.
        else
        {
            final int nb = (elt.length - 4) / 2;
            for (int i=0; i<(elt.length - 4)/2; ++i)
            {
                final String passName = elt[4 + i].toLowerCase(Locale.ROOT);
                final String passAccesStr = elt[4 + i + nb];
                // Repeated pass names merge into one list, so a pass that appears twice holds both
                // entries.
                List<String> passAccess = acl.mPassEntry.get(passName);
                if (passAccess == null)
                {
                    passAccess = new ArrayList<>();
                    acl.mPassEntry.put(passName, passAccess);
                }
                passAccess.add(transformKernelEntry(passAccesStr));
            }
        }

        return acl;
    }

    /**
     * The select list names, in order, oid, obsolete, modified.generic, access.pass and access
     * after the name, giving the field order that parseOV expects, and the delimiter is passed as
     * the dump separator.
     */
    private static Map<Integer, AccessList> getKernelACL(Context ctx, Date modifiedRecenltyDate)
            throws IOException, MatrixException
    {
        Map<Integer, AccessList> mAccessList = new HashMap<>();

        StringBuilder sbListCommand = new StringBuilder();
        sbListCommand.append("list accesslist").append(" select $1 $2 $3 $4 $5 $6");
        sbListCommand.append(" dump $7").append(';');

        final long startTime = System.currentTimeMillis();
        int nbAcl = 0;
        try
        (
            final BufferedReader reader = new BufferedReader(MQLCommand.runCommandStream(ctx, sbListCommand.toString(),
                    "name", new String[] {"oid", "obsolete", "modified.generic", "access.pass", "access", dumpDelimiter}));
        )
        {
            String line;
            while ( (line = reader.readLine()) != null )
            {
                // Counts every dumped line, including lines parseOV rejects; the count and the
                // elapsed time are logged in the finally block, even when the read fails.
                ++nbAcl;
                final AccessList acl = parseOV(line, modifiedRecenltyDate);
                if (acl != null)
                    mAccessList.put(acl.oid, acl);
            }
        }
        finally
        {
            final long endTime = System.currentTimeMillis();
            logger.info("Kernel ACL " + (endTime - startTime) + " ms " + nbAcl);
        }

        return mAccessList;
    }

    /**
     * Adds one Cloudview ACL hit to the map; several hits for the same OID, one per pass,
     * accumulate in one AccessList.
     */
    static void parseCVACL(final Hit hit, final Map<Integer, AccessList> mAccessList)
    {
        final String url = hit.getUrl();
        final int idx = url.indexOf('>');
        if (idx == -1)
        {
            logger.info("Invalid CV acl url: " + url);
            return;
        }
        // The oid is the hex text between index 3 and the first '>'; for example, a URL
        // "xyz1A>..." gives oid 26 and the name "xyz1A>".
        final int oid = Integer.parseUnsignedInt(url.substring(3, idx), 16);
        AccessList acl = mAccessList.get(oid);
        if (acl == null)
        {
            acl = new AccessList();
            acl.name = url.substring(0, idx + 1);
            acl.oid = oid;
            // The ACL is registered before the metas are validated, so an invalid hit still leaves
            // an entry in the map, possibly with no passes.
            mAccessList.put(oid, acl);
        }

        final List<MetaValue> lAvailability = CloudViewUtils.getMultivalueMeta(hit, "availability");
        if (lAvailability == null || lAvailability.isEmpty())
        {
            logger.info("Invalid CV acl, no availability " + url);
            return;
        }
        // Availability stays global unless an aclfts value appears; allacl is accepted silently,
        // and any other value is only logged.
        boolean globalPass = true;

        for (final MetaValue val : lAvailability)
        {
            final String right = val.getStringValue();
            if (ACLFTS.equalsIgnoreCase(right))
                globalPass = false;
            else if (!ALLACL.equalsIgnoreCase(right))
                logger.info("Invalid CV acl, unknown availability " + right);
        }
        // A locally filtered ACL is expected to list exactly two availability values; any other
        // count is only logged.
        if (!globalPass && lAvailability.size() != 2)
            logger.info("Invalid CV acl, local filter & availability size =  " + lAvailability.size());

        String pass = CloudviewUtils.getMeta(hit, "mxpass");
        if (StringUtils.isNullOrEmpty(pass))
        {
            logger.info("Invalid CV acl, no pass");
            return;
        }
        // Global passes get "local" appended, so the same mxpass value gives different keys for
        // global and locally filtered hits; for example, "Read" becomes "readlocal" when global
        // and "read" when local.
        if (globalPass)
            pass += "local";
        pass = pass.toLowerCase(Locale.ROOT);

        // The pass list is created before mxentry is checked, so a hit without mxentry still adds
        // a pass with no entries, which affects the pass counts that checkACL compares.
        List<String> lMXEntry = acl.mPassEntry.get(pass);
        if (lMXEntry == null)
        {
            lMXEntry = new ArrayList<>();
            acl.mPassEntry.put(pass, lMXEntry);
        }

        final List<MetaValue> lEntry = CloudViewUtils.getMultivalueMeta(hit, "mxentry");
        if (lEntry == null || lEntry.isEmpty())
        {
            logger.info("Invalid CV acl, no mxentry " + url);
            return;
        }
        for (final MetaValue entry : lEntry)
            lMXEntry.add(entry.getStringValue());
    }

    /**
     * @return <OID, ACL>
     */
    private static Map<Integer, AccessList> getCloudviewACL(final SearchClient sc, final String tenant)
            throws SearchClientException
    {
        // Runs three kinds of query: a count, a range facet on mxov, and one hit query per range.
        final Map<Integer, AccessList> mRet = new HashMap<>();
        final long startTime = System.currentTimeMillis();

        try
        {
            SearchQuery query = new SearchQuery();
            query.setParameter("label", "CVServlet_CheckAccessList");
            // hf 0 asks for no hits; only the number of matches is read.
            query.setParameter("hf", "0");
            query.setParameter("of", "flea");
            query.setParameter("s", "__none__");
            query.setParameter("q", "acl:true AND tenant:" + tenant);
            logger.info("run " + query.buildRequest());

            long nbAcl = sc.getResults(query).getNumberOfMatches();

            final List<String> lRange = new ArrayList<>();
            query = new SearchQuery();
            query.setParameter("label", "CVServlet_CheckAccessList");
            query.setParameter("hf", "0");
            query.setParameter("s", "__none__");
            query.setParameter("of", "flea");
            query.setParameter("q", "acl:true AND tenant:" + tenant);
            query.setParameter("f.ov.expr", "mxov");
            query.setParameter("f.ov.type", "num_dynamic");
            query.setParameter("f.ov.vroot", "Top");
            // Requests one range per 10000 ACLs; for example, 25000 ACLs give 25000/10000+1 = 3
            // ranges.
            query.setParameter("f.ov.nb_ranges", "" + (nbAcl/0x2710 + 1));
            query.setParameter("f.ov.max_per_level", "0");
            query.setParameter("use_logic_facets", "no");
            logger.info("run " + query.buildRequest());

            CategoryGroup catGroupOV = sc.getResults(query).getCategoryGroup("ov");

            List<Category> lCategoryRange = catGroupOV == null ? Collections.emptyList() : catGroupOV.getCategories();
            logger.info("Nb range: " + lCategoryRange.size());
            for (final Category cat : lCategoryRange)
            {
                // Each range title is expected to have one enclosing character at each end and ';'
                // between the bounds; for example, "[5;900]" yields the bounds "5" and "900".
                final String ov = cat.getTitle();
                final int idx = ov.indexOf(';');
                if (idx == -1)
                    logger.info("Invalid range: " + ov);
                lRange.add(ov.substring(1, idx));
                lRange.add(ov.substring(idx+1, ov.length()-1));
            }
            if (lRange.size() % 2 != 0)
            {
                logger.info("Invalid range: size = " + lRange.size());
                return Collections.emptyMap();
            }

            query = new SearchQuery();
            query.setParameter("label", "CVServlet_CheckAccessList");
            // Unlike the counting queries, hf is not 0, so this query returns hits together with
            // the three metas that parseCVACL reads.
            query.setParameter("hf", "-1");
            query.setParameter("s", "__none__");
            query.setParameter("of", "flea");
            query.setParameter("use_logic_facets", "no");
            query.setParameter("use_logic_metas", "mxpass,mxentry,availability");

            for (int i=0; i<lRange.size(); i+=2)
            {
                logger.info("mxov=>" + lRange.get(i) + " AND mxov<=" + lRange.get(i+1));

                // The same query object is reused, and only q changes per range; both bounds are
                // inclusive.
                query.setParameter("q", "acl:true AND mxov>=" + lRange.get(i) + " AND mxov<=" + lRange.get(i+1) + " tenant:" + tenant);
                logger.info("run " + query.toString());

                final List<Hit> hits = sc.getResults(query).getHits();
                // List of <oid, ACL> (per slice)
                final List<Map<Integer, AccessList>> lSliceACL = new ArrayList<>();
                for (Hit hit : hits)
                {
                    // Slices must lie between 0 and 255, and the list is grown so that index slice
                    // exists; a first hit from slice 2 creates three maps.
                    final int slice = hit.getSlice();

                    if (slice < 0 || slice > 0xFF)
                        throw new IllegalStateException("Invalid slice: " + slice);
                    while (lSliceACL.size() < slice + 1)
                        lSliceACL.add(new HashMap<>());

                    // Each hit goes into its slice's map for cross-checking and also into the
                    // merged result, which accumulates hits from all slices.
                    parseCVACL(hit, lSliceACL.get(slice));
                    parseCVACL(hit, mRet);
                }

                // The per-slice maps are local to one range, so every slice is compared with slice
                // 0 range by range, and any difference aborts with an exception.
                if (lSliceACL.size() != 1)
                    for (int idx = 1; idx<lSliceACL.size(); ++idx)
                        if (!checkACL("slice0", lSliceACL.get(0), "slice" + idx, lSliceACL.get(idx)))
                            throw new IllegalStateException("Invalid acl slice 0 and slice " + idx);
            }
        }
        finally
        {
            // Elapsed time is logged even when a query or a slice check throws.
            final long endTime = System.currentTimeMillis();
            logger.info("Cloudview ACL: " + (endTime - startTime) + " ms");
        }

        return mRet;
    }

    /**
     * @return mxov values of the tenant's objects that are not ACLs
     */
    private static List<Integer> getCloudviewOV(final SearchClient sc, final String tenant)
            throws Exception
    {
        // Collects the distinct mxov facet values of non-ACL objects; titles that are not integers
        // are logged and skipped.
        final List<Integer> lMatrixOV = new ArrayList<>();
        final long startTime = System.currentTimeMillis();

        try
        {
            SearchQuery query = new SearchQuery();
            query.setParameter("label", "CVServlet_CheckAccessList");
            query.setParameter("hf", "0");
            query.setParameter("of", "flea");
            query.setParameter("s", "__none__");
            query.setParameter("q", "NOT acl:true AND tenant:" + tenant);
            query.setParameter("s", "__none__");

            query.setParameter("f.ov.expr", "mxov");
            query.setParameter("f.ov.type", "num_fixed");
            query.setParameter("f.ov.vroot", "Top");
            query.setParameter("f.ov.rsize", "0");
            query.setParameter("f.ov.max_per_level", "0");

            query.setParameter("use_logic_facets", "no");
            query.setParameter("timeout", "600000");
            logger.info("run " + query.buildRequest());

            CategoryGroup catGroupOV = sc.getResults(query).getCategoryGroup("ov");

            List<Category> lCategoryOV = catGroupOV == null ? Collections.emptyList() : catGroupOV.getCategories();
            logger.info("Nb OV: " + lCategoryOV.size());
            for (final Category cat : lCategoryOV)
            {
                final String title = cat.getTitle();
                try
                {
                    final int ov = Integer.parseInt(title);
                    lMatrixOV.add(ov);
                }
                catch (final NumberFormatException e)
                {
                    logger.info("Invalid OV: " + title + ", " + e.getMessage());
                }
            }
        }
        finally
        {
            final long endTime = System.currentTimeMillis();
            logger.info("Cloudview mxov: " + (endTime - startTime) + " ms");
        }

        return lMatrixOV;
    }

    // <pass, entries>
    static boolean checkACL(final String leftName, final AccessList leftACL, final String rightName, final AccessList rightACL)
    {
        boolean ret = true;

        if (!leftACL.name.equals(rightACL.name) || leftACL.oid != rightACL.oid)
        {
            logger.info("ACL name/oid mismatch: " + leftACL.name + " " + leftACL.oid + " " + rightACL.name + " " + rightACL.oid);
            return false;
        }

        if (leftACL.mPassEntry.size() != rightACL.mPassEntry.size())
        {
            logger.info("Nb Entry " + rightName + " ACL (" + rightACL.mPassEntry.size() + ") != Nb Entry " + leftName + " ACL (" + leftACL.mPassEntry.size() + ") -> name: " + leftACL.name);
            return false;
        }

        // Loop on each pass
        for (final Map.Entry<String, List<String>> leftEntry : leftACL.mPassEntry.entrySet())
        {
            final String pass = leftEntry.getKey();
            final List<String> leftEntryValues = leftEntry.getValue();
            final List<String> rightEntryValues = rightACL.mPassEntry.get(pass);
            // True when exactly one side has the pass.
            if (leftEntryValues == null ^ rightEntryValues == null)
            {
                logger.info("Entry " + rightName + " Cloudview ACL ^ Entry " + leftName + " ACL -> name: " + leftACL.name + " pass: " + pass);
                return false;
            }
            if (leftEntryValues == null && rightEntryValues == null)
                return ret;

            if (leftEntryValues.size() != rightEntryValues.size())
            {
                logger.info("Nb Entry " + rightName + " ACL != Nb Entry " + leftName + " ACL -> name: " + leftACL.name + " pass: " + pass);
                return false;
            }

            // Sorting makes entry order irrelevant, so [b, a] matches [a, b]; the sort is done in
            // place on the lists held by the maps.
            Collections.sort(leftEntryValues);
            Collections.sort(rightEntryValues);
            // At the first differing entry, the pass is marked failed and the loop moves on to the
            // next pass, so every failing pass is logged.
            for (int i=0; i<leftEntryValues.size(); ++i)
            {
                if (!leftEntryValues.get(i).equals(rightEntryValues.get(i)))
                {
                    logger.info("Entry " + rightName + " ACL (" + rightEntryValues.get(i) + ") != Entry " + leftName + " ACL (" + leftEntryValues.get(i) + ") -> name: " + leftACL.name + " pass: " + pass);
                    ret = false;
                    break;
                }
            }
        }

        return ret;
    }

    /**
     * Compare two <OID, ACL> maps; ACLs modified recently are not reported as errors when missing.
     */
    static boolean checkACL(final String leftName, final Map<Integer, AccessList> leftACL, final String rightName, final Map<Integer, AccessList> rightACL)
    {
        boolean ret = true;
        if (leftACL.size() != rightACL.size())
        {
            logger.info("Nb " + leftName + " ACL (" + leftACL.size() + ") != Nb " + rightName + " ACL (" + rightACL.size() + ")");
            // Keeps going after a size mismatch so every difference is logged. The loops below
            // decide the result and apply the exemptions for empty and recently modified ACLs.
        }

        // A left ACL missing on the right is an error unless it is empty or modified recently; for
        // example, an empty left ACL with oid 7 that is absent on the right leaves the result
        // true.
        for (final Map.Entry<Integer, AccessList> entry : leftACL.entrySet())
        {
            final Integer oid = entry.getKey();
            final AccessList acl = entry.getValue();
            final AccessList acl2 = rightACL.get(oid);

            if (acl2 == null)
            {
                if (!acl.isEmpty)
                {
                    logger.info("Missing acl in " + rightName + ", " + leftName + " acl is " + acl.name + " " + acl.oid + " " + acl.modifiedRecently);
                    if (!acl.modifiedRecently)
                        ret = false;
                }
            }
            else
                ret &= checkACL(leftName, acl, rightName, acl2);
        }

        // A right ACL missing on the left is an error unless modified recently; the isEmpty
        // exemption does not apply in this direction.
        for (final Map.Entry<Integer, AccessList> entry : rightACL.entrySet())
        {
            final Integer oid = entry.getKey();
            final AccessList acl2 = entry.getValue();
            if (!leftACL.containsKey(oid))
            {
                logger.info("Missing acl in " + leftName + ", " + rightName + " acl is " + acl2.name + " " + acl2.oid + " " + acl2.modifiedRecently);
                if (!acl2.modifiedRecently)
                    ret = false;
            }
        }

        return ret;
    }

    /**
     * Logs the OVs joined with " OR "; for example, [3, 5] gives "3 OR 5", and an empty list logs
     * nothing after the arrow.
     */
    static void printOV(final String message, final List<Integer> lOV)
    {
        final StringBuilder sb = new StringBuilder();
        for (final Integer ov : lOV)
            sb.append(ov).append(" OR ");
        // Drops the trailing " OR ", whose length is 4.
        if (sb.length() > 4)
            sb.setLength(sb.length() - 4);
        logger.info(message + " -> " + sb.toString());
    }

    /**
     * Check the ACLs referenced by the Cloudview objects against the kernel and Cloudview ACLs.
     *
     * @param mKernelACL kernel ACLs by oid
     * @param mCloudviewACL Cloudview ACLs by oid
     * @return OVs of the objects pointing to a missing or invalid ACL
     */
    static Set<Integer> checkOV(Map<Integer, AccessList> mKernelACL, Map<Integer, AccessList> mCloudviewACL, SearchClient sc, String tenant)
            throws Exception
    {
        logger.info("Check Cloudview OV");

        final List<Integer> lAllOV = getCloudviewOV(sc, tenant);

        final List<Integer> validOVOFCV = new ArrayList<>();
        final List<Integer> emptyAcl = new ArrayList<>();
        final List<Integer> validOV = new ArrayList<>();
        final List<Integer> isObsolete = new ArrayList<>();

        final List<Integer> unreadableOVUnlessItWasModifiedRecently = new ArrayList<>();

        // Always ACL with oid == 1
        validOVOFCV.add(1);

        for (final Integer ObjectOV : lAllOV)
        {
            // OV 1 is skipped, so it never lands in any reported list.
            if (ObjectOV == 1)
                continue;

            final AccessList kACL = mKernelACL.get(ObjectOV);
            final AccessList cvACL = mCloudviewACL.get(ObjectOV);

            // For example, OV 42 with a valid non-empty kernel ACL and no Cloudview ACL is added
            // to emptyAcl, whereas an empty kernel ACL there is not reported.
            if (cvACL == null)
            {
                validOV.add(ObjectOV);

                if (kACL != null && !kACL.isEmpty && !kACL.isObsolete)
                    emptyAcl.add(ObjectOV);
            }
            else
                validOVOFCV.add(ObjectOV);

            // ACL missing or obsolete in the kernel
            if (kACL == null || kACL.isObsolete)
            {
                // For example, OV 43 that is present in Cloudview but missing from the kernel is
                // added to the Cloudview-only list.
                if (cvACL == null)
                    isObsolete.add(ObjectOV);
                else
                    unreadableOVUnlessItWasModifiedRecently.add(ObjectOV);
            }
        }

        printOV("At least one object in CV points to those ACLs that do not exist in the kernel or in CV", isObsolete);
        printOV("At least one object in CV points to those ACLs that exist in CV but not in the kernel", unreadableOVUnlessItWasModifiedRecently);
        printOV("At least one object in CV points to these valid ACLs in the kernel but nonexistent in CV", emptyAcl);

        // A set is used because an OV can appear in more than one list, and it is returned only
        // once.
        final Set<Integer> lDiffOV = new HashSet<>();
        lDiffOV.addAll(isObsolete);
        lDiffOV.addAll(unreadableOVUnlessItWasModifiedRecently);
        lDiffOV.addAll(emptyAcl);

        return lDiffOV;
    }
}

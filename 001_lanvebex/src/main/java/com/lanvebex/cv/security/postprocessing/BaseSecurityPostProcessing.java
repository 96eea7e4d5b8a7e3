/*
 * Sorts search hits into yes, show-only and no for a SecurityProcessor, using each hit's needSecu
 * meta and, where needed, a batched database lookup. addHit sends hits with an even needSecu
 * straight to the processor, or into a buffer when ranking must be preserved, and buffers odd ones
 * by kind, BO or REL, keyed by physicalid. When a buffer is full, or when postFilter is called,
 * postFilterSecurity fetches all buffered ids in one call and classes each hit by existence and a
 * #DENIED! read value. Callers must call postFilter after the last addHit so that buffered hits
 * get processed.
 */
package com.lanvebex.cv.security.postprocessing;

import com.lanvebex.cv.Log;
import com.lanvebex.cv.config.SecurityConfig;
import com.lanvebex.cv.exception.BaseSecurityException;
import com.lanvebex.cv.security.Security;
import com.lanvebex.cv.security.indexed.IndexedSecurityEnum;
import com.lanvebex.cv.security.postprocessing.buffer.BoRelYesMaybeHitBuffer;
import com.lanvebex.cv.security.postprocessing.buffer.HitBuffer;
import com.lanvebex.cv.security.postprocessing.buffer.MaybeHitBuffer;
import com.lanvebex.cv.security.postprocessing.buffer.YesMaybeHitBuffer;
import com.lanvebex.federated_search.utils.StringUtils;
import com.lanvebex.misc.CloudViewUtils;
import com.exalead.searchapi.xmlv10.client.Hit;

import java.util.Iterator;
import java.util.regex.Pattern;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.db.Relationship;
import matrix.db.RelationshipWithSelect;
import matrix.util.List;
import matrix.util.MatrixException;
import matrix.util.StringList;

import org.slf4j.Logger;

/**
 * Post-processing that checks hit existence and access rights against the database
 */
public class BaseSecurityPostProcessing implements PostProcessing {
    
    private static final String className = BaseSecurityPostProcessing.class.getSimpleName();
    private static final Logger logger = Log.logger(BaseSecurityPostProcessing.class);
    
    /**
     * Receives the classified hits: directly from addHit for unbuffered yes hits, and it is also
     * handed to every buffer created here.
     */
    public final SecurityProcessor secuProc;
    
    /**
     * Together with PRESERVE_RANKING, decides in addHit whether even (yes) hits are buffered
     * instead of passed on at once.
     */
    private final IndexedSecurityEnum ise;
    private final Security.SecurityOption secuOption;
    private final PostProcessingBO postProcessingBO;
    private final PostProcessingREL postProcessingREL;
    
    /** Prefix of MIB document identifiers **/
    public static final String MIB_PREFIX = "cid:";
    
    /**
     * Per-kind state for BO or REL post-processing: a log name, the hit buffer, the database
     * context and counters that log() reports. Subclasses choose the database call, the
     * selectables and the buffer method each outcome goes to.
     */
    private static abstract class PostProcessingObject {
	
	public final String name;
	public final HitBuffer buffer;
	
	protected final Context ctx;
	
	/**
	 * Number of non-empty batches sent to the database; start adds one per batch.
	 */
	protected int nbCallDB = 0;
	
	public int nbObjectPostProcess = 0;
	/** hit are rejected **/
    	public int nbObjectNo = 0;
    	/** hit are accepted for READ **/
    	public int nbObjectYesRead = 0;
    	/** hit are accepted for SHOW **/
    	public int nbObjectYesShow = 0;
    		
	protected PostProcessingObject(Context ctx, final SecurityProcessor secuProc, final String name, final HitBuffer buffer) {
	    this.ctx = ctx;
	    this.name = name;
	    this.buffer = buffer;
	}
	
	/**
	 * Called only for a non-empty batch. For example, batches of 50 then 20 ids leave nbCallDB at
	 * 2 and nbObjectPostProcess at 70.
	 */
	public void start(int nb) {
	    nbCallDB++;
	    nbObjectPostProcess += nb;
	}
	
	/**
	 * @return the documents' physicalId to be post-filtered
	 */
	public String[] getPhysicalid() {
	    // The order of these ids must match the order of the database rows, since
	    // postFilterSecurity pairs them by position.
	    return buffer.phyIDtoArray();
	}
	
	/**
	 * Query database to check object existence and security rights
	 * @param physicalid the physical ids to check
	 * @return an empty list when there is nothing to check, null otherwise
	 * @throws MatrixException
	 */
	public List<?> getObjectSelectData(String physicalid[]) throws MatrixException {
	    // An empty batch returns an empty list without a database call, so the size check in
	    // postFilterSecurity passes (0 == 0) and its loop does nothing.
	    if (physicalid.length == 0) {
		return new List<>();
	    }
	    start(physicalid.length);
	    return null;
	}
	
	/**
	 * @param object either a business object when BO or a relationship when REL
	 * @param select the selectable to read
	 * @return the selected value
	 */
	abstract String getAttribute(final Object object, final String select);
	
	/**
	 * Selectable whose value is compared with #DENIED! to detect missing read access.
	 */
	abstract String getAttributeName();
	
	/**
	 * The base versions only count; the BO and REL subclasses also pass the hit to their buffer.
	 */
	public void addShowOnlyHit(final Hit hit) {
	    nbObjectYesShow++;
	}
	
	public void addYesHit(final Hit hit) {
	    nbObjectYesRead++;
	}
	
	void addNoHit(final Hit hit) {
	    nbObjectNo++;
	}
    }
    
    private static final class PostProcessingBO extends PostProcessingObject {
	
	/**
	 * physicalid is read back to tell whether the object still exists, and current is checked for
	 * #DENIED!.
	 */
	public static final StringList selectBO = StringList.unmodifiable("physicalid", "exists", "current");
	
	public PostProcessingBO(Context ctx, final SecurityProcessor secuProc,  HitBuffer buffer) {
	    super(ctx, secuProc, "BO", buffer);
	}
	
	@Override
	public List<?> getObjectSelectData(String[] physicalid) throws MatrixException {
	    List<?> list = super.getObjectSelectData(physicalid);
	    if (list != null) {
		return list;
	    }
	    // One call fetches all ids in the batch; postFilterSecurity then requires exactly one row
	    // per id.
	    list = (List<?>) BusinessObject.getSelectBusinessObjectData(ctx, physicalid, selectBO, true);
	    return list;
	}
	
	@Override
	public String getAttribute(Object object, String select) {
	    return ((BusinessObjectWithSelect) object).getSelectData(select);
	}
	
	@Override
	public String getAttributeName() {
	    return "current";
	}
	
	@Override
	public void addShowOnlyHit(final Hit hit) {
	    super.addShowOnlyHit(hit);
	    buffer.addShowOnlyBoHit(hit);
	}
	
	@Override
	public void addYesHit(final Hit hit) {
	    super.addYesHit(hit);
	    buffer.addYesBoHit(hit);
	}
	
	@Override
	public void addNoHit(final Hit hit) {
	    super.addNoHit(hit);
	    buffer.addNoBoHit(hit);
	}
    }
    
    private static final class PostProcessingREL extends PostProcessingObject {
	
	/**
	 * For relationships, isfrozen takes the place that current has for business objects in the
	 * #DENIED! check.
	 */
	public static final StringList selectREL = StringList.unmodifiable("physicalid", "isfrozen");
	
	public PostProcessingREL(Context ctx, final SecurityProcessor secuProc, HitBuffer buffer) {
	    super(ctx, secuProc, "REL", buffer);
	}
	
	@Override
	public List<?> getObjectSelectData(String[] physicalid) throws MatrixException {
	    List<?> list = super.getObjectSelectData(physicalid);
	    if (list != null) {
		return list;
	    }
	    list = (List<?>) Relationship.getSelectRelationshipData(ctx, physicalid, selectREL, true);
	    return list;
	}
	
	@Override
	public String getAttribute(Object object, String select) {
	    return ((RelationshipWithSelect) object).getSelectData(select);
	}
	
	@Override
	public String getAttributeName() {
	    return  "isfrozen";
	}
	
	@Override
	public void addShowOnlyHit(final Hit hit) {
	    super.addShowOnlyHit(hit);
	    buffer.addShowOnlyRelHit(hit);
	}
	
	@Override
	public void addYesHit(final Hit hit) {
	    super.addYesHit(hit);
	    buffer.addYesRelHit(hit);
	}
	
	@Override
	public void addNoHit(final Hit hit) {
	    super.addNoHit(hit);
	    buffer.addNoRelHit(hit);
	}
    }
    
    // Queries the database for the given physical ids; object is a PostProcessingObject
    protected List<?> postProcessing(String type, Object object, String physicalid[]) throws MatrixException {
	return ((PostProcessingObject) object).getObjectSelectData(physicalid);
    }
    
    /**
     * Runs one batch. It fetches database rows for every buffered physicalid, checks the row
     * count, then walks rows and ids in step, classing each maybe hit and emitting the yes hits
     * the buffer releases. Database failures become BaseSecurityException. The buffer is cleared
     * in every case, so hits still held after a failure are dropped.
     */
    private <T extends PostProcessingObject> void postFilterSecurity(T object) {
	assert object.buffer.isReadyForPostprocessing();
	final String[] physicalid = object.getPhysicalid();
	try {
	    long time = System.currentTimeMillis();
	    List<?> matrixList = postProcessing(object.name, object, physicalid);
	    logger.debug("[{}][SECURITY] nbCall {}\t nbHit {}\t Time {}ms",
		    object.name, object.nbCallDB, physicalid.length, System.currentTimeMillis() - time);
	    // Rows are matched to ids by position only, so a count mismatch would pair rows with the
	    // wrong hits; the whole batch is aborted instead.
	    if (matrixList.size() != physicalid.length) {
		logger.error("[{}][SECURITY][FAILED] matrixList.size() != phyid.length", object.name);
		throw new BaseSecurityException("Unable to postfilter the security: matrixList.size() != phyid.length");
	    }
	    // Post-filtering
	    int index = -1;
	    Iterator<?> iterator = matrixList.iterator();
	    while (iterator.hasNext()) {
		index++;
		// buffered hit are yes
		for (Hit fastHit = object.buffer.processYes(); fastHit != null; fastHit = object.buffer.processYes()) {
		    object.addYesHit(fastHit);
		}
		final Object matrix = iterator.next();
		// A null or empty physicalid from the database is treated below as a deleted object.
		final String exist = object.getAttribute(matrix, "physicalid");
		// The buffer matches the row to its hit using both ids; null means there is no hit to
		// class, which is only logged.
		final Hit hit = object.buffer.processMaybe(exist, physicalid[index]);
		if (hit == null) {
		    logger.trace("[{}][SECURITY] invalid hit", object.name);
		} else if (StringUtils.isNullOrEmpty(exist)) {
		    // this instance of hit no longer exists
		    // hit shoud be reject regardless of SHOW_ONLY_SECURITY
		    object.addNoHit(hit);
		    logger.trace("[{}][SECURITY] reject exist/show {}", object.name, physicalid[index]);
		} else if ("#DENIED!".equals(object.getAttribute(matrix, object.getAttributeName()))) {
		    logger.trace("[{}][SECURITY] reject read {}", object.name, physicalid[index]);
		    if (SecurityConfig.enableShowOnlyRecords()) {
			object.addShowOnlyHit(hit);
		    } else {
			object.addNoHit(hit);
		    }
		}
		else{
		    object.addYesHit(hit);
		    logger.trace("[{}][SECURITY] read/show {}", object.name, physicalid[index]);
		}
	    }
	    // remaining buffered yes hits are sent to the security processor
	    for (Hit fastHit = object.buffer.processYes(); fastHit != null; fastHit = object.buffer.processYes()) {
		object.addYesHit(fastHit);
	    }
	} catch (MatrixException e) {
	    // The database error is logged and rethrown as BaseSecurityException, with the original
	    // exception kept as its cause.
	    logger.error("[{}][SECURITY][FAILED] ", object.name, e);
	    throw new BaseSecurityException("Unable to postfilter the security " + e.getMessage(), e);
	} finally {
	    // buffer might have partially filled
	    object.buffer.clear();
	}
    }
    
    /**
     * Picks the buffer kind. POSTPROCESS_BO_REL_SIMULTANEOUSLY together with PRESERVE_RANKING
     * gives BoRelYesMaybeHitBuffer whatever ise is. PRESERVE_RANKING with ise
     * POSTPROCESS_MAYBENO_MAYBEYES gives YesMaybeHitBuffer. Every other combination gives
     * MaybeHitBuffer.
     */
    private static HitBuffer createBuffer(final SecurityProcessor secuProc, final IndexedSecurityEnum ise, final Security.SecurityOption secuOption) {
	if (secuOption.getOption(Security.SecurityOptionEnum.POSTPROCESS_BO_REL_SIMULTANEOUSLY)
		&& secuOption.getOption(Security.SecurityOptionEnum.PRESERVE_RANKING)) {
	    return new BoRelYesMaybeHitBuffer(secuProc);
	} else if (IndexedSecurityEnum.POSTPROCESS_MAYBENO_MAYBEYES.equals(ise)
		&& secuOption.getOption(Security.SecurityOptionEnum.PRESERVE_RANKING)) {
	    return new YesMaybeHitBuffer(secuProc);
	}
	return new MaybeHitBuffer(secuProc);
    }
    
    /**
     * Builds the BO and REL workers over their buffers. When BO and REL are post-processed
     * together, relBuffer is the very same instance as boBuffer, so isFull and isEmpty then
     * reflect hits of both kinds.
     */
    public BaseSecurityPostProcessing(final SecurityProcessor secuProc, Context ctx, final IndexedSecurityEnum ise, final Security.SecurityOption secuOption) {
	this.secuProc = secuProc;
	this.ise = ise;
	this.secuOption = secuOption;
	final HitBuffer boBuffer = createBuffer(this.secuProc, ise, secuOption);
	// BO and REL share one buffer when they are post-processed together
	final HitBuffer relBuffer = secuOption.getOption(Security.SecurityOptionEnum.POSTPROCESS_BO_REL_SIMULTANEOUSLY)?
		boBuffer :
		createBuffer(this.secuProc, ise, secuOption);
	postProcessingBO = new PostProcessingBO(ctx, this.secuProc, boBuffer);
	postProcessingREL = new PostProcessingREL(ctx, this.secuProc, relBuffer);
	logger.debug("[{}]", className);
    }
    
    /**
     * @param hit a cloudview hit
     * @return true when the hit needSecu meta is even, false otherwise or when it is invalid
     */
    public static boolean isYesHit(final Hit hit) {
	// A missing meta defaults to 1, which is odd and so not yes. For example, 4 gives true, 3
	// gives false, and a non-number is logged at info and gives false.
	String sNeedSecu = CloudViewUtils.getMeta(hit, "needSecu", "1");
	try {
	    return Integer.parseInt(sNeedSecu) % 2 == 0;
	} catch (NumberFormatException e) {
	    logger.info("[BASE SECU] Invalid Hit: needsecu {}", e.getMessage());
	}
	return false;
    }
    
    /**
     * Only uppercase hex digits match, so a lowercase id is invalid.
     */
    private static final Pattern physicalidPattern = Pattern.compile("^[0-9A-F]+$");
    // Matrix data: physicalid String valid 32 length hexadecimal value 
    private static boolean isValidPhysicalid(final String physicalid) {
	if (physicalid == null) {
	    return false;
	} else if (physicalid.length() != 32) {
	    return false;
	} else if (!physicalidPattern.matcher(physicalid).matches()) {
	    return false;
	}
	return true;
    }
    
    /**
     * Routes one hit into the buffer. An invalid physicalid is dropped with an info log unless it
     * starts with cid:, in which case the hit is stored as yes with no database lookup. Valid ids
     * go to buffer.add with the no and bo flags.
     */
    private void addHitBuffer(final Hit hit, final HitBuffer buffer, boolean no, boolean bo ) {
	String physicalid = CloudViewUtils.getMeta(hit, "physicalid");
	boolean isMibPrefixed = false;
	if (!isValidPhysicalid(physicalid)) {
	    final boolean isMibPrefix = physicalid != null && physicalid.startsWith(MIB_PREFIX);
	    if (!isMibPrefix) {
		logger.info("[BASE SECU] Invalid Hit: invalid physicalid {}", physicalid);
		return;
	    }
	    isMibPrefixed = true;
	}
	
	// Flushing before adding keeps the buffer within capacity; postFilter flushes both the BO and
	// REL buffers, not only this one.
	if (buffer.isFull()) {
	    postFilter();
	}
	
	if (isMibPrefixed) {
	    if (bo) {
		buffer.addYesBoHit(hit);
	    } else {
		buffer.addYesRelHit(hit);
	    }
	} else {
	    buffer.add(hit, physicalid, no, bo);
	}
    }
    
    @Override
    public boolean addHit(final Hit hit) {
	if (hit == null) {
	    return false;
	}
	
	final String mxObjectType = CloudViewUtils.getMeta(hit, "mxobjecttype");
	if (mxObjectType == null) {
	    logger.info("[BASE SECU] Invalid Hit: no {}", "mxobjecttype");
	    return false;
	}
	    
	// yes or show or error
	if (isYesHit(hit)) {
	    //// yes
	    
	    final boolean preserveRanking = secuOption.getOption(Security.SecurityOptionEnum.PRESERVE_RANKING)
		    && ( IndexedSecurityEnum.POSTPROCESS_MAYBENO_MAYBEYES.equals(ise)
			 || ( IndexedSecurityEnum.POSTPROCESS_MAYBENO_YES_MAYBEYES.equals(ise)
			      && secuOption.getOption(Security.SecurityOptionEnum.POSTPROCESS_BO_REL_SIMULTANEOUSLY)
			 )
		    )
	    ;
	    
	    // For example, PRESERVE_RANKING on with ise POSTPROCESS_MAYBENO_YES_MAYBEYES but without
	    // simultaneous BO/REL processing leaves preserveRanking false, so a yes business object
	    // goes to secuProc.addYesBoHit at once.
	    if ("BUSINESSOBJECT".equals(mxObjectType)) {
		if (preserveRanking) {
		    addHitBuffer(hit, postProcessingBO.buffer, false, true);
		} else {
		    secuProc.addYesBoHit(hit);
		}
	    } else if ("RELATIONSHIP".equals(mxObjectType)) {
		if (preserveRanking) {
		    addHitBuffer(hit, postProcessingREL.buffer, false, false);
		} else {
		    secuProc.addYesRelHit(hit);
		}
	    } else {
		logger.info("[BASE SECU] Invalid Hit mxobjecttype: {}", mxObjectType);
		return false;
	    }
	} else {
	    //// no or show or error
	    if ("BUSINESSOBJECT".equals(mxObjectType)) {
		addHitBuffer(hit, postProcessingBO.buffer, true, true);
	    } else if ("RELATIONSHIP".equals(mxObjectType)) {
		addHitBuffer(hit, postProcessingREL.buffer, true, false);
	    } else {
		logger.info("[BASE SECU] Invalid Hit mxobjecttype: {}", mxObjectType);
		return false;
	    }
	}
	return true;
    }
    
    @Override
    public void postFilter() {
	if (!postProcessingBO.buffer.isEmpty()) {
	    postFilterSecurity(postProcessingBO);
	}
	if (!postProcessingREL.buffer.isEmpty()) {
	    postFilterSecurity(postProcessingREL);
	}
    }
    
    @Override
    public boolean isEmptyBuffer() {
	return postProcessingBO.buffer.isEmpty() && postProcessingREL.buffer.isEmpty();
    }
    
    @Override
    public String log() {
	StringBuilder sb = new StringBuilder();
	sb.append("nbNo : ").append(postProcessingBO.nbObjectNo + postProcessingREL.nbObjectNo)
	.append("\t nbBoPostProcess ").append(this.postProcessingBO.nbObjectPostProcess)
	.append("\t nbBoCallSecu ").append(this.postProcessingBO.nbCallDB)
	.append("\t nbRelPostProcess ").append(this.postProcessingREL.nbObjectPostProcess)
	.append("\t nbRelCallSecu ").append(this.postProcessingREL.nbCallDB);
	return sb.toString();
    }
}

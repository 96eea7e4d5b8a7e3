/*
 * Turns validated callback answers into consolidation documents and pushes them to every
 * configured consolidation server. init creates one PushAPI client per connection in a static list
 * that all requests share, filled once. push builds a document for each answer whose status is OK
 * and sends the same batch to each client in list order. A fair semaphore allows at most ten
 * pushes at a time. createDoc maps a job id to a VISUANSWER document with an arc to a BO node, and
 * supports only the PR action.
 */
package com.lanvebex.cv.query.derivedobjsqueries.computeCallback;

import com.lanvebex.cv.Log;
import com.lanvebex.cv.exception.CVServletException;
import com.lanvebex.cv.query.derivedobjsqueries.computeCallback.ComputeCallbackQueryParam.Answer;
import com.lanvebex.derived_object.SpaceJobIdForVisu;
import com.lanvebex.search.Constants.Meta;
import com.lanvebex.search.index.graph.ISDCGraphDescriptor;
import com.lanvebex.search.index.graph.SDCGraphDescriptorV1;
import com.lanvebex.thbbuilderclient.status.ThumbnailRepStatus.ProcStatus;
import com.exalead.cloudview.consolidationapi.PushAPITransformationHelpers;
import com.exalead.papi.helper.Document;
import com.exalead.papi.helper.PushAPI;
import com.exalead.papi.helper.PushAPIException;
import com.matrixone.search.connection.CVClientsCreator;
import com.matrixone.search.index.config.Connection;
import com.matrixone.search.index.helper.StampHelper;
import com.matrixone.search.index.helper.StructureGraph.DocumentType;
import com.matrixone.search.indexing.IndexingHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

import org.slf4j.Logger;

public class DocumentPusherForVisu {


	private static final Logger logger = Log.logger(DocumentPusherForVisu.class);

	/**
	 * Filled by init under its lock and read by push.
	 */
	private static final List<PushAPI> PUSH_APIS = new ArrayList<>();
	private static final ISDCGraphDescriptor graphDesc = new SDCGraphDescriptorV1();

	// Limits the number of concurrent pushes
	private static final Semaphore pushPermits = new Semaphore(10, true);

	/**
	 * Fill push API url. Synched because we don't want to have multiple threads
	 * initializing this at the same time.
	 * 
	 * @param connections
	 * @throws CVServletException
	 */
	public static synchronized void init(List<Connection> connections) throws CVServletException {
		// With an empty connection list nothing is added, so a later call tries again and push
		// meanwhile sends to no client.
		if (PUSH_APIS.isEmpty()) {
			for (Connection connection : connections) {
				PUSH_APIS.add(createPapi(connection));
				logger.info("[COMPUTE_CALLBACK_QUERY] Init PAPI at url {} !", connection.getConsolidationUrl());
			}
		}
	}

	/**
	 * Create one papi.
	 * 
	 * @param connection
	 * @return the created push API client
	 * @throws CVServletException
	 */
	private static PushAPI createPapi(Connection connection) throws CVServletException {
		PushAPI pushApi = null;
		final String consolidationUrl = connection.getConsolidationUrl();
		final String[] hp = consolidationUrl.split(":");
		try {
			if(hp == null || hp.length != 2) {
				throw new CVServletException("Invalid Consolidation Url : " + consolidationUrl);
			}
			final String host = hp[0];
			final int port = Integer.valueOf(hp[1].replaceAll("/", ""));
			pushApi = CVClientsCreator.newInstance().makePAPIClient(host, port, "default", connection.isHttps(), connection.getTimeout());
		} catch (Exception e) {
			throw new CVServletException("Unable to create a pushAPI to connect to consolidation server at " + consolidationUrl + " : " + e.getMessage());
		} 
		return pushApi;
	}

	public static void push(ComputeCallbackQueryParam queryParams) throws CVServletException {
		// Release only after a successful acquire; releasing after an interrupted wait would add a
		// permit that was never taken.
		boolean acquired = false;
		try {
			logger.debug("[COMPUTE_CALLBACK_QUERY] Create docs start");

			pushPermits.acquire();
			acquired = true;
			logger.debug("[COMPUTE_CALLBACK_QUERY] Create docs starts for real since we have been granted a permit");
			final List<Document> docs = new ArrayList<>();
			for (Answer answer : queryParams.processingAnswers) {
				// Non-OK answers are skipped; if every answer is skipped, an empty array is still
				// passed to each client.
				if(answer.status != ProcStatus.OK) {
					logger.warn("[COMPUTE_CALLBACK_QUERY] KO job {} with status {}, will NOT delete url !", answer.jobId, answer.status);
					continue;
				}
				// createDoc failures abort before any client is called, since all documents are
				// built first.
				docs.add(createDoc(answer));
			}
			logger.debug("[COMPUTE_CALLBACK_QUERY] Create docs end");

			logger.debug("[COMPUTE_CALLBACK_QUERY] Push start");
			for (PushAPI pushApi : PUSH_APIS) {
				try {
					// The first failing client aborts the loop: earlier clients already hold the
					// batch and later ones get nothing.
					pushApi.addDocumentList(docs.toArray(new Document[docs.size()]));
				} catch (PushAPIException e) {
					throw new CVServletException(e);
				}
			}
			logger.debug("[COMPUTE_CALLBACK_QUERY] Push end");
		} catch (InterruptedException e) {
			// An interruption is logged and rethrown, so the request fails without pushing.
			logger.error("[COMPUTE_CALLBACK_QUERY] Someone interrupted us while we were waiting to acquire permits : ", e);
			// Restores the interrupt flag that the interrupted acquire cleared.
			Thread.currentThread().interrupt();
			throw new CVServletException(e);
		} finally {
			if (acquired) {
				pushPermits.release();
			}
		}
	}

	private static Document createDoc(Answer answer) throws CVServletException {
		// Job id parsing yields tenant, physicalid and action; a null result or empty key is
		// rejected.
		SpaceJobIdForVisu info = SpaceJobIdForVisu.fromString(answer.jobId);
		if (info == null || answer.derivedStreamAccessKey == null || answer.derivedStreamAccessKey.isEmpty()) {
			throw new CVServletException("Invalid access key or job id : " + answer.jobId);
		}
		// The document URI is built from the job info joined with ":" and an empty tenant
		// argument, and the stamp is set before metas are added.
		final Document doc = new Document(graphDesc.createURI(DocumentType.VISUANSWER, info.toURI(":"), ""));
		doc.setStamp(StampHelper.generateDocumentStamp());

		// Only PR is handled; any other action throws, which fails the whole request.
		switch (info.action) {
		case PR:
			doc.addMeta(Meta.VISU_URL_NAVREP, answer.derivedStreamAccessKey);
			doc.addMeta("tenant", info.tenant);
			PushAPITransformationHelpers.setManaged(doc);
			PushAPITransformationHelpers.setType(doc, graphDesc.createNodeType(DocumentType.DERIVEDOBJ), new String[0]);
			// The arc points to the BO node identified by the job's physicalid and tenant.
			String dest = graphDesc.createURI(DocumentType.BO, info.physicalid, info.tenant);
			PushAPITransformationHelpers.addArcFrom(doc, "visuanswer", dest);
			IndexingHelper.addEverybodySecurityToDocument(doc);
			break;
		default:
			throw new CVServletException("Format not supported : " + info);
		}
		return doc;
	}
}

/*
 * Counts requests for one HTTP method and status code and records their durations in a logarithmic
 * histogram. nbBucket buckets cover 0 to maxTimeValueInMillisecond, and one extra slot holds
 * longer requests. Atomic counters let addRequest run from many threads while generateReport reads
 * them. An optional nested SourceMonitoring has its own counters and histogram and is reported
 * only when its query count is positive.
 */
package com.lanvebex.cv.monitoring;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicIntegerArray;

public final class QueryMethodCodeMonitoring {
	
	private final class SourceMonitoring {
		private final String sourceName;
		private final AtomicInteger nbSourceQuery;
		private final AtomicInteger nbHttpQuery;
		private final AtomicInteger nbHttpQueryKO;
		private final AtomicIntegerArray sourceTimeHist;

		SourceMonitoring(final String sourceName, final int nbBucket){
			this.sourceName = sourceName;
			nbSourceQuery = new AtomicInteger();
			nbHttpQuery = new AtomicInteger();
			nbHttpQueryKO = new AtomicInteger();
			sourceTimeHist = new AtomicIntegerArray(nbBucket + 1);
		}
		
		public void getQuantileTime(final StringBuilder sb) {
			// Uses the enclosing instance's nbBucket and normalize, so its histogram is read on
			// the same scale as timerHist.
			QueryMethodCodeMonitoring.getQuantileTime(sb, this.nbSourceQuery.get(), this.sourceTimeHist, nbBucket, normalize);
		}

		public void generateReport(final StringBuilder sb) {
			final long nbHttpQueryLocal = this.nbHttpQuery.get();
			final long nbHttpQueryKOLocal = this.nbHttpQueryKO.get();
			final long nbSourceQueryLocal = this.nbSourceQuery.get();
			
			if (nbSourceQueryLocal > 0){
				sb .append("Source: ").append(this.sourceName).append('\n');
				sb .append("Number of queries: ").append(nbSourceQueryLocal).append('\t');
				sb .append("http call: ").append(nbHttpQueryLocal).append('\t');
				sb .append("http call KO: ").append(nbHttpQueryKOLocal).append('\n');
				getQuantileTime(sb);
			}
		}
	}
	
	private static final float[] percentage = {0.5f, 0.75f, 0.9f, 0.95f, 0.99f};
	private static final DecimalFormat df = new DecimalFormat("#.##");
	static {
		df.setRoundingMode(RoundingMode.HALF_DOWN);
	}

	private final String  httpMethod;
	private final int httpCode;
	final int nbBucket;
	final int maxTimeValueInMillisecond; // 20s
	/**
	 * Buckets per unit of natural log: 1024 buckets over 20000 ms give 1024 / ln(20000) ≈ 103.4.
	 */
	final double normalize;
	
	private final AtomicInteger nbQuery;
	private final AtomicIntegerArray timerHist;

	private final SourceMonitoring sourceMonitoring;
	
	public QueryMethodCodeMonitoring(final String httpMethod, final int httpCode, final int nbBucket, final int maxTimeValueInMillisecond, final boolean withSource){
		assert httpMethod != null;
		assert nbBucket > 0;
		assert maxTimeValueInMillisecond > 0;
		this.httpMethod = httpMethod;
		this.httpCode = httpCode;
		this.nbBucket = nbBucket;
		this.maxTimeValueInMillisecond = maxTimeValueInMillisecond;
		normalize = this.nbBucket / Math.log(this.maxTimeValueInMillisecond);
		timerHist = new AtomicIntegerArray(this.nbBucket + 1);
		nbQuery = new AtomicInteger();
		if (withSource) {
			sourceMonitoring = new SourceMonitoring("Cloudview", this.nbBucket);
		}else {
			sourceMonitoring = null;
		}
	}
	
	public static void updateTimeHistogram(final long duration, final AtomicIntegerArray timerHist, final int maxTimeValueInMillisecond, final int nbBucket, final double normalize){
		// Negative durations, such as RequestMonitoring's default timer of -1, are not recorded.
		if (duration < 0) 
			return;
		// Durations at or above the ceiling go to the extra slot at index nbBucket. Otherwise 100
		// ms gives ln(101) × 103.4 ≈ 477.2, which is bucket 477, and 0 ms gives bucket 0.
		if (duration >= maxTimeValueInMillisecond) {
			timerHist.incrementAndGet( nbBucket );
		}else {
			final int index = (int) (Math.log1p(duration) * normalize);
			assert index < nbBucket && index >= 0;
			timerHist.incrementAndGet(index);
		}
	}
	
	/**Add a request to the container
	 * @param requestMonitoring
	 */
	public void addRequest(final RequestMonitoring requestMonitoring){
		// Only requests with this container's method and code may be passed; these asserts check
		// that only when assertions are enabled.
		assert httpCode == requestMonitoring.httpCode;
		assert ( this.httpMethod != null && this.httpMethod.equals(requestMonitoring.httpMethod) );
		this.nbQuery.incrementAndGet();
		updateTimeHistogram(requestMonitoring.timer, timerHist, maxTimeValueInMillisecond, nbBucket, normalize);
	}
	
	public static void getQuantileTime(final StringBuilder sb, final long nbValue, final AtomicIntegerArray hist, final int nbBucket, final double normalize) {
		// Turns the cumulative targets floor(n × p) into per-quantile counts: for n = 10 they are
		// 5, 7, 9, 9, 9, which gives 5, 2, 2, 0, 0.
		final long nbValueInQuantile[] = new long[percentage.length];
		long previousValue = 0L;
		// nb value in each quantile
		for (int i = 0; i < percentage.length; i++) {
			final long value = (long) (nbValue * percentage[i]);
			nbValueInQuantile[i] = value - previousValue;
			previousValue = value;
		}
		sb.append("Quantile (ms) ");
		// number of values under Quantile duration
		long nbRemainingValues = 0L;
		int lastValueIndex = -1;
		int quantileIndex = 0;
		// Each pass adds the previous leftover, which is zero or negative after an overshoot. It
		// then consumes buckets until its target is used up. lastValueIndex never passes nbBucket,
		// the overflow slot.
		do {
			nbValueInQuantile[quantileIndex] += nbRemainingValues;
			while (nbValueInQuantile[quantileIndex] > 0L && lastValueIndex < nbBucket) {
				lastValueIndex++;
				nbValueInQuantile[quantileIndex] -= (long) hist.get(lastValueIndex);
			}
			// expm1 inverts the log1p mapping and gives the lower edge of the bucket: 477 maps to
			// e^(477/103.4) - 1 ≈ 100 ms.
			final double duration = Math.expm1(lastValueIndex / normalize);
			sb.append(percentage[quantileIndex]).append(": ").append(Math.round(duration)).append('\t');
			nbRemainingValues = nbValueInQuantile[quantileIndex];
			quantileIndex++;
		}while(quantileIndex < nbValueInQuantile.length);
		sb.append('\n');
	}
	
	private void getQuantileTime(final StringBuilder sb) {
		getQuantileTime(sb, this.nbQuery.get(), this.timerHist, this.nbBucket, this.normalize);
	}

	private void getSourceReport(final StringBuilder sb) {
		if (this.sourceMonitoring != null)
			this.sourceMonitoring.generateReport(sb);
	}
	
	/**
	 * QueryMonitoring sums this value into its total.
	 */
	public long getNbQuery(){
		return this.nbQuery.get();
	}

	public void generateReport(final StringBuilder sb){
		sb .append("Method: ").append(this.httpMethod).append('\t')
		   .append("Code: ").append( this.httpCode ).append('\n');
		long nbQueryLocal = this.nbQuery.get();
		sb .append("Number of queries: ").append(nbQueryLocal);
		sb .append('\n');
		getQuantileTime(sb);
		getSourceReport(sb);
	}
	
}

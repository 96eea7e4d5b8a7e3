package com.lanvebex.cv.query;

import com.matrixone.search.index.impl.IndexingUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Rewrites mapping tokens in a query string: mapping() finds candidate positions and a
 * MappingProcessor decides what to produce.
 */
public class NameMapping {
	//Mapping between a CV string and an Enovia string (both can be different depending on the implementation)
	public final static class EnoviaCVName {
		private String cvString;
		private String enoString;
		
		public EnoviaCVName(String enoString, String cvString) {
			this.enoString = enoString;
			this.cvString = cvString;
		}
		
		public String getCVName() {
			return cvString;
		}
		
		public String getEnoviaName() {
			return enoString;
		}
	}
	
	//the base class used for handling mapping
	public abstract class MappingProcessor {
		protected String tokenBegin = "${";
		protected String tokenEnd = "}";

		public boolean checkMapping(String qlQuery, int i) {
			// is it mapping syntax?
			int j = 0;
			// Compares tokenBegin character by character starting at i, stopping at the end of the
			// query.
			while(i + j < qlQuery.length() && j < tokenBegin.length() && qlQuery.charAt(i + j) == tokenBegin.charAt(j))
				j++;

			if(j == tokenBegin.length()) {
				// we need to find the final }
				int k = qlQuery.indexOf(tokenEnd, i+j);

				if (k >= 0) {
					addAttribute(qlQuery, i, k);
					return true;
				}
			}

			return false;
		}

		public void close(String qlQuery) {
		}

		// Will create the new values (i to k is mapping syntax)
		protected abstract void addAttribute(String qlQuery, int i, int k);
	}

	//handle Select string creation (you need to rename physical attribute into logical attribute in Cloudview)
	public class SelectMappingProcessor extends MappingProcessor {
		private List<EnoviaCVName> select;
		
		public SelectMappingProcessor(List<EnoviaCVName> lst) {
			super();
			this.select = lst;
		}
		
		@Override
		public void addAttribute(String qlQuery, int i, int k) {
			assert "${".equals(tokenBegin);
			assert "}".equals(tokenEnd);
			//take the Enovia name and replace it with Cloudview name
			String attribute = qlQuery.substring(i + tokenBegin.length(), k);
			// Keeps the raw name together with its escaped, lower-cased form; the query text
			// itself is not rewritten.
			this.select.add(new EnoviaCVName(attribute, IndexingUtils.escapeFieldName(attribute).toLowerCase()));
		}
	}

	//Rename ${attribute} into attribute
	public class QueryMappingProcessor extends MappingProcessor {
		protected StringBuilder sb;
		protected int last = 0;
		
		public QueryMappingProcessor() {
			super();
			this.sb = new StringBuilder(2048);
		}
		
		public void setStringBuilder(StringBuilder sb) {
			this.sb = sb;
		}

		@Override
		public void addAttribute(String qlQuery, int i, int k) {
			assert "${".equals(tokenBegin);
			assert "}".equals(tokenEnd);
			
			String attribute = qlQuery.substring(i + tokenBegin.length(), k);
			attribute = IndexingUtils.escapeFieldName(attribute).toLowerCase();
			// Example: for "a ${X} b", i=2 and k=5, so "a " and the escaped name are appended and
			// last becomes 6.
			this.sb.append(qlQuery.substring(last, i));
			this.sb.append(attribute);
			last = k + tokenEnd.length();
		}

		@Override
		public void close(String qlQuery) {
			// Must be called after the scan to copy the tail. In the example above " b" is
			// appended; with no token found last is 0 and the whole query is copied.
			if(last < qlQuery.length()) {
				this.sb.append(qlQuery.substring(last));
			}
		}

		public String getQuery() {
			return this.sb.toString();
		}
		
		/**
		 * The builder and position accumulate, so call this before reusing the processor on
		 * another query.
		 */
		public void clear() {
			this.sb.setLength(0);
			this.last = 0;
		}
	}
	
	//special case to be able to write $inherit{types}
	public class TypeMappingProcessor extends QueryMappingProcessor {
		public TypeMappingProcessor() {
			super();
			tokenBegin = "$inherit{";
			tokenEnd = "}";
		}

		@Override
		public void addAttribute(String qlQuery, int i, int k) {
			assert "$inherit{".equals(tokenBegin);
			assert "}".equals(tokenEnd);
			
			String attribute = qlQuery.substring(i + tokenBegin.length(), k);
			attribute = IndexingUtils.escapeSlash(attribute);
			attribute = attribute.toLowerCase();
			
			this.sb.append(qlQuery.substring(last, i));
			//match the type either as an object type or as a relationship type
			this.sb.append("(flattenedtaxonomies:types/").append(attribute).append(" OR ").append("flattenedtaxonomies").append(':').append("reltypes").append('/').append(attribute).append(")");

			last = k + tokenEnd.length();
		}
	}

	//Handle all type of mapping for CQL query to be Cloudview QL query
	public class MultipleQueryMappingProcessor extends QueryMappingProcessor {
		private List<QueryMappingProcessor> mappingProcessor;
		private int lastMapping = 0;
		
		public MultipleQueryMappingProcessor() {
			super();
			this.mappingProcessor = new ArrayList<QueryMappingProcessor>();
			this.sb = new StringBuilder(2048);
		}
		
		/**
		 * Processors must be added through this method so they write into this builder, which
		 * getQuery returns.
		 */
		public void addQueryMappingProcessor(QueryMappingProcessor m) {
			m.setStringBuilder(this.sb);
			this.mappingProcessor.add(m);
		}

		@Override
		public boolean checkMapping(String qlQuery, int i) {
			int j = 0;
			// The first processor whose token matches wins, so the order of addition matters.
			while(j < this.mappingProcessor.size() && (!this.mappingProcessor.get(j).checkMapping(qlQuery, i)))
				j++;
			if (j != this.mappingProcessor.size()) {
				this.lastMapping = j;
				//all processors write into the same builder, so keep their positions in step
				int sharedLast = this.mappingProcessor.get(j).last;
				for (QueryMappingProcessor m : this.mappingProcessor)
					m.last = sharedLast;
				return true;
			}
			return false;
		}

		@Override
		public void close(String qlQuery) {
			// At least one processor must have been added, otherwise get(0) throws.
			this.mappingProcessor.get(this.lastMapping).close(qlQuery);
		}
		
		@Override
		public void clear() {
			this.lastMapping = 0;
			for (QueryMappingProcessor m : this.mappingProcessor)
				m.clear();
		}
	}

	//used in order to replace all ${attribute} by attribute
	public void mapping(String q, MappingProcessor mapping) {
		// A null query returns before close, so the processor's output is left unchanged.
		if (q == null) return;

		int i = 0;
		int len = q.length();
		// Tokens inside double-quoted text are left as they are.
		boolean isQuoted = false;
		while (i < len) {
			char ch = q.charAt(i);
			switch (ch) {
			case '"':
				isQuoted = !isQuoted;
				break;
			case '\\':
				// Inside quotes, a backslash before a quote keeps that quote from ending the
				// quoted text; the length check avoids reading past the end. Outside quotes a
				// backslash has no effect.
				if (isQuoted && i != (len-1)) {
					char nextChar = q.charAt(i+1);
					if (nextChar == '"') {
						i++;
					} 
				}
				break;
			case '$':
				if(!isQuoted) {
					//check if the mapping is true
					if (mapping.checkMapping(q, i)) {
						i = q.indexOf(mapping.tokenEnd, i + 1) + mapping.tokenEnd.length() - 1;
					}
				}
				break;
			default:
			}
			i++;
		}
		mapping.close(q);
	}
}

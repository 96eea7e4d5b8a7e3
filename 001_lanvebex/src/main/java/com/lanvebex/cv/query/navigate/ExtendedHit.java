/*
 * Wraps a search Hit with two mutable extras, a map of string lists and a type lineage list, and
 * delegates every Hit method to the wrapped hit unchanged. Callers fill additionalInfo and
 * typeLineage after wrapping; this class never modifies the wrapped hit.
 */
package com.lanvebex.cv.query.navigate;

import com.exalead.searchapi.xmlv10.client.CategoryGroup;
import com.exalead.searchapi.xmlv10.client.Hit;
import com.exalead.searchapi.xmlv10.client.Meta;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExtendedHit implements Hit {

	/**
	 * Package-private and not final, so code in this package can swap the delegate after
	 * construction.
	 */
	Hit realHit;
	public final Map<String,List<String>> additionalInfo = new HashMap<>();
	/**
	 * Public and reassignable; getTypeLineage returns this live list, so changes made through it
	 * are seen by every holder of the hit.
	 */
	public List<String> typeLineage = new ArrayList<>();
		
	/**
	 * realHit is not checked, so a null hit makes every delegated method throw
	 * NullPointerException.
	 */
	public ExtendedHit(Hit realHit) {
		super();
		this.realHit = realHit;
	}
	
	public List<String> getTypeLineage() {
		return typeLineage;
	}

	@Override
	public int compareTo(Hit o) {
		return realHit.compareTo(o);
	}

	@Override
	public String getUrl() {
		return realHit.getUrl();
	}

	@Override
	public String getSource() {
		return realHit.getSource();
	}

	@Override
	public String getBuildGroup() {
		return realHit.getBuildGroup();
	}

	@Override
	public long getDid() {
		return realHit.getDid();
	}

	@Override
	public int getSlice() {
		return realHit.getSlice();
	}

	@Override
	public long getScore() {
		return realHit.getScore();
	}

	@Override
	public int getCollapsedHits() {
		return realHit.getCollapsedHits();
	}

	@Override
	public Map<String, String> getInfos() {
		return realHit.getInfos();
	}

	@Override
	public String getInfo(String name) {
		return realHit.getInfo(name);
	}

	@Override
	public String getInfo(Hit.InfoKey key) {
		return realHit.getInfo(key);
	}

	@Override
	public String getInfo(String name, String defaultValue) {
		return realHit.getInfo(name, defaultValue);
	}

	@Override
	public String getInfo(Hit.InfoKey key, String defaultValue) {
		return realHit.getInfo(key, defaultValue);
	}

	@Override
	public Collection<Meta> getMetas() {
		return realHit.getMetas();
	}

	@Override
	public Meta getMeta(String name) {
		return realHit.getMeta(name);
	}

	@Override
	public Collection<CategoryGroup> getCategoryGroups() {
		return realHit.getCategoryGroups();
	}

	@Override
	public CategoryGroup getCategoryGroup(String categoryName) {
		return realHit.getCategoryGroup(categoryName);
	}
	
	
}

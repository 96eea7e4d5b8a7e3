/*
 * Presents already computed hits, counts, category groups, infos and stats as a SearchAnswer,
 * returning each constructor argument as stored. Related terms, search context, slices,
 * spell-check suggestions, start index, stopped words and times throw
 * UnsupportedOperationException.
 */
package com.lanvebex.cv.cvsearchclient;

import com.exalead.searchapi.xmlv10.client.CategoryGroup;
import com.exalead.searchapi.xmlv10.client.Hit;
import com.exalead.searchapi.xmlv10.client.RelatedTerm;
import com.exalead.searchapi.xmlv10.client.SearchAnswer;
import com.exalead.searchapi.xmlv10.client.SliceInfo;
import com.exalead.searchapi.xmlv10.client.SpellCheckSuggestion;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SearchAnswerForMultiVaultImpl implements SearchAnswer{

  private List<Hit> hits;
  private int nbOfMatches;
  private int nbOfHits;
  private Collection<CategoryGroup> catGroup;
  private Map<String, String> infos;
  private Map<String, String> stats;
  
  /**
   * Stores the references it is given without copying them, so later changes to the caller's lists
   * and maps show through the getters.
   */
  public SearchAnswerForMultiVaultImpl(List<Hit> hits,
      int nbOfMatches, int nbOfHits, 
      Collection<CategoryGroup> catGroup,
      Map<String, String> infos,
      Map<String, String> stat) {
    
    this.hits = hits;
    this.nbOfMatches = nbOfMatches;
    this.nbOfHits = nbOfHits;
    this.catGroup = catGroup;
    this.infos = infos;
    this.stats = stat;
  }
  
  @Override
  public CategoryGroup getCategoryGroup(String name) {
    // Linear scan that returns the first group with an equal name. With duplicate names the later
    // ones are never returned, and it returns null when no group matches.
    for(CategoryGroup cg : catGroup){
      if(cg.getName().equals(name)){
        return cg;
      }
    }
    return null;
  }

  @Override
  public Collection<CategoryGroup> getCategoryGroups() {
    return catGroup;
  }

  @Override
  public List<Hit> getHits() {
    return hits;
  }

  @Override
  public Iterator<Hit> getHitsIterator() {
    return hits.iterator();
  }

  @Override
  public Map<String, String> getInfos() {
    return infos;
  }

  public int getNHits() {
    return nbOfHits;
  }

  public int getNMatches() {
    return nbOfMatches;
  }

  @Override
  public long getNumberOfMatches() {
    // The int count widens to long without loss.
    return nbOfMatches;
  }

  @Override
  public long getNumberOfRetrievableHits() {
    return nbOfHits;
  }

  public List<RelatedTerm> getRelatedTerms() {
    throw new UnsupportedOperationException();
  }

  public String getSearchContext() {
    throw new UnsupportedOperationException();
  }

  public List<SliceInfo> getSlicesInfo() {
    throw new UnsupportedOperationException();
  }

  public List<SpellCheckSuggestion> getSpellCheckSuggestions() {
    throw new UnsupportedOperationException();
  }

  public int getStartIndex() {
    throw new UnsupportedOperationException();
  }

  @Override
  public Map<String, String> getStats() {
    return stats;
  }

  public List<String> getStoppedWords() {
    throw new UnsupportedOperationException();
  }

  public Map<String, Long> getTimes() {
    throw new UnsupportedOperationException();
  }

}

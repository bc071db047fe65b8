/*
 * Pairs a SearchableContent with the list of results found for it, as a plain mutable holder whose
 * two fields can be replaced through the setters after construction.
 */
package com.selsatec.chat.logic.search.model;

import com.selsatec.chat.logic.search.content.SearchableContent;

import java.util.List;

public class SearchCompleteData {

    private SearchableContent searchableContent;
    private List<Object> searchedResults;

    public SearchCompleteData(SearchableContent searchableContent, List<Object> searchedResults) {
        this.searchableContent = searchableContent;
        this.searchedResults = searchedResults;
    }

    public SearchableContent getSearchableContent() {
        return searchableContent;
    }

    public void setSearchableContent(SearchableContent searchableContent) {
        this.searchableContent = searchableContent;
    }

    public List<Object> getSearchedResults() {
        return searchedResults;
    }

    public void setSearchedResults(List<Object> searchedResults) {
        this.searchedResults = searchedResults;
    }

    /**
     * Returns 0 when the result list is null, so callers can count results without a null check;
     * an empty list also gives 0.
     */
    public int getSearchedResultsSize(){
        if(this.searchedResults != null){
            return this.searchedResults.size();
        }
        return 0;
    }
}

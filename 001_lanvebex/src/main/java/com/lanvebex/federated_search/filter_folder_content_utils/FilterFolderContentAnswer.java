package com.lanvebex.federated_search.filter_folder_content_utils;

import java.util.Collections;
import java.util.List;

/** The products of a filter-folder-content request that are not found deep in the folder. */
public class FilterFolderContentAnswer {

    private List<String> products = Collections.emptyList();

    public List<String> getProducts() {
        return products;
    }

    public void setProducts(List<String> products) {
        this.products = products;
    }
}

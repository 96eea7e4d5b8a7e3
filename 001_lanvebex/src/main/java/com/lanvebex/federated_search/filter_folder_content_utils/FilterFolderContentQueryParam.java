package com.lanvebex.federated_search.filter_folder_content_utils;

import com.lanvebex.federated_search.exceptions.InvalidQueryException;

import java.util.Collections;
import java.util.List;

/**
 * A filter-folder-content request: the folder ("root_physicalid"), the products to filter
 * ("products") and a label. The expand under the folder follows every type: no key sets the type
 * filters, which stay empty.
 */
public class FilterFolderContentQueryParam {

    private final String folder;
    private final List<String> products;
    private final String label;

    public FilterFolderContentQueryParam(String folder, List<String> products, String label) {
        this.folder = folder;
        this.products = products;
        this.label = label;
    }

    /** The folder and at least one product are required. */
    public void check() throws InvalidQueryException {
        if (folder == null || folder.trim().isEmpty()) {
            throw new InvalidQueryException(InvalidQueryException.Type.NO_QUERY, "Missing root_physicalid parameter!");
        }
        if (products == null || products.isEmpty()) {
            throw new InvalidQueryException(InvalidQueryException.Type.NO_QUERY, "Missing products parameter!");
        }
    }

    public String getFolder() {
        return folder;
    }

    public List<String> getProducts() {
        return products;
    }

    public String getLabel() {
        return label;
    }

    public List<String> getTypeFilterBo() {
        return Collections.emptyList();
    }

    public List<String> getTypeFilterRel() {
        return Collections.emptyList();
    }

    public List<String> getNoTypeFilterBo() {
        return Collections.emptyList();
    }

    public List<String> getNoTypeFilterRel() {
        return Collections.emptyList();
    }
}

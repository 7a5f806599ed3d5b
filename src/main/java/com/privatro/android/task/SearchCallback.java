/*
 * Receives each product as a search task finds it, with the title of its source, then the full
 * list at the end; it also supplies a Context.
 */
package com.privatro.android.task;

import com.privatro.android.model.Product;

import java.util.List;

public interface SearchCallback extends ContextProvider {

    void onSearchComplete(List<Product> templates);

    void onProductProgress(Product template, String title);
}

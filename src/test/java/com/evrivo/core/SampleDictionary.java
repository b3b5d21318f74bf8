package com.evrivo.core;

import com.torvibex.container.catalog.Product2;
import com.torvibex.dictionary.LaunchApplication;
import com.torvibex.dictionary.Launcher;

/** Test helper: the sample base of stubs/data installed as the catalogue product's downloaded dictionary. */
public final class SampleDictionary {

    private SampleDictionary() {
    }

    /** In a new process, copies the base where a download of the product's base lies and makes the product current. */
    public static Product2 install() throws Exception {
        Launcher.newProcess();
        Product2 product = Launcher.installSample();
        LaunchApplication.getInstance().setProduct(product, LaunchApplication.AccessMode.fromProduct(product), null);
        return product;
    }
}

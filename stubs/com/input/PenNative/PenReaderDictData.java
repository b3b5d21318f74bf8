// Stand-in for the pen SDK's pen dictionary descriptor (com.input.PenNative.PenReaderDictData).
package com.input.PenNative;

/**
 * The pen dictionary of a language: a file in the app's files directory, or an asset of the
 * package when in_assets is set; filename_second serves Pinyin.
 */
public class PenReaderDictData {
    public String filename;
    public String filename_second;
    public boolean in_assets;
}

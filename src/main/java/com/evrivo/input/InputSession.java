/*
 * Holds no state; the handlers accept it in execute without reading it.
 */
package com.evrivo.input;

public class InputSession {
}

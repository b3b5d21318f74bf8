package com.evrivo.input.handler;

import com.evrivo.input.InputSession;
import com.evrivo.input.InputType;

/**
 * One input method the UI can offer. Callers check isAvailable before calling execute.
 */
public interface InputHandler {
    /**
     * Whether input of this type can be provided now
     */
    boolean isAvailable();

    /**
     * Launches input action
     */
    void execute(InputSession session);

    InputType getInputType();
}

package com.garletia.common.agent;

/**
 * Thrown when no item has the requested id.
 */
public class ItemNotFoundException extends Exception {

    private static final long serialVersionUID = 1L;

    public ItemNotFoundException(String message) {
        super(message);
    }
}

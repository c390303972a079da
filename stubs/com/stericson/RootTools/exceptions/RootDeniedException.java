/*
 * Stand-in for RootTools (com.stericson.RootTools), which no registry serves: root was refused.
 */
package com.stericson.RootTools.exceptions;

public class RootDeniedException extends Exception {
    public RootDeniedException(String message) {
        super(message);
    }
}

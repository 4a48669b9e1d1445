/*
 * Stand-in for the arity expression engine's SyntaxException (org.javia.arity), which no registry
 * serves: thrown by Symbols for an expression that does not parse.
 */
package org.javia.arity;

public class SyntaxException extends Exception {

    private static final long serialVersionUID = 1L;

    public SyntaxException(String message) {
        super(message);
    }
}

// Stand-in for the maker's caddy licence library (com.calvatro.architecture.caddy.conjure
// .ConjureException): the refusal of a component ticket; not the real library.
package com.calvatro.architecture.caddy.conjure;

/**
 * Thrown when a ticket component refuses its use.
 */
public class ConjureException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ConjureException(String message) {
        super(message);
    }
}

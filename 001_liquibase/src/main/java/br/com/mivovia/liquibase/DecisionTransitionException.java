package br.com.mivovia.liquibase;

/**
 * Exceção lança quando não é possível associar uma condição a uma transição de
 * uma decision
 * 
 * 
 */
class DecisionTransitionException extends RuntimeException {

	/**
	 * Unchecked and without a message, so migrateDecisions can catch it per decision and log the
	 * node and expression itself.
	 */
	private static final long serialVersionUID = 1L;

}

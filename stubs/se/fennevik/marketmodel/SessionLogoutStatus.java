/*
 * Stand-in for the maker's market model library (se.fennevik.marketmodel), which no registry
 * serves: why a peer logged a session out.
 */
package se.fennevik.marketmodel;

public enum SessionLogoutStatus {
	REQUESTED_HISTORY_IS_NOT_AVAILABLE,
	INITIATORS_MSGSEQNUM_IS_TOO_LOW,
	INITIATORS_NEXTEXPECTEDMSGSEQNUM_IS_TOO_HIGH,
	ACCEPTOR_HAS_LOST_THE_SESSION_STATE,
	INITIATIORS_MSGSEQNUM_MUST_BE_EQUAL_TO_ONE_WHEN_RESETTING
}

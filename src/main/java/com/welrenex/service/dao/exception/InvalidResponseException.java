/*
 * Checked ServiceDAOException subtype carrying only a message, catchable apart from other DAO
 * failures.
 */
package com.welrenex.service.dao.exception;

public class InvalidResponseException extends ServiceDAOException {

	private static final long serialVersionUID = -1981859349177343776L;

	public InvalidResponseException(final String message) {
		super(message);
	}
}

/*
 * Checked ServiceDAOException subtype that carries only a message, catchable apart from others.
 */
package com.welrenex.service.dao.exception;

public class InvalidCertException extends ServiceDAOException {

	private static final long serialVersionUID = -1981859349177343776L;

	public InvalidCertException(final String message) {
		super(message);
	}
}

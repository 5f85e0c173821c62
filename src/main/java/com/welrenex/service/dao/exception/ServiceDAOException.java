/*
 * Checked base exception built only from a message; both shown DAO exceptions extend it.
 */
package com.welrenex.service.dao.exception;

public class ServiceDAOException extends Exception {

	private static final long serialVersionUID = -3900204194491633131L;

	public ServiceDAOException(final String message) {
		super(message);
	}
}

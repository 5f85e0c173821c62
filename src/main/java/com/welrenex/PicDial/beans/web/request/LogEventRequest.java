/*
 * Request carrying a batch of LogEvents plus currentVersion. Each LogEvents holds a session id,
 * data, a timestamp, a client version, a placement id and a list of Em objects, each Em made of
 * two strings, n and v. Both constructors copy incoming lists into their own ArrayLists, and the
 * getters return fresh copies. Callers therefore cannot change a built request's lists, though the
 * element objects themselves are shared.
 */
package com.welrenex.PicDial.beans.web.request;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class LogEventRequest extends GeneralRequest {

	/**
	 * The request's own list, filled only after both checks pass.
	 */
	private final List<LogEvents> events = new ArrayList<LogEvents>();
	private final String currentVersion;
	
	public LogEventRequest(final String currentVersion, final List<LogEvents> events, final String A, 
							final int P, final String Post, final String d) {
		super(A, P, Post, d);
		if (events == null) {
			throw new NullPointerException("<LogEventRequest><1>, Events cannot be null");
		}
		// Rejects a list with any null entry, so getEvents never yields a null element; an empty
		// list is allowed.
		if (events.contains(null)) {
			throw new NullPointerException("<LogEventRequest><2>, Events cannot contain null");
		}
		this.currentVersion = currentVersion;
		this.events.addAll(events);
	}
	
	public List<LogEvents> getEvents() {
		return new ArrayList<LogEvents>(events);
	}
	
	public String getCurrentVersion() {
		return currentVersion;
	}

    /**
     * Serializable pair of strings n and v; neither is checked for null.
     */
    public static class Em implements Serializable {

        private static final long serialVersionUID = -7005991155640609510L;

        private final String n;
        private final String v;

        public Em(final String n, final String v) {
            this.n = n;
            this.v = v;
        }

        public String getN() {
            return n;
        }

        public String getV() {
            return v;
        }
    }

    public static class LogEvents implements Serializable {

        private static final long serialVersionUID = 7823735927107912282L;

        private final int s;
        private final String d;
        private final int t;
        private final List<Em> em = new ArrayList<Em>();
        private String cv;
        private int pi;

        public LogEvents(final List<Em> parameters, final int sessionId, final String data,
                         final int timestamp, String clientVersion, int placementId) {
            // The fields are set before the list checks, but if a check throws, the half-built
            // object never reaches the caller.
            this.cv = clientVersion;
            this.pi = placementId;
            this.s = sessionId;
            this.d = data;
            this.t = timestamp;
            // A null parameters list, or one with a null element, is rejected, matching the outer
            // constructor's rules.
            if (parameters == null) {
                throw new NullPointerException("<LogEventRequest><3>, Events cannot be null");
            }
            if (parameters.contains(null)) {
                throw new NullPointerException("<LogEventRequest><4>, Events cannot contain null");
            }
            this.em.addAll(parameters);
        }

        public int getS() {
            return s;
        }

        public String getD() {
            return d;
        }

        public int getT() {
            return t;
        }

        public List<Em> getEm() {
            return new ArrayList<Em>(em);
        }

        public String getCV() {
            return cv;
        }

        public int getPI() {
            return pi;
        }

    }
}

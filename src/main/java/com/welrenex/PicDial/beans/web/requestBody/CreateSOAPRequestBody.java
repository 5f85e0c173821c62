/*
 * Collects XML elements for one call in a single buffer and wraps them in the SOAP envelope when
 * asked. The constructor writes the shared header fields first, and each setter then appends the
 * elements of its request bean, so the order of setter calls is the order of elements in the body.
 * Every value passes through add, which leaves out nulls and escapes text. getSOAPRequestBody can
 * be called at any time and returns whatever has been appended so far.
 */
package com.welrenex.PicDial.beans.web.requestBody;

import com.welrenex.PicDial.beans.web.request.CreateAccountRequest;
import com.welrenex.PicDial.beans.web.request.LogErrorRequest;
import com.welrenex.PicDial.beans.web.request.LogEventRequest;
import com.welrenex.PicDial.beans.web.request.OwnedProfilesRequest;
import com.welrenex.PicDial.beans.web.request.SaveManAssRequest;
import com.welrenex.PicDial.beans.web.request.SetPrimaryPicRequest;
import com.welrenex.PicDial.beans.web.request.ValidateCredentialsRequest;

/**
 * Builds the SOAP 1.1 envelope of one web method call. The body element is named after the method
 * and holds S, P, C, Id (and currentVersion where given) and adID, then what the setters add, each
 * element named after the bean getter it comes from. Text is XML-escaped; a null value leaves its
 * element out.
 */
public class CreateSOAPRequestBody {

	private final String method;
	/**
	 * Grows with each setter call and is never cleared, so calling the same setter twice writes
	 * its elements twice.
	 */
	private final StringBuilder fields = new StringBuilder();

	public CreateSOAPRequestBody(String method, String S, int P, String C, String Id, String adID) {
		// Passing null for currentVersion means add writes no currentVersion element, so this form
		// goes straight from Id to adID.
		this(method, S, P, C, Id, null, adID);
	}

	public CreateSOAPRequestBody(String method, String S, int P, String C, String Id, String currentVersion,
			String adID) {
		this.method = method;
		add("S", S);
		add("P", P);
		add("C", C);
		add("Id", Id);
		add("currentVersion", currentVersion);
		add("adID", adID);
	}

	/**
	 * The method name is placed as given in both the opening and closing tag, so it must already
	 * be a valid element name. For example, "LogError" with S "a" and P 3 gives a body that starts
	 * <LogError><S>a</S><P>3</P>.
	 */
	public String getSOAPRequestBody() {
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
				+ "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><" + method
				+ ">" + fields + "</" + method + "></soap:Body></soap:Envelope>";
	}

	public void setLogEventElement(LogEventRequest request) {
		// Each event becomes one LogEvents wrapper, with its em children placed after CV and PI.
		// An event with an empty em list gets no em elements.
		for (LogEventRequest.LogEvents event : request.getEvents()) {
			fields.append("<LogEvents>");
			add("s", event.getS());
			add("d", event.getD());
			add("t", event.getT());
			add("CV", event.getCV());
			add("PI", event.getPI());
			for (LogEventRequest.Em em : event.getEm()) {
				fields.append("<em>");
				add("n", em.getN());
				add("v", em.getV());
				fields.append("</em>");
			}
			fields.append("</LogEvents>");
		}
	}

	public void setLogErrorElement(LogErrorRequest request) {
		add("m", request.getMessage());
		add("Level", request.getLogLevel());
		add("StackTrace", request.getStackTrace());
	}

	public void setPrimImageSizeElement(SetPrimaryPicRequest request) {
		for (SetPrimaryPicRequest.PrimImageSize size : request.getImageSizes()) {
			// Three different bean types carry the same six image fields, so they are unpacked
			// here and passed to the one shared addImageSize.
			addImageSize(size.getC(), size.getB(), size.getX(), size.getY(), size.getI(), size.getF());
		}
	}

	public void setPrimaryPicBody(SetPrimaryPicRequest request) {
		add("s", request.getS());
		add("u", request.getU());
	}

	public void setValidCredsBody(ValidateCredentialsRequest request) {
		add("s", request.getS());
	}

	public void setLoginCredsElement(ValidateCredentialsRequest request) {
		for (ValidateCredentialsRequest.LoginCredentials creds : request.getCredentials()) {
			fields.append("<LoginCredentials>");
			add("t", creds.getT());
			add("i", creds.getI());
			add("u", creds.getU());
			add("p", creds.getP());
			add("PID", creds.getPID());
			add("K", creds.getK());
			add("c", creds.getC());
			add("C_s", creds.getC_s());
			add("C_i", creds.getC_i());
			fields.append("</LoginCredentials>");
		}
	}

	public void setValidImageSizeElement(ValidateCredentialsRequest request) {
		for (ValidateCredentialsRequest.ValidImageSize size : request.getImageSizes()) {
			addImageSize(size.getC(), size.getB(), size.getX(), size.getY(), size.getI(), size.getF());
		}
	}

	public void setOwnedProfilesBody(OwnedProfilesRequest request) {
		for (OwnedProfilesRequest.OwnedImageSize size : request.getImageSizes()) {
			addImageSize(size.getC(), size.getB(), size.getX(), size.getY(), size.getI(), size.getF());
		}
		// m is written after all the ImageSize elements, not before them.
		add("m", request.getM());
	}

	public void setManAssElement(SaveManAssRequest request) {
		for (SaveManAssRequest.ManAss manAss : request.getManAss()) {
			fields.append("<ManAss>");
			add("c", manAss.getC());
			add("i", manAss.getI());
			fields.append("</ManAss>");
		}
	}

	public void setCreateAccountBody(CreateAccountRequest request) {
		add("n", request.getN());
		add("v", request.getV());
		add("zc", request.getZc());
		add("m", request.getM());
		add("g", request.getG());
		add("y", request.getY());
	}

	/**
	 * c is a boxed Boolean, so a null c drops its element. The int fields are always written, so x
	 * of 0 still gives <x>0</x>.
	 */
	private void addImageSize(Boolean c, String b, int x, int y, int i, int f) {
		fields.append("<ImageSize>");
		add("c", c);
		add("b", b);
		add("x", x);
		add("y", y);
		add("i", i);
		add("f", f);
		fields.append("</ImageSize>");
	}

	private void add(String name, Object value) {
		if (value != null) {
			// & is replaced first so that the &lt; and &gt; added next are not escaped again. For
			// example, a<b&c becomes a&lt;b&amp;c. Quotes are left as they are, which is enough
			// for element text.
			final String text = String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
			fields.append('<').append(name).append('>').append(text).append("</").append(name).append('>');
		}
	}
}

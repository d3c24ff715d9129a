/*
 * Runs a demo: main registers one RequestTest handler on an HttpResponser built with 9001 and
 * "webrtc", then starts it. The handler's execute prints the request body, the parameters aa, bb
 * and cc, and several request details to standard output, then returns an empty string.
 */
package com.tallalia.request;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

public class RequestTest extends HttpResponseHandler {

	public static void main(String[] args) throws IOException, UnrecoverableKeyException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
		HttpResponser hr = new HttpResponser(9001, "webrtc");
		hr.addHandler(new RequestTest());
		hr.start();
	}
	
	public RequestTest() {
		// context is inherited from HttpResponseHandler, and every new instance sets it to "/aa".
		this.context = "/aa";
	} 
	
	@Override
	public String execute(Request request) {
		String body = request.getBody();
		// If getParameter returns null for a missing name, the string concatenation below prints
		// the text "null" instead of throwing.
		String aa = request.getParameter("aa");
		String bb = request.getParameter("bb");
		String cc = request.getParameter("cc");
		System.out.println("_________________________________");
		System.out.println(body);
		System.out.println("_________________________________");
		System.out.println("request.getParameter(\"aa\"):"+aa);
		System.out.println("request.getParameter(\"bb\"):"+bb);
		System.out.println("request.getParameter(\"cc\"):"+cc);
		System.out.println("_________________________________");
		System.out.println(request.getParameterString());
		System.out.println(request.getRealPath(null));
		System.out.println(request.getUrl());
		System.out.println(request.getLocalAddr());
		System.out.println(request.getLocalName());
		return "";
	}

}

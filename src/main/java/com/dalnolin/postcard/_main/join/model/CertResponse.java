/*
 * Carries a certification request's result: an id and the code the user must enter.
 */
package com.dalnolin.postcard._main.join.model;

import java.io.Serializable;

public class CertResponse  implements Serializable {

	private static final long serialVersionUID = -5846076898307415801L;
	public String _id;
	public String code;
}

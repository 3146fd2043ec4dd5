/*
 * Envelope for API replies: a data list plus a StatusDetails with message, status word and code.
 * The error responses built by CustomExceptionHandler always leave data null.
 */
package com.dorrerio.licensing.payloads;

import java.util.List;

public class ResponsePayload {
	/**
	 * Typed List<?>, so any element type can be placed here but nothing can be added through the
	 * getter.
	 */
	private List<?> data;
	private StatusDetails status;
	

	public List<?> getData() {
		return data;
	}



	public void setData(List<?> data) {
		this.data = data;
	}



	public StatusDetails getStatus() {
		return status;
	}



	public void setStatus(StatusDetails status) {
		this.status = status;
	}



	@Override
	public String toString() {
		return "ResponsePayload [data=" + data + ", status=" + status + "]";
	}

}

package com.obsabex.landrulemodel.types;

/**
 * This class represents an empty response object that contains no fields.
 */
public class EmptyResponse {
	/**
	 * Used where a call returns no data.
	 */
	public EmptyResponse() {
	}
}

/*
 * Pairs a numeric code with a message; code 4000 with message "x" prints as "Error: Code: 4000
 * Message: x".
 */
package com.gardafen.members.sdk.api;

public final class Error
{
	public int code;
	public String errorString;
	
	public Error(int code, String errorString)
	{
		this.code = code;
		this.errorString = errorString;
	}
	
	@Override
	public String toString()
	{
		final StringBuilder sb = new StringBuilder();
		sb.append("Error: ").append("Code: ").append(code).append(" Message: ").append(errorString);
		
		return sb.toString();
	}
}

/* Stand-in for the User Messaging Platform (com.google.android.ump), which no registry here serves: consent is not required and ads may be requested. */
package com.google.android.ump;

public class ConsentRequestParameters {
	private ConsentRequestParameters() { }

	public static class Builder {
		public ConsentRequestParameters build() { return new ConsentRequestParameters(); }
	}
}

/*
 * Plain field holders for the block part of login and guest-login answers. The two classes carry
 * the same fields but are separate types, so code takes one or the other. ExampleGameActivity
 * fills one by hand for C2SModuleSnsHubDialog.
 */
package com.daldavel.module;

/**
 * Responses of the login server that the module reads.
 */
public class C2SModuleNetwork {

	/**
	 * The block (sanction) part of a login response.
	 */
	public static class ResponseLoginData {
		public String block_title;
		public String block_message;
		public String block_button;
		public String block_customerButton;
		public String block_customerLink;
		public int block_action;
	}

	/**
	 * The block (sanction) part of a guest-login response.
	 */
	public static class ResponseGuestloginData {
		public String block_title;
		public String block_message;
		public String block_button;
		public String block_customerButton;
		public String block_customerLink;
		public int block_action;
	}
}

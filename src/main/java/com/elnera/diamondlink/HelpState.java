package com.elnera.diamondlink;

/**
 * Enumeration of states.
 */
enum HelpState {
	/**
	 * Loading lasts until the queued assets finish; Active follows.
	 */
	Loading, Active, BuyIn
}

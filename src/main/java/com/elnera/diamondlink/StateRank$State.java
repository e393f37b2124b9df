package com.elnera.diamondlink;

 /**
  * Loading waits for assets. Active draws the table.
  */
 enum StateRank$State {
	Loading,
	Active,
	BuyIn;
}

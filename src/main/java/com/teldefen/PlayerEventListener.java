/*
 * Single-method callback interface that is handed a CrossfadePlayer instance.
 */
package com.teldefen;

interface PlayerEventListener {
	void handle(CrossfadePlayer player);
}

/*
 * Receives each fire reading from getFire twice: boolean, then text.
 */
package com.example.analoglib;

public interface OnFireResponse {
	void onValue(boolean value);
	void onValue(String value);
}

package com.example.analoglib;

public interface OnReceiveCompleteListener {
	/**
	 * 采集完成 
	 * @param is4017 true 4017  ; false 4150
	 */
	void onComplete(boolean is4017);
	
	void onError();
}

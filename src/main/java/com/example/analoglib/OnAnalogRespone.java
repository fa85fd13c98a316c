/*
 * Callback held in AnalogHelper's map; ReceiveThread calls it after each parsed frame.
 */
package com.example.analoglib;

/**
 * 模拟量监听器
 */
public interface OnAnalogRespone {

	void getAnalogValue(AnalogEntity entity);

}

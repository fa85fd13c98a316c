/*
 * Plain holder of one temperature, humidity and three alarm readings.
 */
package com.example.analoglib;

public class AlBean {
	public String temperature;
	public String humidity;
	public boolean smoke;// 烟雾
	public boolean fire;//火情
	public boolean body;//人体
}

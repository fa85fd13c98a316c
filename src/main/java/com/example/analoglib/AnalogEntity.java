package com.example.analoglib;

/**
 * Latest snapshot of all readings. Text fields start at "0" until the first frame is parsed.
 */
public class AnalogEntity {
	public String soilTemperatuer = "0";//土壤温度
	public  String airQuality = "0";//空气质量

	public  String temperatuer = "0";//温度
	public  String sumidity = "0";//湿度
	public  String light = "0";//光照强度
	public  String soilMoisture = "0";//土壤湿度
	public  String co2 = "0";
	public  String waterTemperature = "0";//水体温度
	public  String waterGage = "0";//气压
	public  String waterLevel = "0";//水渠液位
	public  String windSpeed = "0";//风速

	public  boolean R_Fire = false;//火情
	public  boolean R_Smoke = false;// 烟雾
	public  boolean R_Body = false;//人体
}

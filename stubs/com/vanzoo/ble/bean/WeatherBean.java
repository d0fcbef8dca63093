package com.vanzoo.ble.bean;

/** Stand-in for the watch SDK's bean of today's weather and two more days; fastjson writes its public fields. */
public class WeatherBean {
    public final int weather, temperature, lowTemperature, highTemperature, weather1, lowTemperature1, highTemperature1, weather2, lowTemperature2, highTemperature2;

    public WeatherBean(int weather, int temperature, int lowTemperature, int highTemperature, int weather1, int lowTemperature1, int highTemperature1, int weather2, int lowTemperature2, int highTemperature2) {
        this.weather = weather;
        this.temperature = temperature;
        this.lowTemperature = lowTemperature;
        this.highTemperature = highTemperature;
        this.weather1 = weather1;
        this.lowTemperature1 = lowTemperature1;
        this.highTemperature1 = highTemperature1;
        this.weather2 = weather2;
        this.lowTemperature2 = lowTemperature2;
        this.highTemperature2 = highTemperature2;
    }
}

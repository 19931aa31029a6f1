/*
 * Groups settings values as package-private fields with no methods; an instance left untouched
 * holds the Java defaults: false, 0, 0.0f and null for every string.
 */
package ru.evrerex.abadzhev.nlw3dapp;

public class Preferences {

    boolean drops;
    boolean autoLocation;
    boolean fullLocation;
    boolean oldAutoLocation;
    float red;
    float green;
    float blue;
    String season;
    float grassQuality;
    float particlesQuantity;
    float fontSize;
    float speed;
    boolean postEffects;
    String unityColor;
    String cityName;
    String oldCityName;
    String timeFormat;
    boolean showTemp;
    boolean showWeatherMisc;
    boolean scroll;
    String units;
    int frameRate;
    int tempPos;
    int weatherPos;
    int weatherUpdFreq;
    int forecastUpdFreq;
    String dateFormat;
    int quality;
    int color;
}

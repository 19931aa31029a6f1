package ru.evrerex.abadzhev.nlw3dapp;

/** Fetches the current weather for WEATHER_BROADCAST. */
public class WeatherRequestService extends HttpRequestService {

    public WeatherRequestService() {
        super(UnityPlayerActivity.WEATHER_BROADCAST);
    }
}

/*
 * Uses the shared fetch unchanged and broadcasts the raw body under the hourly forecast action.
 */
package ru.evrerex.abadzhev.nlw3dapp;

/** Fetches the hourly forecast for HOURLY_FORECAST_BROADCAST. */
public class HourlyForecastRequestService extends HttpRequestService {

    public HourlyForecastRequestService() {
        super(UnityPlayerActivity.HOURLY_FORECAST_BROADCAST);
    }
}

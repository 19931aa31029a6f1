/*
 * Uses the shared fetch unchanged and answers under the daily forecast action.
 */
package ru.evrerex.abadzhev.nlw3dapp;

/** Fetches the daily forecast for FORECAST_BROADCAST. */
public class ForecastRequestService extends HttpRequestService {

    public ForecastRequestService() {
        super(UnityPlayerActivity.FORECAST_BROADCAST);
    }
}

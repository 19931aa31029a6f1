/*
 * Turns a location reply into a single place: a reverse lookup passes the body through, while a
 * name search parses a JSON array and forwards only its first element as a JSON object string.
 */
package ru.evrerex.abadzhev.nlw3dapp;

import android.content.Intent;

import org.json.JSONArray;

/**
 * Fetches a place for LOCATION_BROADCAST. A reverse lookup ("city" true) answers with the place;
 * a name search answers with a list, of which the first place is passed on, and none as an empty
 * reply.
 */
public class LocationRequestService extends HttpRequestService {

    public LocationRequestService() {
        super(UnityPlayerActivity.LOCATION_BROADCAST);
    }

    @Override
    protected String reply(String body, Intent intent) throws Exception {
        if (intent.getBooleanExtra("city", false))
            return body;
        JSONArray places = new JSONArray(body);
        // A body that is not a JSON array throws here, and through the base class it also ends as
        // an empty reply.
        return places.length() > 0 ? places.getJSONObject(0).toString() : "";
    }
}

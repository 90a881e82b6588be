/*
 * Builds request strings for the app server: JSON-RPC bodies for the city calls, and REST URLs
 * filled in by String.format from fixed templates. Each create method passes its arguments in the
 * order of the template's %s placeholders. createCreateTripUrl first encodes the weighted type
 * list into a single path segment.
 */
package com.brivevo.ctplib.util;

import com.brivevo.ctplib.model.TypeWeight;

import java.util.List;

public class URLBuilder {

    public static String ACTION_GET_CITIES = "mobile.getCities";
    public static String ACTION_GET_CITY = "mobile.getCity";

    /**
     * The placeholders are locale, function and context; function follows "rest" directly, so it
     * must start with "/" or be empty.
     */
    public static String BASE_URL = "http://www.appserver.example/%s/rest%s/context/%s";
    public static String TRIP_URL = "http://www.appserver.example/%s/rest/get-trip/hash/%s";
    public static String UPDATE_TRIP_URL = "http://www.appserver.example/%s/rest/set-paid/hash/%s";
    public static String GET_ALL_RESOURCES_URL = "http://www.appserver.example/en/rest/getAllResources?context=%s&platform-screen=%s";
    public static String GET_LAST_UPDATED_URL = "http://www.appserver.example/en/rest/resourcesUpdated?app=%s";
    private static String CREATE_TRIP_URL = "http://www.appserver.example/en/rest/trip-planning/cityid/%s/startid/%s/starttime/%s/endtime/%s/arrivaldate/%s/days/%s/types/%s";

    public static String createJSONStringForGetCities(final String action, final String app, final String language) {
        // Values are inserted without escaping, so they must not contain quotes or backslashes if
        // the JSON is to stay valid.
        return "{\"jsonrpc\":\"2.0\",\"method\":\"" + action + "\",\"params\": [\"" + app + "\",\"" + language + "\"], \"id\":1}";
    }

    public static String createJSONStringForGetCity(final String action, final String app, final String language, final int id) {
        // The same id goes both into the params array, as a string, and into the request id.
        return "{\"jsonrpc\":\"2.0\",\"method\":\"" + action + "\",\"params\": [\"" + app + "\",\"" + language + "\",\"" + id + "\",\"timestampUnusedForNow\"], \"id\":" + id + "}";
    }

    // REST URLS

    public static String createGetString(String locale, String function, String context) {
        return String.format(BASE_URL, locale, function, context);
    }

    public static String createGetCitiesUrl(String locale, String context) {
        return String.format(BASE_URL, locale, "/get-cities", context);
    }

    public static String createGetCityUrl(String locale, long cityId, String context) {
        // For locale "en", city 42 and context "ctx", the path becomes
        // en/rest/get-city/cityid/42/context/ctx.
        return String.format(BASE_URL, locale, "/get-city/cityid/" + cityId, context);
    }

    public static String createGetTripUrl(String locale, String tripHash) {
        return String.format(TRIP_URL, locale, tripHash);
    }

    public static String createUpdateTripUrl(String locale, String tripHash) {
        return String.format(UPDATE_TRIP_URL, locale, tripHash);
    }

    public static String createGetAllResourcesUrl(String context, String density) {
        return String.format(GET_ALL_RESOURCES_URL, context, density);
    }

    public static String createGetLastUpdatedUrl(String context) {
        return String.format(GET_LAST_UPDATED_URL, context);
    }

    public static String createCreateTripUrl(long cityId, long startId, String startTime, String endTime, String arrivalDate, int days, List<TypeWeight> typeWeightList) {
        String typeWeightStr = "";

        // "typeId|weight" pairs, URL-encoded and separated by spaces
        for (TypeWeight typeWeight: typeWeightList) {
            typeWeightStr += typeWeight.getTypeId() + "%7c" + typeWeight.getWeight() + "%20";
        }
        // Removes the final "%20", so type 3 with weight 5 and type 7 with weight 2 give
        // "3%7c5%207%7c2"; an empty list leaves the types segment empty.
        if (TypeUtil.isStringNotNull(typeWeightStr))
            typeWeightStr = typeWeightStr.substring(0, typeWeightStr.length() - "%20".length());
        // The percent signs in typeWeightStr are not read as format specifiers, because the string
        // is passed as an argument and not as part of the template. The times and the date are
        // inserted as given, without encoding.
        return String.format(CREATE_TRIP_URL, String.valueOf(cityId), String.valueOf(startId), startTime, endTime, arrivalDate, String.valueOf(days), typeWeightStr);
    }

}

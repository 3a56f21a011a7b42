package com.meldelix.standin;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Part of the stand-in for the Meldelix API server (the maker's servers can't be had): answers
 * one path of ApiStandInServer. The returned object is sent as {"data": it} with status 200.
 */
public interface StandInRoute {

    /**
     * @param request the JSON body that was posted
     * @param bearerToken the token of the "Authorization: Bearer" header, or null
     */
    JSONObject handle(JSONObject request, String bearerToken) throws StandInException, JSONException;
}

/*
 * One of these two methods is called when an ApiFetcher task completes.
 */
package com.dordano;

interface ApiFetcherResponse {
    void fetchSucceeded(MagicJsonObject response);
    void fetchFailed(String errorcode, MagicJsonObject error);
}

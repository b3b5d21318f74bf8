/*
 * Retrofit endpoint that fetches sound bytes, sending every identifying value, checksum included,
 * as a query parameter.
 */
package com.galmefen.sound_manager;

import f.a.s;

import okhttp3.ResponseBody;

import retrofit2.http.GET;
import retrofit2.http.Query;

public interface SlovosoundOnlineSoundService
{
    /**
     * "." resolves to the base URL's own directory and adds no path segment.
     */
    @GET(".")
    s<ResponseBody> getSoundData(@Query(value = "protocol") final String protocol, @Query(value = "base_id") final String baseId, @Query(value = "base_version") final String baseVersion, @Query(value = "sound_text") final String soundText, @Query(value = "imei") final String imei, @Query(value = "checksum") final String checksum);
}

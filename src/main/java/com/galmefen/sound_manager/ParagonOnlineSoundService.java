/*
 * Retrofit endpoints of an online sound service: two POSTs that carry caller-built bodies, and a
 * GET that returns raw bytes by id and token.
 */
package com.galmefen.sound_manager;

import f.a.s;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface ParagonOnlineSoundService
{
    /**
     * A relative path, so it resolves under the base URL's path, while the POST paths start at the
     * host root.
     */
    @GET("api/binary/file/{id}/{token}")
    s<ResponseBody> getSoundData(@Path("id") final String id, @Path("token") final String token);

    @POST("/api/dictionary/file")
    s<Response> getSoundFile(@Body final RequestBody requestBody);

    @POST("/api/dictionary/description")
    s<ResponseBody> initSoundData(@Body final RequestBody requestBody);
}

/*
 * Retrofit declaration that fetches a per-language rules text file, with the language code placed
 * into the file name.
 */
package com.garrero.wecast.api;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Path;

public interface StaticService {
    @GET("/static/wecasting-rules-{language}.txt/")
    public void loadingMegacastingRules(@Path("language") String language, Callback<String> callback);
}

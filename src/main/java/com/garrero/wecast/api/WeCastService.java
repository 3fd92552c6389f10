/*
 * Retrofit declarations for the WeCast backend, covering catalog listing, search, episode updates,
 * user accounts, episode media and subscription sync. Every method except one addSubscription
 * overload returns void and delivers its result or failure through its Callback. Paged endpoints
 * come in pairs, and the after variant takes the cursor carried by the previous response, such as
 * lastDocId or lastPodcastId. Path values go into the URL, Field values into a form body and Part
 * values into a multipart body, so each argument's annotation, not its position, decides where it
 * is sent.
 */
package com.garrero.wecast.api;

import com.garrero.wecast.api.response.AddedSubscriptionResponse;
import com.garrero.wecast.api.response.CulturesResponse;
import com.garrero.wecast.api.response.EpisodeMediaUploadResponse;
import com.garrero.wecast.api.response.EpisodeMediaUserResponse;
import com.garrero.wecast.api.response.EpisodeMediasResponse;
import com.garrero.wecast.api.response.EpisodesResponse;
import com.garrero.wecast.api.response.FeaturedPodcastsResponse;
import com.garrero.wecast.api.response.PodcastsUpdatesResponse;
import com.garrero.wecast.api.response.PopularEpisodesResponse;
import com.garrero.wecast.api.response.PopularSubscriptionsResponse;
import com.garrero.wecast.api.response.RecoverPasswordResponse;
import com.garrero.wecast.api.response.RemoteSubscriptionsResponse;
import com.garrero.wecast.api.response.SaveSubscriptionsResponse;
import com.garrero.wecast.api.response.SearchedEpisodesResponse;
import com.garrero.wecast.api.response.SearchedSubscriptionsResponse;
import com.garrero.wecast.api.response.UserLoginResponse;

import java.util.Map;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.Field;
import retrofit.http.FieldMap;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.http.Path;
import retrofit.mime.TypedFile;

public interface WeCastService
{
    /**
     * The culture code fills the path segment, and the reply lists podcasts with their
     * subscriptions plus a topCount.
     */
    @GET("/api/featured_podcasts/culture/{culture}/")
    public void loadFeaturedPodcastsForCulture(@Path("culture") String culture, Callback<FeaturedPodcastsResponse> callback);

    @GET("/api/popular_episodes/culture/{culture}/")
    public void loadPopularEpisodesForCulture(@Path("culture") String culture, Callback<PopularEpisodesResponse> callback);

    /**
     * Continues the popular list after a known podcast and episode pair, such as the lastPodcastId
     * and lastEpisodeId that RetrievedEpisodesResponse carries; both ids are written into the path
     * as decimal numbers.
     */
    @GET("/api/popular_episodes/culture/{culture}/after_podcast/{podcastId}/episode/{episodeId}/")
    public void loadPopularEpisodesForCultureAfter(@Path("culture") String culture, @Path("podcastId") long podcastId, @Path("episodeId") long episodeId, Callback<PopularEpisodesResponse> callback);

    /**
     * The String body passes through the adapter's converter like any Body object, and the reply
     * carries lastPodcastId for the after variant below.
     */
    @POST("/api/popular_subscriptions/culture/{culture}/")
    public void loadPopularSubscriptionsForCulture(@Path("culture") String culture, @Body String body, Callback<PopularSubscriptionsResponse> callback);

    @POST("/api/popular_subscriptions/culture/{culture}/after/{podcastId}/")
    public void loadPopularSubscriptionsForCultureAfter(@Path("culture") String culture, @Path("podcastId") long podcastId, @Body String body, Callback<PopularSubscriptionsResponse> callback);

    /**
     * Retrofit URL-encodes path values by default, so search text containing spaces or slashes
     * stays a single segment.
     */
    @GET("/api/search_podcasts/{text}/")
    public void searchPodcasts(@Path("text") String text, Callback<SearchedSubscriptionsResponse> callback);

    /**
     * Fetches the next page of the same search, using the lastDocId from the previous page's
     * SearchedSubscriptionsResponse.
     */
    @GET("/api/search_podcasts/{text}/after_doc_id/{lastDocId}/")
    public void searchPodcastsAfterDocId(@Path("text")String text, @Path("lastDocId")String lastDocId, Callback<SearchedSubscriptionsResponse> callback);

    /**
     * Dates travel as preformatted strings in the path, so the caller owns the date format; limit
     * is written as a plain integer.
     */
    @GET("/api/podcast/{podcastId}/episodes/published_before/{publicationDate}/limit/{limit}/")
    public void loadPublishedEpisodesBefore(@Path("podcastId") Long podcastId, @Path("publicationDate") String publicationDate, @Path("limit") int limit, Callback<EpisodesResponse> callback);

    @GET("/api/podcast/{podcastId}/episodes/after_updates/{updatedAt}/publication/{publicationDate}/")
    public void loadUpdatedEpisodesAfter(@Path("podcastId") Long podcastId, @Path("updatedAt") String updatedAt, @Path("publicationDate") String publicationDate, Callback<EpisodesResponse> callback);

    @GET("/api/search_episodes/{text}/")
    public void searchEpisodes(@Path("text") String text, Callback<SearchedEpisodesResponse> callback);

    /**
     * Uses the same paging scheme as the podcast search, with lastDocId taken from
     * SearchedEpisodesResponse.
     */
    @GET("/api/search_episodes/{text}/after_doc_id/{lastDocId}/")
    public void searchEpisodesAfterDocId(@Path("text")String text, @Path("lastDocId")String lastDocId, Callback<SearchedEpisodesResponse> callback);

    /**
     * The ids, the culture and the integer duration all go in the path of a GET request, and the
     * reply comes back as a String.
     */
    @GET("/api/register_execution/podcast/{podcastId}/episode/{episodeId}/culture/{culture}/duration/{duration}/")
    public void registerExecutionOfEpisodeForCulture(@Path("podcastId") long podcastId, @Path("episodeId") long episodeId, @Path("culture") String culture, @Path("duration") int duration, Callback<String> callback);

    /**
     * lastUpdate is a string formatted by the caller, and the reply includes nextUrl alongside the
     * media list.
     */
    @GET("/api/podcast/{podcastId}/episode/{episodeId}/media_after/{lastUpdate}/")
    public void loadUpdatedEpisodeMediasAfter(@Path("podcastId") Long podcastId, @Path("episodeId") Long episodeId, @Path("lastUpdate") String lastUpdate, Callback<EpisodeMediasResponse> callback);


    @GET("/api/cultures/")
    public void loadCultures(Callback<CulturesResponse> callback);

    /**
     * FormUrlEncoded is required for Field parameters; the login goes in the path while the
     * password travels in the form body.
     */
    @FormUrlEncoded
    @POST("/api/user/login/{login}/")
    public void loginUser(@Path("login") String login, @Field("password") String password, Callback<UserLoginResponse> callback);

    /**
     * The culture follows the password in the argument list but still goes into the path, because
     * binding follows annotations.
     */
    @FormUrlEncoded
    @POST("/api/user/register/{login}/culture/{culture}/")
    public void registerUser(@Path("login") String login, @Field("password") String password, @Path("culture") String culture, Callback<UserLoginResponse> callback);

    @GET("/api/user/recover_password/{login}/culture/{culture}/")
    public void recoverPassword(@Path("login") String login, @Path("culture") String culture, Callback<RecoverPasswordResponse> callback);

    /**
     * Each Part becomes one section of the multipart body; replaceImage is sent as an int and the
     * image as a file part.
     */
    @Multipart
    @POST("/api/upload_episode_logo/")
    public void uploadEpisodeLogo(@Part("podcast_id") long podcastId,
                                  @Part("episode_id") long episodeId,
                                  @Part("replace_image") int replaceImage,
                                  @Part("image") TypedFile imageFile, Callback<String> callback);

    @GET("/api/episode_media_user/podcast/{podcastId}/episode/{episodeId}/media/{mediaId}/")
    public void loadEpisodeMediaUserInfo(@Path("podcastId") Long podcastId, @Path("episodeId") Long episodeId, @Path("mediaId") Long mediaId, Callback<EpisodeMediaUserResponse> callback);

    /**
     * Sends every media attribute as its own multipart section along with the image file; minute
     * and second are plain ints.
     */
    @Multipart
    @POST("/api/upload_episode_media/")
    public void uploadEpisodeMedia(@Part("podcast_id")long podcastId,
                                   @Part("episode_id")long episodeId,
                                   @Part("episode_media_id")long episodeMediaId,
                                   @Part("image_id")long imageId,
                                   @Part("title") String title,
                                   @Part("description") String description,
                                   @Part("image_url") String imageUrl,
                                   @Part("target_url") String targetUrl,
                                   @Part("minute") int minute,
                                   @Part("second") int second,
                                   @Part("media_type") String mediaType,
                                   @Part("fb_access_token") String fbAccessToken,
                                   @Part("fb_expiration_date") String fbExpirationDate,
                                   @Part("image") TypedFile imageFile,
                                   Callback<EpisodeMediaUploadResponse> callback);

    /**
     * Asynchronous overload, whose result or error arrives through the callback.
     */
    @FormUrlEncoded
    @POST("/api/addsubscription/")
    public void addSubscription(
            @Field("feed_url") String subscriptionFeedUrl,
            Callback<AddedSubscriptionResponse> callback);

    /**
     * Synchronous overload of the same endpoint: it blocks the calling thread and returns the
     * parsed body, and in Retrofit 1 a failed request throws RetrofitError instead of returning.
     */
    @FormUrlEncoded
    @POST("/api/addsubscription/")
    public AddedSubscriptionResponse addSubscription(
            @Field("feed_url") String subscriptionFeedUrl);

    /**
     * The deletion reply reuses the upload response type, whose result holds the media id, image
     * id and message.
     */
    @FormUrlEncoded
    @POST("/api/delete_episode_media/")
    public void deleteEpisodeMedia(
            @Field("podcast_id")long podcastId,
            @Field("episode_id")long episodeId,
            @Field("episode_media_id")long episodeMediaId,
            Callback<EpisodeMediaUploadResponse> callback);

    /**
     * denounceMediaType is sent as an int form field next to the Facebook token and its expiry
     * string.
     */
    @FormUrlEncoded
    @POST("/api/denunciate_episode_media/")
    public void denunciateEpisodeMedia(
            @Field("podcast_id")long podcastId,
            @Field("episode_id")long episodeId,
            @Field("episode_media_id")long episodeMediaId,
            @Field("denounce_type")int denounceMediaType,
            @Field("fb_access_token") String fbAccessToken,
            @Field("fb_expiration_date") String fbExpirationDate,
            Callback<EpisodeMediaUploadResponse> callback);

    /**
     * Each map entry becomes one form field, so the caller alone decides which keys are sent.
     */
    @FormUrlEncoded
    @POST("/api/podcasts_updates/")
    public void loadPodcastsUpdates(@FieldMap Map<String, String> insecureParams,
                                    Callback<PodcastsUpdatesResponse> callback);

    /**
     * Uses the same FieldMap form as loadPodcastsUpdates; the reply lists podcasts and
     * subscriptions.
     */
    @FormUrlEncoded
    @POST("/api/load_remote_subscriptions/")
    public void loadRemoteSubscriptions(@FieldMap Map<String, String> insecureParams,
                                        Callback<RemoteSubscriptionsResponse> callback);

    @FormUrlEncoded
    @POST("/api/save_local_subscriptions/")
    public void saveLocalSubscriptions(@FieldMap Map<String, String> insecureParams,
                                       Callback<SaveSubscriptionsResponse> callback);
}

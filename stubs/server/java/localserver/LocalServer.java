/*
 * Local stand-in for the app's servers: one HTTP server on 127.0.0.1 for the app's API
 * (WeCastService, StaticService), the iTunes podcast search and the image URLs; it also serves
 * the RSS feeds and episode audio of its seed podcasts. Data is kept in memory (Store), loaded
 * from stubs/server/seed (or the "wecast.server.seed" system property) at start.
 */
package localserver;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * In-process: start(port) (0 = a free port), baseUrl(), stop(). Standalone: main [port], 8080 by
 * default.
 */
public class LocalServer {
    private static final String JSON = "application/json; charset=UTF-8";
    private static final String EPOCH = "19700101-000000";

    private final HttpServer http;
    private final ExecutorService executor;
    private final String baseUrl;
    private final Store store;
    private final Gson gson = Store.gson();
    private boolean log;

    private static class Answer {
        final int status;
        final String contentType;
        final byte[] body;

        Answer(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }
    }

    /** A request; is() matches a route and keeps the values of its "*" segments in args. */
    private static class Request {
        final String method;
        final String[] segments;
        final String query;
        final String contentType;
        final byte[] body;
        String[] args;

        Request(HttpExchange exchange) throws IOException {
            method = exchange.getRequestMethod();
            segments = exchange.getRequestURI().getRawPath().substring(1).split("/", -1);
            query = exchange.getRequestURI().getRawQuery();
            contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            body = exchange.getRequestBody().readAllBytes();
        }

        /**
         * "*" takes one path-decoded segment; the trailing slash must match too.
         */
        boolean is(String method, String pattern) {
            String[] parts = pattern.split("/", -1);
            if (!this.method.equals(method) || parts.length != segments.length) {
                return false;
            }
            List<String> values = new ArrayList<>();
            for (int i = 0; i < parts.length; i++) {
                if (parts[i].equals("*")) {
                    values.add(Http.pathDecode(segments[i]));
                } else if (!parts[i].equals(segments[i])) {
                    return false;
                }
            }
            args = values.toArray(new String[0]);
            return true;
        }

        long number(int index) {
            return Long.parseLong(args[index]);
        }

        String text() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    public static LocalServer start(int port) throws IOException {
        return new LocalServer(port, new File(System.getProperty("wecast.server.seed", "stubs/server/seed")));
    }

    private LocalServer(int port, File seed) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        baseUrl = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        store = new Store(seed, baseUrl);
        // Several threads, as addsubscription may fetch a feed from this same server.
        executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "local-server");
            thread.setDaemon(true);
            return thread;
        });
        http.setExecutor(executor);
        http.createContext("/", this::handle);
        http.start();
    }

    public String baseUrl() {
        return baseUrl;
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        LocalServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        server.log = true;
        System.out.println(server.baseUrl());
    }

    private void handle(HttpExchange exchange) throws IOException {
        Answer answer;
        try {
            Request request = new Request(exchange);
            if (request.is("POST", "api/addsubscription/")) {
                // The feed is fetched without holding the store.
                answer = addSubscription(Http.form(request.text()).get("feed_url"));
            } else {
                synchronized (store) {
                    answer = route(request);
                }
            }
        } catch (IllegalArgumentException e) {
            answer = message(400, "bad_request");
        } catch (Exception e) {
            e.printStackTrace();
            answer = message(500, "server_error");
        }
        if (log) {
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + answer.status);
        }
        exchange.getResponseHeaders().set("Content-Type", answer.contentType);
        exchange.sendResponseHeaders(answer.status, answer.body.length == 0 ? -1 : answer.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer.body);
        }
    }

    private Answer route(Request r) throws IOException {
        if (r.is("GET", "api/cultures/")) {
            List<Object> cultures = new ArrayList<>();
            for (String code : store.cultures) {
                cultures.add(map("code", code));
            }
            return json(200, map("cultures", cultures));
        }
        if (r.is("GET", "api/featured_podcasts/culture/*/")) {
            Store.Featured featured = store.featured.get(r.args[0]);
            List<Store.Podcast> podcasts = new ArrayList<>();
            for (long id : featured != null ? featured.podcastIds : new ArrayList<Long>()) {
                podcasts.add(store.podcasts.get(id));
            }
            return json(200, withPodcasts(podcasts, "top_count", featured != null ? featured.topCount : 0));
        }
        if (r.is("POST", "api/popular_subscriptions/culture/*/")) {
            return popularPodcasts(null, r.text());
        }
        if (r.is("POST", "api/popular_subscriptions/culture/*/after/*/")) {
            return popularPodcasts(r.number(1), r.text());
        }
        if (r.is("GET", "api/popular_episodes/culture/*/")) {
            return popularEpisodes(r.args[0], null);
        }
        if (r.is("GET", "api/popular_episodes/culture/*/after_podcast/*/episode/*/")) {
            return popularEpisodes(r.args[0], r.number(2));
        }
        // Search text comes URL-encoded twice: path-decoded by is(), then form-decoded here. Doc
        // ids are podcast ids (ascending) and episode ids (descending); an empty page keeps it.
        if (r.is("GET", "api/search_podcasts/*/") || r.is("GET", "api/search_podcasts/*/after_doc_id/*/")) {
            String docId = r.args.length > 1 ? r.args[1] : "";
            List<Store.Podcast> page = store.searchPodcasts(Http.formDecode(r.args[0]), docId.isEmpty() ? 0 : Long.parseLong(docId));
            return json(200, withPodcasts(page, "last_doc_id", page.isEmpty() ? docId : String.valueOf(page.get(page.size() - 1).id)));
        }
        if (r.is("GET", "api/search_episodes/*/") || r.is("GET", "api/search_episodes/*/after_doc_id/*/")) {
            String docId = r.args.length > 1 ? r.args[1] : "";
            List<Store.Episode> page = store.searchEpisodes(Http.formDecode(r.args[0]), docId.isEmpty() ? Long.MAX_VALUE : Long.parseLong(docId));
            return json(200, withEpisodes(page, "last_doc_id", page.isEmpty() ? docId : String.valueOf(page.get(page.size() - 1).id)));
        }
        if (r.is("GET", "api/podcast/*/episodes/published_before/*/limit/*/")) {
            return !store.podcasts.containsKey(r.number(0)) ? message(404, "podcast_not_found")
                    : json(200, map("episodes", store.publishedBefore(r.number(0), Http.date(r.args[1], "yyyy-MM-dd"), Integer.parseInt(r.args[2]))));
        }
        if (r.is("GET", "api/podcast/*/episodes/after_updates/*/publication/*/")) {
            return !store.podcasts.containsKey(r.number(0)) ? message(404, "podcast_not_found")
                    : json(200, map("episodes", store.updatedAfter(r.number(0), Http.date(r.args[1], "yyyy-MM-dd-HH-mm"), Http.date(r.args[2], "yyyy-MM-dd"))));
        }
        if (r.is("GET", "api/register_execution/podcast/*/episode/*/culture/*/duration/*/")) {
            Store.Episode episode = store.episode(r.number(0), r.number(1));
            if (episode == null) {
                return json(404, "episode_not_found");
            }
            store.executions.computeIfAbsent(r.args[2], culture -> new HashMap<>()).merge(episode.id, 1, Integer::sum);
            return json(200, episode.logoId > 0 ? "ok" : "requires_logo");
        }
        if (r.is("POST", "api/upload_episode_logo/")) {
            return uploadEpisodeLogo(Http.multipart(r.contentType, r.body));
        }
        if (r.is("GET", "api/podcast/*/episode/*/media_after/*/")) {
            return mediaAfter(r.number(0), r.number(1), Http.date(r.args[2], "yyyy-MM-dd-HH-mm-ss"));
        }
        if (r.is("GET", "api/episode_media_user/podcast/*/episode/*/media/*/")) {
            Store.Media media = store.media(r.number(0), r.number(1), r.number(2));
            Store.Account account = media != null ? store.accountById(media.userId) : null;
            if (account == null) {
                return message(404, "media_not_found");
            }
            // The profile link is the one the app opens for the frame's author.
            String picture = baseUrl + "api/image/" + account.pictureId + "/";
            return json(200, map("result", map("name", account.name != null ? account.name : account.email,
                    "image_url", picture, "fb_id", String.valueOf(account.id), "fb_picture_url", picture,
                    "fb_link", "https://www.facebook.com/profile.php?id=" + account.id)));
        }
        if (r.is("POST", "api/upload_episode_media/")) {
            return uploadMedia(Http.multipart(r.contentType, r.body));
        }
        if (r.is("POST", "api/delete_episode_media/") || r.is("POST", "api/denunciate_episode_media/")) {
            return changeMedia(r.segments[1].startsWith("delete"), Http.form(r.text()));
        }
        if (r.is("POST", "api/podcasts_updates/")) {
            return podcastsUpdates(Http.form(r.text()));
        }
        if (r.is("POST", "api/load_remote_subscriptions/") || r.is("POST", "api/save_local_subscriptions/")) {
            return sync(r.segments[1].startsWith("save"), Http.form(r.text()));
        }
        // The password comes in the form body, not in the path.
        if (r.is("POST", "api/user/login/*/")) {
            Store.Account account = store.accountByEmail(r.args[0]);
            return account == null ? message(404, "user_not_found")
                    : !account.password.equals(Http.form(r.text()).get("password")) ? message(401, "wrong_password")
                    : json(200, map("token", account.token, "confirmed", account.confirmed));
        }
        if (r.is("POST", "api/user/register/*/culture/*/")) {
            if (store.accountByEmail(r.args[0]) != null) {
                return message(401, "email_already_taken");
            }
            Store.Account account = store.newAccount(store.nextAccountId);
            account.email = r.args[0];
            account.password = Http.form(r.text()).get("password");
            account.culture = r.args[1];
            return json(200, map("token", account.token, "confirmed", account.confirmed));
        }
        if (r.is("GET", "api/user/recover_password/*/culture/*/")) {
            if (store.accountByEmail(r.args[0]) == null) {
                return message(404, "user_not_found");
            }
            // No mail leaves this machine; the request is only logged.
            System.out.println("Password recovery requested for " + r.args[0] + " (" + r.args[1] + ")");
            return message(200, "password_recovery_sent");
        }
        if (r.is("GET", "static/*/") && new File(store.seed, "rules/" + r.args[0]).isFile()
                && r.args[0].matches("wecasting-rules-.+\\.txt")) {
            return new Answer(200, "text/plain; charset=UTF-8", store.read("rules/" + r.args[0]).getBytes(StandardCharsets.UTF_8));
        }
        if (r.is("GET", "search")) {
            // Only term is read; the iTunes Search API also honours media, entity, country and
            // limit, which this stub ignores.
            return itunesSearch(Http.form(r.query).getOrDefault("term", ""));
        }
        if (r.is("GET", "api/image/*/") && store.images.containsKey(r.number(0))) {
            return new Answer(200, "image/png", store.images.get(r.number(0)));
        }
        if (r.is("GET", "feeds/*") && store.feed("feeds/" + r.args[0]) != null) {
            return new Answer(200, "application/rss+xml; charset=UTF-8", store.feed("feeds/" + r.args[0]).getBytes(StandardCharsets.UTF_8));
        }
        if (r.is("GET", "audio/*") && r.args[0].endsWith(".wav")) {
            return new Answer(200, "audio/wav", silentWav(2));
        }
        return message(404, "not_found");
    }

    /**
     * The body is a JSON string of the client's subscription ids, e.g. "3+8+15".
     */
    private Answer popularPodcasts(Long afterPodcastId, String body) {
        String ids = gson.fromJson(body, String.class);
        Set<Long> excluded = new HashSet<>();
        for (String id : ids != null && !ids.trim().isEmpty() ? ids.trim().split("\\+") : new String[0]) {
            excluded.add(Long.parseLong(id.trim()));
        }
        List<Store.Podcast> page = store.popularPodcasts(afterPodcastId, excluded);
        return json(200, withPodcasts(page, "last_podcast_id", page.isEmpty() ? (afterPodcastId != null ? afterPodcastId : 0) : page.get(page.size() - 1).id));
    }

    private Answer popularEpisodes(String culture, Long afterEpisodeId) {
        List<Store.Episode> page = store.popularEpisodes(culture, afterEpisodeId);
        Store.Episode last = page.isEmpty() ? null : page.get(page.size() - 1);
        Map<String, Object> answer = withEpisodes(page, "last_podcast_id", last != null ? last.podcastId : 0);
        answer.put("last_episode_id", last != null ? last.id : 0);
        return json(200, answer);
    }

    /**
     * Parallel lists, subscriptions[i] being the feed of podcasts[i], plus one more key.
     */
    private Map<String, Object> withPodcasts(List<Store.Podcast> podcasts, String key, Object value) {
        List<Store.Subscription> subscriptions = new ArrayList<>();
        for (Store.Podcast podcast : podcasts) {
            subscriptions.add(podcast.subscription);
        }
        return map("podcasts", podcasts, "subscriptions", subscriptions, key, value);
    }

    private Map<String, Object> withEpisodes(List<Store.Episode> episodes, String key, Object value) {
        List<Store.Podcast> podcasts = new ArrayList<>();
        for (Store.Episode episode : episodes) {
            if (!podcasts.contains(store.podcasts.get(episode.podcastId))) {
                podcasts.add(store.podcasts.get(episode.podcastId));
            }
        }
        Map<String, Object> answer = withPodcasts(podcasts, key, value);
        answer.put("episodes", episodes);
        return answer;
    }

    /**
     * A known feed URL answers its podcast; a new one is fetched and read into a new podcast.
     */
    private Answer addSubscription(String feedUrl) {
        Store.Podcast podcast;
        synchronized (store) {
            podcast = feedUrl != null ? store.podcastByFeed(feedUrl) : null;
        }
        boolean isNew = podcast == null;
        if (isNew) {
            Rss.Channel channel;
            try {
                channel = Rss.fetch(feedUrl);
            } catch (Rss.FeedException e) {
                return json(200, map("last_episodes", new ArrayList<>(), "message", e.getMessage(), "is_new_podcast", false));
            }
            synchronized (store) {
                podcast = store.podcastByFeed(feedUrl);
                if (podcast == null) {
                    podcast = store.addPodcast(channel, feedUrl);
                }
            }
        }
        synchronized (store) {
            return json(200, map("subscription", podcast.subscription, "podcast", podcast, "last_episodes",
                    store.publishedBefore(podcast.id, new Date(Long.MAX_VALUE), Store.LAST_EPISODES), "is_new_podcast", isNew));
        }
    }

    /**
     * Stores the logo unless the episode has one and replace_image is 0.
     */
    private Answer uploadEpisodeLogo(Map<String, byte[]> parts) {
        Store.Episode episode = store.episode(Long.parseLong(text(parts, "podcast_id")), Long.parseLong(text(parts, "episode_id")));
        if (episode == null || parts.get("image") == null) {
            return json(404, "episode_not_found");
        }
        if (episode.logoId > 0 && "0".equals(text(parts, "replace_image"))) {
            return json(200, "logo_exists");
        }
        episode.logoId = store.addImage(parts.get("image"));
        episode.updatedAt = Store.now();
        return json(200, "ok");
    }

    /**
     * The episode's frames changed after the given time, deleted ones included.
     */
    private Answer mediaAfter(long podcastId, long episodeId, Date after) {
        if (store.episode(podcastId, episodeId) == null) {
            return message(404, "episode_not_found");
        }
        List<Store.Media> medias = new ArrayList<>();
        for (Store.Media media : store.medias.values()) {
            if (media.podcastId == podcastId && media.episodeId == episodeId && media.updatedAt.after(after)) {
                medias.add(media);
            }
        }
        medias.sort(Comparator.comparing((Store.Media media) -> media.minute * 60 + media.second).thenComparing(media -> media.id));
        return json(200, map("episode_media", medias));
    }

    /**
     * A media id of 0 or less adds a frame by the Facebook account; an image part is stored and
     * its id replaces image_id.
     */
    private Answer uploadMedia(Map<String, byte[]> parts) {
        Store.Account account = store.account(null, text(parts, "fb_access_token"));
        if (account == null) {
            return mediaResult(401, null, "unauthorized");
        }
        long podcastId = Long.parseLong(text(parts, "podcast_id"));
        long episodeId = Long.parseLong(text(parts, "episode_id"));
        long mediaId = Long.parseLong(text(parts, "episode_media_id"));
        Store.Episode episode = store.episode(podcastId, episodeId);
        Store.Media media = mediaId > 0 ? store.media(podcastId, episodeId, mediaId) : new Store.Media();
        if (episode == null || media == null) {
            return mediaResult(404, null, "media_not_found");
        }
        if (mediaId <= 0) {
            media.id = store.nextMediaId++;
            media.userId = account.id;
            media.podcastId = podcastId;
            media.episodeId = episodeId;
            store.medias.put(media.id, media);
        }
        media.title = text(parts, "title");
        media.description = text(parts, "description");
        media.imageUrl = text(parts, "image_url");
        media.targetUrl = text(parts, "target_url");
        media.mediaType = text(parts, "media_type");
        media.minute = Integer.parseInt(text(parts, "minute"));
        media.second = Integer.parseInt(text(parts, "second"));
        media.imageId = parts.get("image") != null ? store.addImage(parts.get("image")) : Long.parseLong(text(parts, "image_id"));
        media.available = true;
        media.updatedAt = Store.now();
        store.refreshHasMedia(episode);
        return mediaResult(200, media, null);
    }

    /**
     * Deleting makes the frame unavailable for everyone; a report (by a Facebook account) is kept
     * with its type and leaves the frame as it is for others.
     */
    private Answer changeMedia(boolean delete, Map<String, String> form) {
        Store.Account account = store.account(null, form.get("fb_access_token"));
        if (!delete && account == null) {
            return mediaResult(401, null, "unauthorized");
        }
        Store.Media media = store.media(Long.parseLong(form.get("podcast_id")), Long.parseLong(form.get("episode_id")),
                Long.parseLong(form.get("episode_media_id")));
        if (media == null) {
            return mediaResult(404, null, "media_not_found");
        }
        if (delete) {
            media.available = false;
            media.updatedAt = Store.now();
            store.refreshHasMedia(store.episode(media.podcastId, media.episodeId));
        } else {
            media.denunciations.add(account.id + ":" + form.get("denounce_type"));
            media.denounced = true;
        }
        return mediaResult(200, media, null);
    }

    private Answer mediaResult(int status, Store.Media media, String message) {
        return json(status, map("result", map("episode_media_id", media != null ? media.id : 0,
                "image_id", media != null ? media.imageId : 0, "message", message)));
    }

    private static String text(Map<String, byte[]> parts, String name) {
        return parts.get(name) != null ? new String(parts.get(name), StandardCharsets.UTF_8).trim() : null;
    }

    /**
     * For each sid{i}: its podcast if changed after "pu", the subscription if changed after "su",
     * and the episodes published on or after ep{i}'s day that changed after eu{i}.
     */
    private Answer podcastsUpdates(Map<String, String> form) {
        Date podcastsUpdate = Http.date(form.getOrDefault("pu", EPOCH), "yyyyMMdd-HHmmss");
        Date subscriptionsUpdate = Http.date(form.getOrDefault("su", EPOCH), "yyyyMMdd-HHmmss");
        List<Store.Podcast> podcasts = new ArrayList<>();
        List<Store.Subscription> subscriptions = new ArrayList<>();
        List<Store.Episode> episodes = new ArrayList<>();
        for (int i = 0; i < Integer.parseInt(form.getOrDefault("count", "0")); i++) {
            Store.Subscription subscription = store.subscriptions.get(Long.parseLong(form.get("sid" + i)));
            if (subscription == null) {
                continue;
            }
            Store.Podcast podcast = store.podcasts.get(subscription.podcastId);
            if (podcast.updatedAt.after(podcastsUpdate) && !podcasts.contains(podcast)) {
                podcasts.add(podcast);
            }
            if (subscription.updatedAt.after(subscriptionsUpdate) && !subscriptions.contains(subscription)) {
                subscriptions.add(subscription);
            }
            Date day = Http.date(form.get("ep" + i), "yyyyMMdd");
            Date update = form.containsKey("eu" + i) ? Http.date(form.get("eu" + i), "yyyyMMdd-HHmmss") : null;
            for (Store.Episode episode : store.episodesOf(podcast.id)) {
                if (!episode.publicationDate.before(day) && (update == null || episode.updatedAt.after(update))) {
                    episodes.add(episode);
                }
            }
        }
        return json(200, map("podcasts", podcasts, "subscriptions", subscriptions, "episodes", episodes));
    }

    /**
     * load_remote_subscriptions answers the account's subscription states saved after
     * "last_sub_sync", with their podcasts; save_local_subscriptions stores sid{i}/ss{i} and
     * answers the ids it knows.
     */
    private Answer sync(boolean save, Map<String, String> form) {
        Store.Account account = store.account(form.get("wc_access_token"), form.get("fb_access_token"));
        if (account == null) {
            return message(401, "unauthorized");
        }
        if (save) {
            List<Long> saved = new ArrayList<>();
            for (int i = 0; i < Integer.parseInt(form.getOrDefault("count", "0")); i++) {
                Store.Subscription subscription = store.subscriptions.get(Long.parseLong(form.get("sid" + i)));
                if (subscription != null) {
                    store.setSubscribed(account, subscription, "1".equals(form.get("ss" + i)));
                    saved.add(subscription.id);
                }
            }
            return json(200, map("subscription_ids", saved));
        }
        Date since = Http.date(form.getOrDefault("last_sub_sync", EPOCH), "yyyyMMdd-HHmmss");
        List<Store.Podcast> podcasts = new ArrayList<>();
        List<Store.Subscription> subscriptions = new ArrayList<>();
        for (Store.Subscription state : account.states.values()) {
            if (state.syncUpdatedAt.after(since)) {
                podcasts.add(store.podcasts.get(state.podcastId));
                subscriptions.add(state);
            }
        }
        return json(200, map("podcasts", podcasts, "subscriptions", subscriptions));
    }

    /**
     * Directory entries whose collection or artist name holds every word of the term.
     */
    private Answer itunesSearch(String term) {
        List<Store.ITunesEntry> results = new ArrayList<>();
        // Every match is returned; the iTunes Search API returns at most 50 unless limit asks
        // otherwise.
        for (Store.ITunesEntry entry : store.itunes) {
            if (Store.matches(term, entry.collectionName + " " + entry.artistName)) {
                results.add(entry);
            }
        }
        return new Answer(200, "text/javascript; charset=utf-8",
                new Gson().toJson(map("resultCount", results.size(), "results", results)).getBytes(StandardCharsets.UTF_8));
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private Answer json(int status, Object value) {
        return new Answer(status, JSON, gson.toJson(value).getBytes(StandardCharsets.UTF_8));
    }

    private Answer message(int status, String message) {
        return json(status, map("message", message));
    }

    /**
     * PCM WAV of silence: 8 kHz, mono, 8-bit.
     */
    private static byte[] silentWav(int seconds) {
        int samples = 8000 * seconds;
        ByteBuffer wav = ByteBuffer.allocate(44 + samples).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples);
        byte[] silence = new byte[samples];
        Arrays.fill(silence, (byte) 128);
        return wav.put(silence).array();
    }
}

/*
 * Local stand-in for the app's servers: the server's data (podcasts, subscriptions, episodes,
 * WeCasting media, accounts, executions, images), kept in memory and loaded from seed/ at start.
 */
package localserver;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import javax.imageio.ImageIO;

/**
 * Records are shaped like the app's JSON objects (snake_case keys through gson()). Callers lock
 * on the store while they use it.
 */
class Store {
    static final int PAGE_SIZE = 4;
    static final int LAST_EPISODES = 30;
    static final long ITUNES_LOGO_ID = 12835024;

    static class Podcast {
        long id;
        String code, title, description;
        boolean descriptionIsHtml;
        String link;
        long logoId;
        double bgColorR, bgColorG, bgColorB;
        double titleColorR, titleColorG, titleColorB;
        double subtitleColorR, subtitleColorG, subtitleColorB;
        Date updatedAt;
        transient Subscription subscription;
    }

    /**
     * One per feed. subscribed and syncUpdatedAt are set only in an account's copy.
     */
    static class Subscription {
        long id, podcastId;
        String feedUrl;
        Boolean subscribed;
        Date syncUpdatedAt, updatedAt;
    }

    static class Episode {
        long id, podcastId;
        String title, description;
        boolean descriptionIsHtml;
        String url;
        Date publicationDate;
        int duration;
        boolean hasMedia;
        long logoId;
        boolean available;
        Date updatedAt;
    }

    static class Media {
        long id, userId, podcastId, episodeId;
        String title, description;
        long imageId;
        String imageUrl, targetUrl, mediaType;
        int minute, second;
        boolean available, locked, denounced;
        Date updatedAt;
        transient List<String> denunciations = new ArrayList<>();
    }

    static class Account {
        long id;
        String email, password, fbToken, name;
        boolean confirmed;
        String culture;
        // Seed accounts list the subscription ids they subscribe.
        List<Long> subscriptions;
        transient String token;
        transient long pictureId;
        // The account's subscription states by subscription id.
        transient Map<Long, Subscription> states = new LinkedHashMap<>();
    }

    static class Featured {
        int topCount;
        List<Long> podcastIds;
    }

    static class ITunesEntry {
        String artistName, collectionName, feedUrl;
    }

    private static class SeedPodcast {
        long id, subscriptionId, logoId;
        String code, feed;
        double[] bgColor;
    }

    final File seed;
    final String base;
    final Map<Long, Podcast> podcasts = new LinkedHashMap<>();
    final Map<Long, Subscription> subscriptions = new LinkedHashMap<>();
    // Each podcast's episodes, oldest first.
    final Map<Long, List<Episode>> episodes = new HashMap<>();
    final Map<Long, Media> medias = new LinkedHashMap<>();
    final List<Account> accounts = new ArrayList<>();
    // Executions by culture, then by episode id.
    final Map<String, Map<Long, Integer>> executions = new HashMap<>();
    final Map<Long, byte[]> images = new HashMap<>();
    final List<String> cultures;
    final Map<String, Featured> featured;
    final List<ITunesEntry> itunes;
    long nextPodcastId = 1, nextSubscriptionId = 1, nextMediaId = 1, nextAccountId = 1, nextImageId = 100;

    /**
     * The app's JSON: snake_case keys and "yyyy-MM-dd HH:mm:ss" dates in the default time zone.
     */
    static Gson gson() {
        return new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .registerTypeAdapter(Date.class, (JsonSerializer<Date>) (date, type, context) ->
                        new JsonPrimitive(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(date)))
                .create();
    }

    /**
     * Now, to the second: the dates the app sends back have that precision.
     */
    static Date now() {
        return new Date(System.currentTimeMillis() / 1000 * 1000);
    }

    Store(File seed, String base) throws IOException {
        this.seed = seed;
        this.base = base;
        Gson gson = gson();
        cultures = gson.fromJson(read("cultures.json"), new TypeToken<List<String>>() {}.getType());
        featured = gson.fromJson(read("featured.json"), new TypeToken<Map<String, Featured>>() {}.getType());
        itunes = new Gson().fromJson(read("itunes.json").replace("{base}", base), new TypeToken<List<ITunesEntry>>() {}.getType());
        images.put(ITUNES_LOGO_ID, png(new Color(0.6f, 0.2f, 0.8f)));

        List<SeedPodcast> seedPodcasts = gson.fromJson(read("podcasts.json"), new TypeToken<List<SeedPodcast>>() {}.getType());
        for (SeedPodcast seedPodcast : seedPodcasts) {
            try (InputStream in = new ByteArrayInputStream(feed(seedPodcast.feed).getBytes(StandardCharsets.UTF_8))) {
                addPodcast(Rss.parse(in), base + seedPodcast.feed, seedPodcast.id, seedPodcast.subscriptionId,
                        seedPodcast.code, seedPodcast.bgColor, seedPodcast.logoId);
            } catch (Rss.FeedException e) {
                throw new IOException("Seed feed " + seedPodcast.feed + ": " + e.getMessage());
            }
        }

        List<Media> seedMedias = gson.fromJson(read("media.json"), new TypeToken<List<Media>>() {}.getType());
        for (Media media : seedMedias) {
            media.available = true;
            media.updatedAt = now();
            media.denunciations = new ArrayList<>();
            medias.put(media.id, media);
            nextMediaId = Math.max(nextMediaId, media.id + 1);
            if (media.imageId > 0 && !images.containsKey(media.imageId)) {
                images.put(media.imageId, png(colorOf(media.imageId)));
            }
            refreshHasMedia(episode(media.podcastId, media.episodeId));
        }

        List<Account> seedAccounts = gson.fromJson(read("accounts.json"), new TypeToken<List<Account>>() {}.getType());
        for (Account account : seedAccounts) {
            addAccount(account);
            for (long subscriptionId : account.subscriptions) {
                setSubscribed(account, subscriptions.get(subscriptionId), true);
            }
        }
    }

    String read(String name) throws IOException {
        return new String(Files.readAllBytes(new File(seed, name).toPath()), StandardCharsets.UTF_8);
    }

    /**
     * A seed feed (path under seed/, e.g. "feeds/tech-talk.xml") with "{base}" resolved, or null.
     */
    String feed(String path) throws IOException {
        return new File(seed, path).isFile() ? read(path).replace("{base}", base) : null;
    }

    /**
     * Creates the podcast, its subscription and its episodes from a read feed. Episode ids are
     * podcastId * 1000 + 1, + 2, ... oldest first.
     */
    Podcast addPodcast(Rss.Channel channel, String feedUrl, long id, long subscriptionId, String code,
                       double[] bgColor, long logoId) {
        Date now = now();
        Podcast podcast = new Podcast();
        podcast.id = id;
        podcast.code = code;
        podcast.title = channel.title;
        podcast.description = channel.description != null ? channel.description : "";
        podcast.descriptionIsHtml = isHtml(podcast.description);
        podcast.link = channel.link;
        if (bgColor == null) {
            Color color = colorOf(channel.title.hashCode());
            bgColor = new double[] {color.getRed() / 255.0, color.getGreen() / 255.0, color.getBlue() / 255.0};
        }
        podcast.bgColorR = bgColor[0];
        podcast.bgColorG = bgColor[1];
        podcast.bgColorB = bgColor[2];
        podcast.titleColorR = podcast.titleColorG = podcast.titleColorB = 1;
        podcast.subtitleColorR = podcast.subtitleColorG = podcast.subtitleColorB = 0.9;
        podcast.logoId = logoId;
        images.put(logoId, png(new Color((float) bgColor[0], (float) bgColor[1], (float) bgColor[2])));
        nextImageId = Math.max(nextImageId, logoId + 1);
        podcast.updatedAt = now;

        Subscription subscription = new Subscription();
        subscription.id = subscriptionId;
        subscription.podcastId = id;
        subscription.feedUrl = feedUrl;
        subscription.updatedAt = now;
        podcast.subscription = subscription;

        List<Rss.Item> items = new ArrayList<>(channel.items);
        items.sort(Comparator.comparing(item -> item.pubDate != null ? item.pubDate : now));
        List<Episode> list = new ArrayList<>();
        for (Rss.Item item : items.subList(Math.max(0, items.size() - 999), items.size())) {
            Episode episode = new Episode();
            episode.id = id * 1000 + list.size() + 1;
            episode.podcastId = id;
            episode.title = item.title != null ? item.title : "";
            episode.description = item.description != null ? item.description : "";
            episode.descriptionIsHtml = isHtml(episode.description);
            episode.url = item.enclosureUrl;
            episode.publicationDate = item.pubDate != null ? item.pubDate : now;
            episode.duration = item.duration;
            episode.available = true;
            episode.updatedAt = now;
            list.add(episode);
        }

        podcasts.put(id, podcast);
        subscriptions.put(subscriptionId, subscription);
        episodes.put(id, list);
        nextPodcastId = Math.max(nextPodcastId, id + 1);
        nextSubscriptionId = Math.max(nextSubscriptionId, subscriptionId + 1);
        return podcast;
    }

    /**
     * A feed not seen before: new ids, a code from the title and a generated logo.
     */
    Podcast addPodcast(Rss.Channel channel, String feedUrl) {
        String code = plain(channel.title).replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
        return addPodcast(channel, feedUrl, nextPodcastId, nextSubscriptionId, code, null, nextImageId);
    }

    Podcast podcastByFeed(String feedUrl) {
        return podcasts.values().stream().filter(podcast -> podcast.subscription.feedUrl.equalsIgnoreCase(feedUrl)).findFirst().orElse(null);
    }

    List<Episode> episodesOf(long podcastId) {
        return episodes.getOrDefault(podcastId, new ArrayList<>());
    }

    Episode episode(long podcastId, long episodeId) {
        return episodesOf(podcastId).stream().filter(episode -> episode.id == episodeId).findFirst().orElse(null);
    }

    Media media(long podcastId, long episodeId, long mediaId) {
        Media media = medias.get(mediaId);
        return media != null && media.podcastId == podcastId && media.episodeId == episodeId ? media : null;
    }

    /**
     * Newest first, at most limit, published before the given day; the last day taken is
     * completed, so the next page (before that day) misses none of it.
     */
    List<Episode> publishedBefore(long podcastId, Date day, int limit) {
        List<Episode> result = new ArrayList<>();
        List<Episode> list = episodesOf(podcastId);
        for (int i = list.size() - 1; i >= 0; i--) {
            Episode episode = list.get(i);
            if (episode.publicationDate.before(day)) {
                if (result.size() >= limit && !day(episode.publicationDate).equals(day(result.get(result.size() - 1).publicationDate))) {
                    break;
                }
                result.add(episode);
            }
        }
        return result;
    }

    /**
     * Newest first: episodes changed at or after the given time and published on or after the day.
     */
    List<Episode> updatedAfter(long podcastId, Date time, Date day) {
        List<Episode> result = new ArrayList<>();
        List<Episode> list = episodesOf(podcastId);
        for (int i = list.size() - 1; i >= 0; i--) {
            if (!list.get(i).updatedAt.before(time) && !list.get(i).publicationDate.before(day)) {
                result.add(list.get(i));
            }
        }
        return result;
    }

    int subscribers(Podcast podcast) {
        int count = 0;
        for (Account account : accounts) {
            Subscription state = account.states.get(podcast.subscription.id);
            count += state != null && state.subscribed ? 1 : 0;
        }
        return count;
    }

    /**
     * All podcasts by subscribed accounts (then id), from after the anchor podcast, leaving out
     * the given subscription ids.
     */
    List<Podcast> popularPodcasts(Long afterPodcastId, Set<Long> excludedSubscriptionIds) {
        Map<Long, Integer> counts = new HashMap<>();
        for (Podcast podcast : podcasts.values()) {
            counts.put(podcast.id, subscribers(podcast));
        }
        List<Podcast> ranked = new ArrayList<>(podcasts.values());
        ranked.sort(Comparator.comparing((Podcast podcast) -> -counts.get(podcast.id)).thenComparing(podcast -> podcast.id));
        List<Podcast> page = new ArrayList<>();
        for (Podcast podcast : after(ranked, afterPodcastId, podcast -> podcast.id)) {
            if (page.size() < PAGE_SIZE && !excludedSubscriptionIds.contains(podcast.subscription.id)) {
                page.add(podcast);
            }
        }
        return page;
    }

    /**
     * Available episodes by executions in the culture (then newest), from after the anchor episode.
     */
    List<Episode> popularEpisodes(String culture, Long afterEpisodeId) {
        Map<Long, Integer> counts = executions.getOrDefault(culture, new HashMap<>());
        List<Episode> ranked = new ArrayList<>();
        for (List<Episode> list : episodes.values()) {
            list.stream().filter(episode -> episode.available).forEach(ranked::add);
        }
        ranked.sort(Comparator.comparing((Episode episode) -> -counts.getOrDefault(episode.id, 0))
                .thenComparing(episode -> episode.publicationDate, Comparator.reverseOrder())
                .thenComparing(episode -> episode.id));
        List<Episode> rest = after(ranked, afterEpisodeId, episode -> episode.id);
        return new ArrayList<>(rest.subList(0, Math.min(PAGE_SIZE, rest.size())));
    }

    /**
     * The items after the one with the anchor id: all without an anchor, none for an unknown one.
     */
    private static <T> List<T> after(List<T> ranked, Long anchorId, Function<T, Long> id) {
        if (anchorId == null) {
            return ranked;
        }
        for (int i = 0; i < ranked.size(); i++) {
            if (id.apply(ranked.get(i)).equals(anchorId)) {
                return ranked.subList(i + 1, ranked.size());
            }
        }
        return new ArrayList<>();
    }

    /**
     * Podcasts whose title or description holds every word, by id after the given doc id.
     */
    List<Podcast> searchPodcasts(String text, long afterDocId) {
        List<Podcast> page = new ArrayList<>();
        for (Podcast podcast : podcasts.values()) {
            if (podcast.id > afterDocId && page.size() < PAGE_SIZE && matches(text, podcast.title + " " + podcast.description)) {
                page.add(podcast);
            }
        }
        return page;
    }

    /**
     * Available episodes whose title or description holds every word, by id descending, below
     * the given doc id.
     */
    List<Episode> searchEpisodes(String text, long beforeDocId) {
        List<Episode> found = new ArrayList<>();
        for (List<Episode> list : episodes.values()) {
            list.stream().filter(episode -> episode.available && episode.id < beforeDocId
                    && matches(text, episode.title + " " + episode.description)).forEach(found::add);
        }
        found.sort(Comparator.comparing((Episode episode) -> episode.id).reversed());
        return new ArrayList<>(found.subList(0, Math.min(PAGE_SIZE, found.size())));
    }

    /**
     * Accent- and case-insensitive; an empty text matches nothing.
     */
    static boolean matches(String text, String content) {
        String[] words = plain(text).trim().split("\\s+");
        String plainContent = plain(content);
        for (String word : words) {
            if (word.isEmpty() || !plainContent.contains(word)) {
                return false;
            }
        }
        return true;
    }

    static String plain(String text) {
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
    }


    /**
     * has_media follows the episode's available media; a change updates the episode.
     */
    void refreshHasMedia(Episode episode) {
        boolean hasMedia = medias.values().stream().anyMatch(media -> media.available
                && media.podcastId == episode.podcastId && media.episodeId == episode.id);
        if (hasMedia != episode.hasMedia) {
            episode.hasMedia = hasMedia;
            episode.updatedAt = now();
        }
    }

    Account newAccount(long id) {
        Account account = new Account();
        account.id = id;
        return addAccount(account);
    }

    private Account addAccount(Account account) {
        account.token = UUID.randomUUID().toString().replace("-", "");
        account.pictureId = addImage(png(colorOf(account.id * 7919)));
        account.states = new LinkedHashMap<>();
        accounts.add(account);
        nextAccountId = Math.max(nextAccountId, account.id + 1);
        return account;
    }

    Account accountByEmail(String email) {
        return accounts.stream().filter(account -> account.email != null && account.email.equalsIgnoreCase(email)).findFirst().orElse(null);
    }

    Account accountById(long id) {
        return accounts.stream().filter(account -> account.id == id).findFirst().orElse(null);
    }

    /**
     * The caller of a sync or WeCasting request: by the app's own token, or by a Facebook token,
     * whose account is created on first use. Null without a valid token.
     */
    Account account(String wcToken, String fbToken) {
        boolean facebook = fbToken != null && !fbToken.isEmpty();
        Account account = accounts.stream().filter(known -> wcToken != null && wcToken.equals(known.token)
                || facebook && fbToken.equals(known.fbToken)).findFirst().orElse(null);
        if (account == null && facebook) {
            account = newAccount(nextAccountId);
            account.fbToken = fbToken;
            account.name = "Facebook user " + account.id;
        }
        return account;
    }

    void setSubscribed(Account account, Subscription subscription, boolean subscribed) {
        Subscription state = new Subscription();
        state.id = subscription.id;
        state.podcastId = subscription.podcastId;
        state.feedUrl = subscription.feedUrl;
        state.updatedAt = subscription.updatedAt;
        state.subscribed = subscribed;
        state.syncUpdatedAt = now();
        account.states.put(subscription.id, state);
    }

    long addImage(byte[] bytes) {
        images.put(nextImageId, bytes);
        return nextImageId++;
    }

    static boolean isHtml(String text) {
        return text.matches("(?s).*<[a-zA-Z/][^>]*>.*");
    }

    static String day(Date date) {
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(date);
    }

    static Color colorOf(long seed) {
        return Color.getHSBColor((seed * 0.618034f) % 1f, 0.55f, 0.7f);
    }

    /**
     * A 120x120 PNG of one colour.
     */
    static byte[] png(Color color) {
        BufferedImage image = new BufferedImage(120, 120, BufferedImage.TYPE_INT_RGB);
        Graphics graphics = image.getGraphics();
        graphics.setColor(color);
        graphics.fillRect(0, 0, 120, 120);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }
}

// Part of the small stand-in for the outside web services (stubs/web-services), written for this program from its callers; not the real services.
package stubs.webservices;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * A small film list answering the calls the program's film autofill source makes
 * (TheMovieDBSourceBase and its movie source), in the shape of that service's API version 3:
 * <ul>
 * <li>{@code GET /3/search/movie?query=...&api_key=...&language=...}: the films whose title
 * contains the query, ignoring case: {@code page, total_results, total_pages, results} with
 * {@code id, title, original_title, release_date, overview, poster_path, backdrop_path,
 * vote_average};</li>
 * <li>{@code GET /3/movie/<id>?api_key=...&append_to_response=credits,videos}: the film with
 * {@code tagline, runtime, genres, credits (cast, crew), videos};</li>
 * <li>{@code GET /3/movie/<id>/images?api_key=...}: {@code id, posters, backdrops}, each a list
 * of {@code file_path};</li>
 * <li>{@code GET /t/p/<size>/<file>.png}: a plain picture for every image path (the image
 * server), {@code w92} small, other sizes larger.</li>
 * </ul>
 * The API key is the system property {@code stub.web.tmdb_key}, else {@code stand-in}; another key
 * gets 401 with status_code 7. Answers are in English whatever the language asked.
 */
class Films {

    /** id, title, release date, runtime, rating, genres, director, cast, tagline, overview. */
    private static final String[][] FILMS = {
            {"1001", "The Kid", "1921-02-06", "68", "7.9", "Comedy,Drama", "Charles Chaplin", "Charles Chaplin,Jackie Coogan,Edna Purviance",
                    "6 reels of joy.", "A tramp cares for an abandoned child, until the authorities try to take him away."},
            {"1002", "Nosferatu", "1922-03-04", "94", "7.8", "Horror,Fantasy", "F. W. Murnau", "Max Schreck,Gustav von Wangenheim,Greta Schroeder",
                    "A symphony of horror.", "An estate agent travels to the castle of a strange count who has bought a house in his town."},
            {"1003", "Safety Last!", "1923-04-01", "70", "8.1", "Comedy,Thriller", "Fred C. Newmeyer", "Harold Lloyd,Mildred Davis,Bill Strother",
                    "Look out for the clock.", "A young man climbs the outside of a department store to win the money he needs to marry."},
            {"1004", "Sherlock Jr.", "1924-04-21", "45", "8.2", "Comedy,Fantasy", "Buster Keaton", "Buster Keaton,Kathryn McGuire,Joe Keaton",
                    "A dream of detection.", "A film projectionist who wants to be a detective dreams himself into the film he is showing."},
            {"1005", "The General", "1926-12-31", "78", "8.1", "Action,Comedy", "Buster Keaton", "Buster Keaton,Marion Mack,Glen Cavender",
                    "The locomotive chase.", "A railway engineer chases the stolen locomotive that carries the woman he loves."},
            {"1006", "Metropolis", "1927-01-10", "153", "8.3", "Drama,Science Fiction", "Fritz Lang", "Brigitte Helm,Alfred Abel,Gustav Froehlich",
                    "The city of the future.", "In a divided city of the future, the son of its ruler falls for a woman of the workers below."},
    };

    private static final Pattern MOVIE = Pattern.compile("^/3/movie/(\\d+)(/images)?$");

    private final String key = System.getProperty("stub.web.tmdb_key", "stand-in");

    static boolean handles(String path) {
        return path.startsWith("/3/") || path.startsWith("/t/p/");
    }

    void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (path.startsWith("/t/p/")) {
            image(ex, path);
            return;
        }
        Map<String, String> q = WebServices.query(ex.getRequestURI().getRawQuery());
        // Only the api_key parameter counts; a bearer token in the Authorization header, which
        // TMDB also accepts, is refused here with 401.
        if (!key.equals(q.get("api_key"))) {
            JsonObject error = new JsonObject();
            error.addProperty("status_code", 7);
            error.addProperty("status_message", "Invalid API key: You must be granted a valid key.");
            error.addProperty("success", false);
            send(ex, 401, "application/json", error.toString().getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (path.equals("/3/search/movie")) {
            String query = q.getOrDefault("query", "").toLowerCase(Locale.ROOT).trim();
            JsonArray results = new JsonArray();
            for (String[] f : FILMS) {
                if (!query.isEmpty() && f[1].toLowerCase(Locale.ROOT).contains(query)) {
                    results.add(summary(f));
                }
            }
            JsonObject o = new JsonObject();
            // Results always come as one page; TMDB pages them, 20 to a page, and honours a page
            // parameter.
            o.addProperty("page", 1);
            o.add("results", results);
            o.addProperty("total_results", results.size());
            o.addProperty("total_pages", 1);
            send(ex, 200, "application/json", o.toString().getBytes(StandardCharsets.UTF_8));
            return;
        }
        Matcher m = MOVIE.matcher(path);
        String[] film = m.matches() ? find(m.group(1)) : null;
        if (film == null) {
            JsonObject error = new JsonObject();
            error.addProperty("status_code", 34);
            error.addProperty("status_message", "The resource you requested could not be found.");
            error.addProperty("success", false);
            send(ex, 404, "application/json", error.toString().getBytes(StandardCharsets.UTF_8));
            return;
        }
        JsonObject o = m.group(2) != null ? images(film) : details(film, q.getOrDefault("append_to_response", ""));
        send(ex, 200, "application/json", o.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String[] find(String id) {
        for (String[] f : FILMS) {
            if (f[0].equals(id)) {
                return f;
            }
        }
        return null;
    }

    private static JsonObject summary(String[] f) {
        JsonObject o = new JsonObject();
        o.addProperty("id", Integer.parseInt(f[0]));
        o.addProperty("title", f[1]);
        o.addProperty("original_title", f[1]);
        o.addProperty("release_date", f[2]);
        o.addProperty("overview", f[9]);
        o.addProperty("poster_path", "/poster" + f[0] + ".png");
        o.addProperty("backdrop_path", "/backdrop" + f[0] + ".png");
        o.addProperty("vote_average", Double.parseDouble(f[4]));
        o.addProperty("original_language", "en");
        return o;
    }

    private static JsonObject details(String[] f, String append) {
        JsonObject o = summary(f);
        o.addProperty("tagline", f[8]);
        o.addProperty("runtime", Integer.parseInt(f[3]));
        o.addProperty("status", "Released");
        JsonArray genres = new JsonArray();
        int n = 1;
        for (String g : f[5].split(",")) {
            JsonObject genre = new JsonObject();
            // TMDB genre ids are fixed across films, but here they are numbered from 1 within each
            // film, so Comedy is 1 for The Kid and 2 for The General.
            genre.addProperty("id", n++);
            genre.addProperty("name", g);
            genres.add(genre);
        }
        o.add("genres", genres);
        if (append.contains("credits")) {
            JsonObject credits = new JsonObject();
            JsonArray cast = new JsonArray();
            int order = 0;
            for (String name : f[7].split(",")) {
                // Cast entries carry only name and order; TMDB's also have fields such as id,
                // character and profile_path.
                JsonObject c = new JsonObject();
                c.addProperty("name", name);
                c.addProperty("order", order++);
                cast.add(c);
            }
            credits.add("cast", cast);
            JsonArray crew = new JsonArray();
            JsonObject director = new JsonObject();
            director.addProperty("name", f[6]);
            director.addProperty("job", "Director");
            director.addProperty("department", "Directing");
            crew.add(director);
            credits.add("crew", crew);
            o.add("credits", credits);
        }
        if (append.contains("videos")) {
            JsonObject videos = new JsonObject();
            // The video list is always empty.
            videos.add("results", new JsonArray());
            o.add("videos", videos);
        }
        return o;
    }

    private static JsonObject images(String[] f) {
        JsonObject o = new JsonObject();
        o.addProperty("id", Integer.parseInt(f[0]));
        JsonArray posters = new JsonArray();
        // Entries carry only file_path; TMDB's image entries also have width, height, aspect_ratio
        // and language fields.
        for (String name : new String[]{"/poster" + f[0] + ".png", "/poster" + f[0] + "b.png"}) {
            JsonObject p = new JsonObject();
            p.addProperty("file_path", name);
            posters.add(p);
        }
        o.add("posters", posters);
        JsonArray backdrops = new JsonArray();
        JsonObject b = new JsonObject();
        b.addProperty("file_path", "/backdrop" + f[0] + ".png");
        backdrops.add(b);
        o.add("backdrops", backdrops);
        return o;
    }

    /** A plain picture: posters upright, backdrops wide, coloured by the file name. */
    private static void image(HttpExchange ex, String path) throws IOException {
        String[] parts = path.substring("/t/p/".length()).split("/", 2);
        if (parts.length < 2 || !parts[1].endsWith(".png")) {
            send(ex, 404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        // Any size other than w92, original included, gives a 300-pixel-wide picture, while TMDB
        // serves each named width and the full image for original.
        int width = "w92".equals(parts[0]) ? 92 : 300;
        boolean backdrop = parts[1].startsWith("backdrop");
        int height = backdrop ? width * 9 / 16 : width * 3 / 2;
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.getHSBColor((parts[1].hashCode() & 0xff) / 255f, 0.5f, 0.8f));
        g.fillRect(0, 0, width, height);
        g.setColor(Color.WHITE);
        g.drawRect(4, 4, width - 9, height - 9);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        send(ex, 200, "image/png", out.toByteArray());
    }

    private static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type.startsWith("image/") ? type : type + "; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(bytes);
            }
        }
    }
}

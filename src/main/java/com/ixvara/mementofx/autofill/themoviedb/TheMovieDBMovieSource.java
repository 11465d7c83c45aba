/*
 * Turns themoviedb.org film data into autofill products in two steps. search fetches the list for
 * the typed text and builds a MovieProduct per film from the values the list already has: titles,
 * overview, release date, year, rating and poster path. parseExtraResult then adds to the chosen
 * product the values only the details answer has. listDesktopSourceFields offers those value keys,
 * with special field types that convert the release date and picture paths for date and image
 * fields.
 */
package com.ixvara.mementofx.autofill.themoviedb;

import com.google.api.client.http.HttpResponse;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.ixvara.droidbase.autofill.AutoFillSourceField;
import com.ixvara.droidbase.autofill.AutofillRules;
import com.ixvara.droidbase.autofill.SourceProduct;
import com.ixvara.mementofx.fields.DateBaseFieldController;
import com.ixvara.mementofx.fields.FieldControllerBase;
import com.ixvara.mementofx.fields.ImageFieldController;
import com.ixvara.mementofx.utils.HttpClientHelper;
import com.ixvara.mementofx.utils.TextUtils;
import com.ixvara.resources.CommonStrings;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javafx.util.StringConverter;

import org.apache.commons.lang3.StringUtils;

/**
 * Films of themoviedb.org: the search finds films by title; the chosen film's details (runtime,
 * genres, director, cast, tagline) and pictures come with the extra request. Values are keyed by
 * the names of the service's answer; pictures are kept as the service's image paths and given to
 * image fields as addresses.
 */
public class TheMovieDBMovieSource extends TheMovieDBSourceBase {

    @Override
    public String getCode() {
        return "themoviedb_movie";
    }

    @Override
    public String getFullTitle(String separator) {
        // E.g. separator " - " gives the source title, then " - ", then the localized movies
        // label.
        return getTitle() + separator + CommonStrings.getString("autofill.themoviedb.movies");
    }

    @Override
    protected String getType() {
        return "movie";
    }

    @Override
    public StringConverter<AutoFillSourceField> getSourceFieldTitleConverter() {
        // Each key is titled by its localized string, e.g. key "runtime" by
        // "autofill.themoviedb.runtime", so every listed key needs such a string.
        return TextUtils.creteStringConverter(f -> CommonStrings.getString("autofill.themoviedb." + f.getKey()));
    }

    @Override
    public List<AutoFillSourceField> listDesktopSourceFields(AutofillRules rules) {
        List<AutoFillSourceField> fields = new ArrayList<>();
        // Keys as the products store them. "year" and the details keys (runtime, genres, director,
        // cast, tagline) get values only from MovieProduct or parseExtraResult.
        for (String key : Arrays.asList("title", "original_title", "overview", "tagline", "year", "runtime", "vote_average", "genres", "director", "cast")) {
            fields.add(new AutoFillSourceField(key));
        }
        // Kept apart from the plain keys because it converts the stored text to a Date and is
        // allowed only for date fields.
        fields.add(new ReleaseDateField());
        fields.add(new ImageSourceField("poster_path"));
        fields.add(new ImageSourceField("posters"));
        fields.add(new ImageSourceField("backdrops"));
        return fields;
    }

    /**
     * A failed search (status other than success) gives no films.
     */
    @Override
    public List<SourceProduct> search(String query, String queryFormat, SourceExecutionContext executionContext) throws IOException {
        // The address comes from getQueryURL with a null app id.
        HttpResponse response = HttpClientHelper.get(getQueryURL(query, null, executionContext));
        // The finally disconnects the response on every path, including the early returns and a
        // JSON parse error.
        try {
            if (!response.isSuccessStatusCode()) {
                return Collections.emptyList();
            }
            // Gson gives null for an empty body and leaves results null when the answer has no
            // such key; both mean no films.
            SearchResult result = new Gson().fromJson(response.parseAsString(), SearchResult.class);
            if (result == null || result.results == null) {
                return Collections.emptyList();
            }
            // One product per film in the order of the answer, e.g. three results give three
            // suggestions.
            return result.results.stream().map(MovieProduct::new).collect(Collectors.toList());
        } finally {
            response.disconnect();
        }
    }

    @Override
    protected void parseExtraResult(String result, SourceProduct product) {
        // Reads the answer of the extra request for the chosen film; an empty answer leaves the
        // product as search built it.
        Details details = new Gson().fromJson(result, Details.class);
        if (details == null) {
            return;
        }
        // Each value is added only when present and non-empty, so a film without tagline or
        // credits simply lacks those keys.
        if (StringUtils.isNotEmpty(details.tagline)) product.addValue("tagline", details.tagline);
        if (details.runtime != null) product.addValue("runtime", details.runtime);
        if (details.genres != null && !details.genres.isEmpty()) {
            // Genre names are joined by ", ", e.g. genres Drama and Crime give "Drama, Crime".
            product.addValue("genres", details.genres.stream().map(g -> g.name).collect(Collectors.joining(", ")));
        }
        if (details.credits != null) {
            if (details.credits.cast != null && !details.credits.cast.isEmpty()) {
                product.addValue("cast", details.credits.cast.stream().map(c -> c.name).collect(Collectors.joining(", ")));
            }
            if (details.credits.crew != null) {
                // Takes only crew whose job is exactly "Director". Several directors are joined
                // like the cast, and none leaves the key unset.
                String directors = details.credits.crew.stream().filter(c -> "Director".equals(c.job)).map(c -> c.name).collect(Collectors.joining(", "));
                if (!directors.isEmpty()) product.addValue("director", directors);
            }
        }
    }

    /**
     * Gson models of the service's JSON; fields are matched by name, with SerializedName for the
     * underscored keys.
     */
    private static class SearchResult {
        List<Movie> results;
    }

    private static class Movie {
        String id;
        String title;
        @SerializedName("original_title")
        String originalTitle;
        @SerializedName("release_date")
        String releaseDate;
        String overview;
        @SerializedName("poster_path")
        String posterPath;
        @SerializedName("vote_average")
        Double voteAverage;
    }

    private static class Details {
        String tagline;
        Integer runtime;
        List<Named> genres;
        Credits credits;
    }

    private static class Credits {
        List<Named> cast;
        List<Named> crew;
    }

    private static class Named {
        String name;
        String job;
    }

    /**
     * One film found: the thumbnail is its poster, the hint its year and overview.
     */
    public static class MovieProduct extends SourceProduct {
        MovieProduct(Movie movie) {
            setId(movie.id);
            addValue("title", movie.title);
            addValue("original_title", movie.originalTitle);
            addValue("overview", movie.overview);
            if (StringUtils.isNotEmpty(movie.releaseDate)) {
                addValue("release_date", movie.releaseDate);
                // The first four characters of the date, e.g. "1999-03-31" gives "1999".
                addValue("year", StringUtils.left(movie.releaseDate, 4));
            }
            if (movie.voteAverage != null) addValue("vote_average", movie.voteAverage);
            if (StringUtils.isNotEmpty(movie.posterPath)) addValue("poster_path", movie.posterPath);
        }

        @Override
        public String getTitle() {
            return (String) getValues().get("title");
        }

        @Override
        public String getImageURL() {
            String poster = (String) getValues().get("poster_path");
            // Calls imageUrl with "w92" and the poster path; a film without a poster gives null.
            return poster != null ? imageUrl("w92", poster) : null;
        }

        @Override
        public String getHint() {
            // Missing parts are dropped before joining. Year "1999" with no overview gives "1999",
            // and neither part gives an empty string.
            return StringUtils.joinWith(" · ", Arrays.stream(new Object[]{getValues().get("year"), getValues().get("overview")})
                    .filter(v -> v != null).toArray());
        }
    }

    /**
     * The release date ("yyyy-MM-dd") for date fields.
     */
    private static class ReleaseDateField extends AutoFillSourceField {
        ReleaseDateField() {
            super("release_date");
        }

        @Override
        public boolean isAllowed(FieldControllerBase controller) {
            return controller instanceof DateBaseFieldController;
        }

        @Override
        public Object getValue(SourceProduct product) {
            Object date = super.getValue(product);
            try {
                // A new SimpleDateFormat per call, since instances are not thread-safe.
                // "1999-03-31" gives that day at midnight in the default zone; an unparsable text
                // gives null.
                return date != null ? new SimpleDateFormat("yyyy-MM-dd").parse(date.toString()) : null;
            } catch (ParseException e) {
                return null;
            }
        }
    }

    /**
     * Pictures (one image path, or several separated by commas) for image fields, as addresses.
     */
    private static class ImageSourceField extends AutoFillSourceField {
        ImageSourceField(String key) {
            super(key);
        }

        @Override
        public boolean isAllowed(FieldControllerBase controller) {
            return controller instanceof ImageFieldController;
        }

        @Override
        public Object getValue(SourceProduct product) {
            Object paths = super.getValue(product);
            // Each comma-separated path is trimmed, turned into an address by imageUrl with
            // "w500", then rejoined with commas, so two paths give two addresses.
            return paths == null ? null : Arrays.stream(paths.toString().split(","))
                    .map(p -> imageUrl("w500", p.trim()))
                    .collect(Collectors.joining(","));
        }
    }
}

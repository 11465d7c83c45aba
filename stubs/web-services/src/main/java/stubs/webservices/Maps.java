// Part of the small stand-in for the outside web services (stubs/web-services), written for this program from its callers; not the real services.
package stubs.webservices;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The map services the program's map views (GMapsFX) and its geocoding (the Google Maps services
 * client) call, as far as they use them:
 * <ul>
 * <li>{@code /maps/api/js}: a map script offering the {@code google.maps} objects GMapsFX makes and
 * calls (Map, LatLng, LatLngBounds, Marker, InfoWindow, events, projection). It draws a plain map:
 * a grid of meridians and parallels, the names of the places below, the markers where the program
 * puts them and their info windows; drag to pan, wheel or the +/- buttons to zoom.</li>
 * <li>{@code /maps/api/geocode/json}: {@code address=} finds the places below whose name and
 * address hold every word; {@code latlng=} gives the places within 100 km, nearest first, or else
 * the point itself named by its coordinates.</li>
 * </ul>
 */
final class Maps {

    record Place(String name, String address, double lat, double lng, boolean landmark) {
    }

    /**
     * Geocoding here only ever finds these fixed places, or a bare point for latlng, while
     * Google's geocoder covers addresses worldwide.
     */
    static final List<Place> PLACES = List.of(
            new Place("Paris", "Paris, France", 48.8566, 2.3522, false),
            new Place("Eiffel Tower", "Eiffel Tower, Champ de Mars, 75007 Paris, France", 48.8584, 2.2945, true),
            new Place("London", "London, UK", 51.5072, -0.1276, false),
            new Place("Big Ben", "Big Ben, Westminster, London SW1A 0AA, UK", 51.5007, -0.1246, true),
            new Place("Berlin", "Berlin, Germany", 52.5200, 13.4050, false),
            new Place("Brandenburg Gate", "Brandenburg Gate, Pariser Platz, 10117 Berlin, Germany", 52.5163, 13.3777, true),
            new Place("Madrid", "Madrid, Spain", 40.4168, -3.7038, false),
            new Place("Rome", "Rome, Italy", 41.9028, 12.4964, false),
            new Place("Colosseum", "Colosseum, Piazza del Colosseo, 00184 Rome, Italy", 41.8902, 12.4922, true),
            new Place("Vienna", "Vienna, Austria", 48.2082, 16.3738, false),
            new Place("Prague", "Prague, Czechia", 50.0755, 14.4378, false),
            new Place("Warsaw", "Warsaw, Poland", 52.2297, 21.0122, false),
            new Place("Stockholm", "Stockholm, Sweden", 59.3293, 18.0686, false),
            new Place("Moscow", "Moscow, Russia", 55.7558, 37.6173, false),
            new Place("Red Square", "Red Square, Moscow, Russia, 109012", 55.7539, 37.6208, true),
            new Place("Istanbul", "Istanbul, Türkiye", 41.0082, 28.9784, false),
            new Place("Cairo", "Cairo, Egypt", 30.0444, 31.2357, false),
            new Place("Nairobi", "Nairobi, Kenya", -1.2921, 36.8219, false),
            new Place("Cape Town", "Cape Town, South Africa", -33.9249, 18.4241, false),
            new Place("Dubai", "Dubai, United Arab Emirates", 25.2048, 55.2708, false),
            new Place("Mumbai", "Mumbai, Maharashtra, India", 19.0760, 72.8777, false),
            new Place("Beijing", "Beijing, China", 39.9042, 116.4074, false),
            new Place("Tokyo", "Tokyo, Japan", 35.6762, 139.6503, false),
            new Place("Singapore", "Singapore", 1.3521, 103.8198, false),
            new Place("Sydney", "Sydney NSW, Australia", -33.8688, 151.2093, false),
            new Place("Sydney Opera House", "Sydney Opera House, Bennelong Point, Sydney NSW 2000, Australia", -33.8568, 151.2153, true),
            new Place("New York", "New York, NY, USA", 40.7128, -74.0060, false),
            new Place("Statue of Liberty", "Statue of Liberty, New York, NY 10004, USA", 40.6892, -74.0445, true),
            new Place("Chicago", "Chicago, IL, USA", 41.8781, -87.6298, false),
            new Place("San Francisco", "San Francisco, CA, USA", 37.7749, -122.4194, false),
            new Place("Mexico City", "Mexico City, CDMX, Mexico", 19.4326, -99.1332, false),
            new Place("Rio de Janeiro", "Rio de Janeiro, RJ, Brazil", -22.9068, -43.1729, false),
            new Place("Buenos Aires", "Buenos Aires, Argentina", -34.6037, -58.3816, false));

    private Maps() {
    }

    // ---- geocoder ----

    static String geocode(Map<String, String> q) {
        // The key, language, region and other request parameters are never read, while Google's
        // geocoder needs a key and answers REQUEST_DENIED without one.
        List<Place> found = new ArrayList<>();
        String status = "OK";
        if (q.get("address") != null && !q.get("address").isBlank()) {
            // A place matches when its lower-cased name plus address contains each word as a
            // substring, unlike Google's looser matching. For example, "paris" finds Paris, the
            // Eiffel Tower (its address says Paris) and the Brandenburg Gate (Pariser Platz).
            String[] words = q.get("address").toLowerCase(Locale.ROOT).split("[\\s,]+");
            for (Place p : PLACES) {
                String text = (p.name() + " " + p.address()).toLowerCase(Locale.ROOT);
                boolean all = true;
                for (String w : words) {
                    all &= w.isEmpty() || text.contains(w);
                }
                if (all) {
                    found.add(p);
                }
            }
        } else if (q.get("latlng") != null && q.get("latlng").matches("\\s*-?[\\d.]+\\s*,\\s*-?[\\d.]+\\s*")) {
            String[] ll = q.get("latlng").split(",");
            double lat = Double.parseDouble(ll[0].trim());
            double lng = Double.parseDouble(ll[1].trim());
            // Reverse geocoding here gives at most three listed places within 100 km, nearest
            // first. Google's reverse geocoding returns the addresses at the point itself, from
            // street level up to country.
            PLACES.stream().filter(p -> distanceKm(p, lat, lng) <= 100)
                    .sorted(Comparator.comparingDouble(p -> distanceKm(p, lat, lng)))
                    .limit(3).forEach(found::add);
            if (found.isEmpty()) {
                // far from every listed place: the point itself, named by its coordinates
                found.add(new Place(String.format(Locale.ROOT, "%.5f, %.5f", lat, lng), String.format(Locale.ROOT, "%.5f, %.5f", lat, lng), lat, lng, true));
            }
        } else {
            status = "INVALID_REQUEST";
        }

        JsonArray results = new JsonArray();
        for (Place p : found) {
            results.add(result(p));
        }
        JsonObject answer = new JsonObject();
        answer.add("results", results);
        answer.addProperty("status", found.isEmpty() && "OK".equals(status) ? "ZERO_RESULTS" : status);
        return answer.toString();
    }

    /**
     * Each result holds a single address component, the place's name. Google's results list the
     * full set of components, such as route, locality and country.
     */
    private static JsonObject result(Place p) {
        JsonArray types = new JsonArray();
        if (p.landmark()) {
            types.add("point_of_interest");
            types.add("establishment");
        } else {
            types.add("locality");
            types.add("political");
        }
        JsonObject component = new JsonObject();
        component.addProperty("long_name", p.name());
        component.addProperty("short_name", p.name());
        component.add("types", types);
        JsonArray components = new JsonArray();
        components.add(component);

        double span = p.landmark() ? 0.002 : 0.2;
        JsonObject viewport = new JsonObject();
        viewport.add("northeast", latLng(p.lat() + span, p.lng() + span));
        viewport.add("southwest", latLng(p.lat() - span, p.lng() - span));
        JsonObject geometry = new JsonObject();
        geometry.add("location", latLng(p.lat(), p.lng()));
        geometry.addProperty("location_type", p.landmark() ? "ROOFTOP" : "APPROXIMATE");
        geometry.add("viewport", viewport);

        JsonObject result = new JsonObject();
        result.add("address_components", components);
        result.addProperty("formatted_address", p.address());
        result.add("geometry", geometry);
        result.addProperty("place_id", "stand-in-" + (PLACES.contains(p) ? PLACES.indexOf(p) : p.name()));
        result.add("types", types);
        return result;
    }

    private static JsonObject latLng(double lat, double lng) {
        JsonObject o = new JsonObject();
        o.addProperty("lat", lat);
        o.addProperty("lng", lng);
        return o;
    }

    private static double distanceKm(Place p, double lat, double lng) {
        double dLat = Math.toRadians(lat - p.lat());
        double dLng = Math.toRadians(lng - p.lng());
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(p.lat())) * Math.cos(Math.toRadians(lat)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    // ---- map script ----

    /** The script, then a call of the page's callback (a plain function name) once it has run. */
    static String script(Map<String, String> q) {
        JsonArray places = new JsonArray();
        for (Place p : PLACES) {
            if (!p.landmark()) {
                JsonArray place = new JsonArray();
                place.add(p.name());
                place.add(p.lat());
                place.add(p.lng());
                places.add(place);
            }
        }
        String callback = q.getOrDefault("callback", "");
        String call = callback.matches("[A-Za-z_$][A-Za-z0-9_$]*")
                ? "\nsetTimeout(function () { if (typeof window." + callback + " === 'function') { window." + callback + "(); } }, 0);\n"
                : "\n";
        // The map is drawn on a canvas as a grid with the non-landmark place names, not from map
        // tiles. So every map type looks the same and no tiles are fetched, unlike Google's map.
        return SCRIPT.replace("/*PLACES*/[]", places.toString()) + call;
    }

    /**
     * This script differs from the Google Maps JavaScript API in several ways. LatLng clamps
     * latitude but leaves longitude unwrapped, where Google wraps it into -180 to 180.
     * LatLngBounds keeps plain minimum and maximum longitudes, so bounds across the antimeridian
     * are not kept as Google keeps them. setTilt is ignored and getTilt is always 0, and
     * setAnimation only stores its value. A marker's icon image is never shown, only the colour a
     * chart-pin URL names. MVCArray fires no insert_at, remove_at or set_at events, which Google's
     * does.
     */
    private static final String SCRIPT = """
            // Stand-in map script (stubs/web-services): the google.maps objects the program's map views use.
            (function () {
            'use strict';
            var PLACES = /*PLACES*/[];
            var TILE = 256, MAX_LAT = 85.05112878;
            var maps = {};
            window.google = window.google || {};
            window.google.maps = maps;

            // ---- events ----
            var event = {
                addListener: function (obj, name, fn) {
                    var all = obj.__listeners || (obj.__listeners = {});
                    var list = all[name] || (all[name] = []);
                    list.push(fn);
                    return {remove: function () { var i = list.indexOf(fn); if (i >= 0) { list.splice(i, 1); } }};
                },
                addListenerOnce: function (obj, name, fn) {
                    var handle = event.addListener(obj, name, function () { handle.remove(); fn.apply(this, arguments); });
                    return handle;
                },
                addDomListener: function (el, name, fn) {
                    el.addEventListener(name, fn);
                    return {remove: function () { el.removeEventListener(name, fn); }};
                },
                removeListener: function (handle) { if (handle) { handle.remove(); } },
                clearListeners: function (obj, name) { if (obj.__listeners) { delete obj.__listeners[name]; } },
                clearInstanceListeners: function (obj) { delete obj.__listeners; },
                trigger: function (obj, name) {
                    var args = Array.prototype.slice.call(arguments, 2);
                    var list = obj && obj.__listeners && obj.__listeners[name];
                    if (list) { list.slice().forEach(function (fn) { fn.apply(obj, args); }); }
                    if (name === 'resize' && obj instanceof Map) { obj._render(); }
                }
            };
            maps.event = event;

            // ---- coordinates ----
            function LatLng(lat, lng) {
                if (lat && typeof lat === 'object') { lng = typeof lat.lng === 'function' ? lat.lng() : lat.lng; lat = typeof lat.lat === 'function' ? lat.lat() : lat.lat; }
                this._lat = Math.max(-90, Math.min(90, Number(lat)));
                this._lng = Number(lng);
            }
            LatLng.prototype.lat = function () { return this._lat; };
            LatLng.prototype.lng = function () { return this._lng; };
            LatLng.prototype.equals = function (o) { return !!o && o.lat() === this._lat && o.lng() === this._lng; };
            LatLng.prototype.toString = function () { return '(' + this._lat + ', ' + this._lng + ')'; };
            LatLng.prototype.toUrlValue = function (p) { var d = p === undefined ? 6 : p; return this._lat.toFixed(d) + ',' + this._lng.toFixed(d); };
            LatLng.prototype.toJSON = function () { return {lat: this._lat, lng: this._lng}; };
            function toLatLng(o) { return o instanceof LatLng ? o : new LatLng(o); }

            function LatLngBounds(sw, ne) { this._sw = null; this._ne = null; if (sw) { this.extend(sw); } if (ne) { this.extend(ne); } }
            LatLngBounds.prototype.extend = function (p) {
                p = toLatLng(p);
                if (!this._sw) { this._sw = p; this._ne = p; return this; }
                this._sw = new LatLng(Math.min(this._sw.lat(), p.lat()), Math.min(this._sw.lng(), p.lng()));
                this._ne = new LatLng(Math.max(this._ne.lat(), p.lat()), Math.max(this._ne.lng(), p.lng()));
                return this;
            };
            LatLngBounds.prototype.union = function (b) { if (b && !b.isEmpty()) { this.extend(b.getSouthWest()); this.extend(b.getNorthEast()); } return this; };
            LatLngBounds.prototype.getSouthWest = function () { return this._sw; };
            LatLngBounds.prototype.getNorthEast = function () { return this._ne; };
            LatLngBounds.prototype.isEmpty = function () { return !this._sw; };
            LatLngBounds.prototype.getCenter = function () {
                if (!this._sw) { return new LatLng(0, 0); }
                var a = project(this._sw), b = project(this._ne);
                return unproject(new Point((a.x + b.x) / 2, (a.y + b.y) / 2));
            };
            LatLngBounds.prototype.contains = function (p) {
                p = toLatLng(p);
                return !!this._sw && p.lat() >= this._sw.lat() && p.lat() <= this._ne.lat() && p.lng() >= this._sw.lng() && p.lng() <= this._ne.lng();
            };
            LatLngBounds.prototype.toSpan = function () { return this._sw ? new LatLng(this._ne.lat() - this._sw.lat(), this._ne.lng() - this._sw.lng()) : new LatLng(0, 0); };
            LatLngBounds.prototype.toString = function () { return '(' + this._sw + ', ' + this._ne + ')'; };

            function Point(x, y) { this.x = x; this.y = y; }
            Point.prototype.equals = function (o) { return !!o && o.x === this.x && o.y === this.y; };
            Point.prototype.toString = function () { return '(' + this.x + ', ' + this.y + ')'; };
            function Size(width, height) { this.width = width; this.height = height; }
            Size.prototype.toString = function () { return '(' + this.width + ', ' + this.height + ')'; };

            // Web Mercator world coordinates: the whole world is TILE x TILE at zoom 0.
            function project(p) {
                var s = Math.sin(Math.max(-MAX_LAT, Math.min(MAX_LAT, p.lat())) * Math.PI / 180);
                return new Point(TILE * (0.5 + p.lng() / 360), TILE * (0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)));
            }
            function unproject(pt) {
                var n = Math.PI - 2 * Math.PI * pt.y / TILE;
                return new LatLng(180 / Math.PI * Math.atan(0.5 * (Math.exp(n) - Math.exp(-n))), (pt.x / TILE - 0.5) * 360);
            }
            function Projection() {}
            Projection.prototype.fromLatLngToPoint = function (p) { return project(toLatLng(p)); };
            Projection.prototype.fromPointToLatLng = function (pt) { return unproject(pt); };

            maps.LatLng = LatLng;
            maps.LatLngBounds = LatLngBounds;
            maps.Point = Point;
            maps.Size = Size;
            maps.Projection = Projection;
            maps.MapTypeId = {ROADMAP: 'roadmap', SATELLITE: 'satellite', HYBRID: 'hybrid', TERRAIN: 'terrain'};
            maps.Animation = {BOUNCE: 1, DROP: 2};

            function el(tag, style, parent) {
                var e = document.createElement(tag);
                if (style) { e.style.cssText = style; }
                if (parent) { parent.appendChild(e); }
                return e;
            }

            // ---- map ----
            function Map(div, opts) {
                var self = this;
                this._div = div;
                this._center = new LatLng(0, 0);
                this._zoom = 2;
                this._minZoom = 0;
                this._maxZoom = 21;
                this._mapTypeId = 'roadmap';
                this._heading = 0;
                this._markers = [];
                this._windows = [];
                div.innerHTML = '';
                div.style.position = 'relative';
                div.style.overflow = 'hidden';
                div.style.background = '#aacbe0';
                div.style.fontFamily = 'sans-serif';
                div.style.userSelect = 'none';
                div.style.webkitUserSelect = 'none';
                this._canvas = el('canvas', 'position:absolute;left:0;top:0', div);
                this._markerLayer = el('div', 'position:absolute;left:0;top:0;width:100%;height:100%;pointer-events:none', div);
                this._windowLayer = el('div', 'position:absolute;left:0;top:0;width:100%;height:100%;pointer-events:none', div);
                this._zoomControl = el('div', 'position:absolute;right:10px;bottom:24px;display:flex;flex-direction:column;box-shadow:0 1px 4px rgba(0,0,0,.3)', div);
                [['+', 1], ['\\u2212', -1]].forEach(function (b) {
                    var button = el('div', 'width:28px;height:28px;line-height:28px;text-align:center;background:#fff;cursor:pointer;font-size:20px;color:#555;border-bottom:1px solid #ddd', self._zoomControl);
                    button.textContent = b[0];
                    button.addEventListener('mousedown', function (e) { e.stopPropagation(); });
                    button.addEventListener('dblclick', function (e) { e.stopPropagation(); });
                    button.addEventListener('click', function (e) { e.stopPropagation(); self.setZoom(self._zoom + b[1]); });
                });
                var note = el('div', 'position:absolute;left:4px;bottom:2px;font-size:10px;color:#345;opacity:.8', div);
                note.textContent = 'Stand-in map';
                this._listenMouse();
                window.addEventListener('resize', function () { self._render(); });
                this.setOptions(opts || {});
                // Google's map tells its projection after it is made, once the page's script has
                // had its turn.
                setTimeout(function () {
                    self._projection = new Projection();
                    event.trigger(self, 'projection_changed');
                    self._changed();
                    event.trigger(self, 'tilesloaded');
                }, 0);
            }
            maps.Map = Map;

            Map.prototype.setOptions = function (o) {
                if (!o) { return; }
                if (o.minZoom !== undefined && o.minZoom !== null) { this._minZoom = o.minZoom; }
                if (o.maxZoom !== undefined && o.maxZoom !== null) { this._maxZoom = o.maxZoom; }
                if (o.center) { this._center = toLatLng(o.center); }
                if (o.zoom !== undefined && o.zoom !== null) { this._zoom = this._clampZoom(o.zoom); }
                if (o.mapTypeId) { this._mapTypeId = o.mapTypeId; }
                if (o.zoomControl !== undefined) { this._zoomControl.style.display = o.zoomControl === false ? 'none' : 'flex'; }
                this._render();
            };
            Map.prototype._clampZoom = function (z) { return Math.round(Math.max(this._minZoom, Math.min(this._maxZoom, Number(z)))); };
            Map.prototype.getDiv = function () { return this._div; };
            Map.prototype.getCenter = function () { return this._center; };
            Map.prototype.setCenter = function (p) { this._center = toLatLng(p); this._changed('center_changed'); };
            Map.prototype.panTo = function (p) { this.setCenter(p); };
            Map.prototype.panBy = function (dx, dy) { var s = this._size(); this.setCenter(this._fromPixel(s.w / 2 + dx, s.h / 2 + dy)); };
            Map.prototype.getZoom = function () { return this._zoom; };
            Map.prototype.setZoom = function (z) {
                z = this._clampZoom(z);
                if (z !== this._zoom) { this._zoom = z; this._changed('zoom_changed'); }
            };
            Map.prototype.getMapTypeId = function () { return this._mapTypeId; };
            Map.prototype.setMapTypeId = function (t) { this._mapTypeId = t; event.trigger(this, 'maptypeid_changed'); };
            Map.prototype.getHeading = function () { return this._heading; };
            Map.prototype.setHeading = function (h) { this._heading = h; event.trigger(this, 'heading_changed'); };
            Map.prototype.getTilt = function () { return 0; };
            Map.prototype.setTilt = function () {};
            Map.prototype.getProjection = function () { return this._projection; };
            Map.prototype.getBounds = function () {
                var s = this._size();
                if (!this._projection || !s.w || !s.h) { return undefined; }
                return new LatLngBounds(this._fromPixel(0, s.h), this._fromPixel(s.w, 0));
            };
            Map.prototype.fitBounds = function (b, padding) {
                var s = this._size();
                if (!s.w || !s.h) { this._pendingFit = b; return; }
                if (!b || b.isEmpty()) { return; }
                var pad = typeof padding === 'number' ? padding : 20;
                var sw = project(b.getSouthWest()), ne = project(b.getNorthEast());
                var dx = Math.max(Math.abs(ne.x - sw.x), 1e-9), dy = Math.max(Math.abs(sw.y - ne.y), 1e-9);
                var scale = Math.min(Math.max(s.w - 2 * pad, 1) / dx, Math.max(s.h - 2 * pad, 1) / dy);
                this._zoom = this._clampZoom(Math.floor(Math.log(scale) / Math.LN2));
                this._center = b.getCenter();
                this._changed('zoom_changed', 'center_changed');
            };
            Map.prototype.panToBounds = function (b) { if (b && !b.isEmpty()) { this.setCenter(b.getCenter()); } };

            Map.prototype._size = function () { return {w: this._div.clientWidth, h: this._div.clientHeight}; };
            Map.prototype._scale = function () { return Math.pow(2, this._zoom); };
            Map.prototype._toPixel = function (p) {
                var s = this._size(), c = project(this._center), w = project(toLatLng(p)), k = this._scale();
                var dx = w.x - c.x;
                // the copy of the world nearest the centre
                if (dx > TILE / 2) { dx -= TILE; } else if (dx < -TILE / 2) { dx += TILE; }
                return new Point(dx * k + s.w / 2, (w.y - c.y) * k + s.h / 2);
            };
            Map.prototype._fromPixel = function (x, y) {
                var s = this._size(), c = project(this._center), k = this._scale();
                var ll = unproject(new Point(c.x + (x - s.w / 2) / k, c.y + (y - s.h / 2) / k));
                var lng = ((ll.lng() + 180) % 360 + 360) % 360 - 180;
                return new LatLng(ll.lat(), lng);
            };
            Map.prototype._changed = function () {
                var self = this;
                this._render();
                for (var i = 0; i < arguments.length; i++) { event.trigger(this, arguments[i]); }
                event.trigger(this, 'bounds_changed');
                clearTimeout(this._idleTimer);
                this._idleTimer = setTimeout(function () { event.trigger(self, 'idle'); }, 50);
            };

            Map.prototype._render = function () {
                var s = this._size();
                if (s.w && s.h && this._pendingFit) {
                    var b = this._pendingFit;
                    this._pendingFit = null;
                    this.fitBounds(b);
                    return;
                }
                var canvas = this._canvas;
                canvas.width = s.w;
                canvas.height = s.h;
                var g = canvas.getContext('2d');
                if (!g || !s.w || !s.h) { this._placeOverlays(); return; }
                var k = this._scale();
                // the world (between the Mercator limits) on the sea
                var top = this._toPixel(new LatLng(MAX_LAT, 0)).y, bottom = this._toPixel(new LatLng(-MAX_LAT, 0)).y;
                g.fillStyle = '#f2efe9';
                g.fillRect(0, Math.max(0, top), s.w, Math.min(s.h, bottom) - Math.max(0, top));
                // meridians and parallels about 100 px apart
                var steps = [90, 45, 30, 20, 10, 5, 2, 1, 0.5, 0.2, 0.1, 0.05, 0.02, 0.01, 0.005, 0.002, 0.001, 0.0005, 0.0002, 0.0001];
                var perDegree = TILE * k / 360, step = steps[steps.length - 1];
                for (var i = 0; i < steps.length; i++) { if (steps[i] * perDegree < 100) { step = steps[Math.max(0, i - 1)]; break; } }
                var west = this._fromPixel(0, 0).lng(), north = this._fromPixel(0, 0).lat(), south = this._fromPixel(0, s.h).lat();
                var cols = Math.ceil(s.w / (step * perDegree)) + 2;
                var digits = step >= 1 ? 0 : Math.min(4, Math.ceil(-Math.log(step) / Math.LN10));
                g.strokeStyle = 'rgba(90,110,130,0.35)';
                g.fillStyle = '#5a6e82';
                g.font = '10px sans-serif';
                g.lineWidth = 1;
                var lng0 = Math.floor(west / step) * step;
                for (var c = 0; c <= cols; c++) {
                    var lng = lng0 + c * step;
                    var x = Math.round(this._toPixel(new LatLng(0, lng)).x) + 0.5;
                    g.beginPath(); g.moveTo(x, Math.max(0, top)); g.lineTo(x, Math.min(s.h, bottom)); g.stroke();
                    if (x < 0) { continue; }
                    var shown = ((lng + 180) % 360 + 360) % 360 - 180;
                    g.fillText(Math.abs(shown).toFixed(digits) + (shown < 0 ? 'W' : shown > 0 ? 'E' : ''), x + 3, 12);
                }
                for (var lat = Math.ceil(south / step) * step; lat <= north; lat += step) {
                    if (Math.abs(lat) > MAX_LAT) { continue; }
                    var y = Math.round(this._toPixel(new LatLng(lat, 0)).y) + 0.5;
                    g.beginPath(); g.moveTo(0, y); g.lineTo(s.w, y); g.stroke();
                    g.fillText(Math.abs(lat).toFixed(digits) + (lat < 0 ? 'S' : lat > 0 ? 'N' : ''), 3, y - 3);
                }
                // place names
                g.font = '11px sans-serif';
                for (var p = 0; p < PLACES.length; p++) {
                    var pt = this._toPixel(new LatLng(PLACES[p][1], PLACES[p][2]));
                    if (pt.x < -50 || pt.y < -20 || pt.x > s.w + 50 || pt.y > s.h + 20) { continue; }
                    g.fillStyle = '#6b5b4b';
                    g.beginPath(); g.arc(pt.x, pt.y, 2.5, 0, 2 * Math.PI); g.fill();
                    g.fillStyle = '#3d3328';
                    g.fillText(PLACES[p][0], pt.x + 5, pt.y + 4);
                }
                this._placeOverlays();
            };
            Map.prototype._placeOverlays = function () {
                this._markers.forEach(function (m) { m._place(); });
                this._windows.forEach(function (w) { w._place(); });
            };

            Map.prototype._mouseEvent = function (e) {
                var r = this._div.getBoundingClientRect();
                var x = e.clientX - r.left, y = e.clientY - r.top;
                return {latLng: this._fromPixel(x, y), pixel: new Point(x, y)};
            };
            Map.prototype._listenMouse = function () {
                var self = this, div = this._div, drag = null;
                div.addEventListener('mousedown', function (e) {
                    if (e.button !== 0) { return; }
                    drag = {x: e.clientX, y: e.clientY, center: project(self._center), moved: false};
                });
                window.addEventListener('mousemove', function (e) {
                    if (!drag) { return; }
                    var dx = e.clientX - drag.x, dy = e.clientY - drag.y;
                    if (!drag.moved && Math.abs(dx) + Math.abs(dy) < 4) { return; }
                    if (!drag.moved) { drag.moved = true; event.trigger(self, 'dragstart'); }
                    var k = self._scale();
                    self._center = unproject(new Point(drag.center.x - dx / k, Math.max(0, Math.min(TILE, drag.center.y - dy / k))));
                    self._changed('center_changed', 'drag');
                });
                window.addEventListener('mouseup', function (e) {
                    if (!drag) { return; }
                    var d = drag;
                    drag = null;
                    if (d.moved) { event.trigger(self, 'dragend'); } else if (e.button === 0 && div.contains(e.target)) { event.trigger(self, 'click', self._mouseEvent(e)); }
                });
                div.addEventListener('dblclick', function (e) { event.trigger(self, 'dblclick', self._mouseEvent(e)); });
                div.addEventListener('contextmenu', function (e) { e.preventDefault(); event.trigger(self, 'rightclick', self._mouseEvent(e)); });
                div.addEventListener('mousemove', function (e) { event.trigger(self, 'mousemove', self._mouseEvent(e)); });
                div.addEventListener('wheel', function (e) { e.preventDefault(); self.setZoom(self._zoom + (e.deltaY < 0 ? 1 : -1)); });
            };

            // ---- markers ----
            var PIN = 'position:absolute;width:22px;height:22px;left:-11px;top:-30px;border-radius:50% 50% 50% 0;transform:rotate(-45deg);box-shadow:-1px 1px 2px rgba(0,0,0,.4);border:1px solid rgba(0,0,0,.35)';

            function Marker(opts) {
                this._position = null;
                this._title = '';
                this._visible = true;
                this._draggable = false;
                this._map = null;
                this.setOptions(opts || {});
            }
            maps.Marker = Marker;

            Marker.prototype.setOptions = function (o) {
                if (!o) { return; }
                if (o.position) { this._position = toLatLng(o.position); }
                if (o.title !== undefined) { this._title = o.title; }
                if (o.icon !== undefined) { this._icon = o.icon; }
                if (o.label !== undefined) { this._label = o.label; }
                if (o.visible !== undefined) { this._visible = o.visible !== false; }
                if (o.draggable !== undefined) { this._draggable = !!o.draggable; }
                if (o.zIndex !== undefined) { this._zIndex = o.zIndex; }
                if (o.map !== undefined) { this.setMap(o.map); return; }
                this._build();
            };
            Marker.prototype.setMap = function (map) {
                if (this._map) {
                    var list = this._map._markers, i = list.indexOf(this);
                    if (i >= 0) { list.splice(i, 1); }
                    if (this._el && this._el.parentNode) { this._el.parentNode.removeChild(this._el); }
                }
                this._map = map || null;
                if (this._map) { this._map._markers.push(this); this._build(); }
            };
            Marker.prototype.getMap = function () { return this._map; };
            Marker.prototype.getPosition = function () { return this._position; };
            Marker.prototype.setPosition = function (p) { this._position = toLatLng(p); this._place(); event.trigger(this, 'position_changed'); };
            Marker.prototype.getTitle = function () { return this._title; };
            Marker.prototype.setTitle = function (t) { this._title = t; this._build(); event.trigger(this, 'title_changed'); };
            Marker.prototype.getVisible = function () { return this._visible; };
            Marker.prototype.setVisible = function (v) { this._visible = v !== false; this._place(); event.trigger(this, 'visible_changed'); };
            Marker.prototype.getIcon = function () { return this._icon; };
            Marker.prototype.setIcon = function (i) { this._icon = i; this._build(); };
            Marker.prototype.getLabel = function () { return this._label; };
            Marker.prototype.setLabel = function (l) { this._label = l; this._build(); };
            Marker.prototype.getDraggable = function () { return this._draggable; };
            Marker.prototype.setDraggable = function (d) { this._draggable = !!d; this._build(); };
            Marker.prototype.getAnimation = function () { return this._animation; };
            Marker.prototype.setAnimation = function (a) { this._animation = a; };
            Marker.prototype.getZIndex = function () { return this._zIndex; };
            Marker.prototype.setZIndex = function (z) { this._zIndex = z; this._place(); };

            // The pin's colour: from a chart-API pin icon (".../chart?chst=d_map_pin_letter&chld=X|RRGGBB")
            // the colour it names, else Google's red.
            Marker.prototype._color = function () {
                var m = typeof this._icon === 'string' && /chld=[^|&]*\\|([0-9a-fA-F]{6})/.exec(decodeURIComponent(this._icon));
                return m ? '#' + m[1] : '#ea4335';
            };
            Marker.prototype._build = function () {
                if (!this._map) { return; }
                var self = this, map = this._map;
                if (!this._el) {
                    var e = this._el = el('div', 'position:absolute;pointer-events:auto;cursor:pointer');
                    e.className = 'marker';
                    e.addEventListener('mousedown', function (ev) { ev.stopPropagation(); self._down(ev); });
                    e.addEventListener('click', function (ev) { ev.stopPropagation(); });
                    e.addEventListener('dblclick', function (ev) { ev.stopPropagation(); event.trigger(self, 'dblclick', {latLng: self._position}); });
                    e.addEventListener('contextmenu', function (ev) { ev.preventDefault(); ev.stopPropagation(); event.trigger(self, 'rightclick', {latLng: self._position}); });
                }
                this._el.innerHTML = '';
                var pin = el('div', PIN + ';background:' + this._color(), this._el);
                el('div', 'position:absolute;left:7px;top:7px;width:8px;height:8px;border-radius:50%;background:rgba(255,255,255,.85)', pin);
                var label = typeof this._label === 'object' && this._label ? this._label.text : this._label;
                if (label) {
                    var l = el('div', 'position:absolute;left:-11px;top:-26px;width:22px;text-align:center;font:bold 11px sans-serif;color:#fff', this._el);
                    l.textContent = label;
                }
                this._el.title = this._title || '';
                if (this._el.parentNode !== map._markerLayer) { map._markerLayer.appendChild(this._el); }
                this._place();
            };
            Marker.prototype._place = function () {
                if (!this._el || !this._map) { return; }
                if (!this._position || !this._visible) { this._el.style.display = 'none'; return; }
                var p = this._map._toPixel(this._position);
                this._el.style.display = '';
                this._el.style.left = p.x + 'px';
                this._el.style.top = p.y + 'px';
                this._el.style.zIndex = this._zIndex !== undefined ? this._zIndex : Math.round(p.y);
            };
            Marker.prototype._down = function (e) {
                if (e.button !== 0) { return; }
                var self = this, map = this._map, startX = e.clientX, startY = e.clientY, moved = false;
                function move(ev) {
                    if (!self._draggable) { return; }
                    if (!moved && Math.abs(ev.clientX - startX) + Math.abs(ev.clientY - startY) < 4) { return; }
                    if (!moved) { moved = true; event.trigger(self, 'dragstart', map._mouseEvent(ev)); }
                    self._position = map._mouseEvent(ev).latLng;
                    self._place();
                    event.trigger(self, 'drag', {latLng: self._position});
                }
                function up(ev) {
                    window.removeEventListener('mousemove', move);
                    window.removeEventListener('mouseup', up);
                    if (moved) {
                        event.trigger(self, 'position_changed');
                        event.trigger(self, 'dragend', {latLng: self._position});
                    } else {
                        event.trigger(self, 'click', {latLng: self._position});
                    }
                }
                window.addEventListener('mousemove', move);
                window.addEventListener('mouseup', up);
            };

            // ---- info windows ----
            function InfoWindow(opts) { this._content = ''; this._map = null; this.setOptions(opts || {}); }
            maps.InfoWindow = InfoWindow;

            InfoWindow.prototype.setOptions = function (o) {
                if (!o) { return; }
                if (o.content !== undefined) { this._content = o.content; }
                if (o.position) { this._position = toLatLng(o.position); }
                if (o.maxWidth !== undefined) { this._maxWidth = o.maxWidth; }
                if (o.zIndex !== undefined) { this._zIndex = o.zIndex; }
                this._build();
            };
            InfoWindow.prototype.open = function (map, anchor) {
                this.close();
                if (map && !(map instanceof Map) && map.map) { anchor = map.anchor; map = map.map; }
                if (!map && anchor) { map = anchor.getMap(); }
                if (!map) { return; }
                this._map = map;
                this._anchor = anchor || null;
                map._windows.push(this);
                this._build();
                var self = this;
                setTimeout(function () { event.trigger(self, 'domready'); }, 0);
            };
            InfoWindow.prototype.close = function () {
                if (this._map) {
                    var list = this._map._windows, i = list.indexOf(this);
                    if (i >= 0) { list.splice(i, 1); }
                }
                if (this._el && this._el.parentNode) { this._el.parentNode.removeChild(this._el); }
                this._map = null;
            };
            InfoWindow.prototype.getContent = function () { return this._content; };
            InfoWindow.prototype.setContent = function (c) { this._content = c; this._build(); event.trigger(this, 'content_changed'); };
            InfoWindow.prototype.getPosition = function () { return this._anchor ? this._anchor.getPosition() : this._position; };
            InfoWindow.prototype.setPosition = function (p) { this._position = toLatLng(p); this._place(); event.trigger(this, 'position_changed'); };
            InfoWindow.prototype.getZIndex = function () { return this._zIndex; };
            InfoWindow.prototype.setZIndex = function (z) { this._zIndex = z; this._place(); };
            InfoWindow.prototype._build = function () {
                if (!this._map) { return; }
                var self = this;
                if (!this._el) {
                    this._el = el('div', 'position:absolute;pointer-events:auto;background:#fff;border-radius:4px;box-shadow:0 2px 7px rgba(0,0,0,.35);padding:8px 22px 8px 10px;font:13px sans-serif;color:#222;min-width:60px');
                    this._el.className = 'info-window';
                    ['mousedown', 'click', 'dblclick', 'contextmenu', 'wheel'].forEach(function (n) { self._el.addEventListener(n, function (e) { e.stopPropagation(); }); });
                }
                this._el.innerHTML = '';
                this._el.style.maxWidth = (this._maxWidth || 300) + 'px';
                var body = el('div', '', this._el);
                if (this._content && typeof this._content === 'object' && this._content.nodeType) { body.appendChild(this._content); } else { body.innerHTML = this._content === undefined || this._content === null ? '' : String(this._content); }
                var close = el('div', 'position:absolute;right:5px;top:2px;cursor:pointer;font-size:16px;color:#777', this._el);
                close.textContent = '\\u00d7';
                close.addEventListener('click', function () { self.close(); event.trigger(self, 'closeclick'); });
                if (this._el.parentNode !== this._map._windowLayer) { this._map._windowLayer.appendChild(this._el); }
                this._place();
            };
            InfoWindow.prototype._place = function () {
                if (!this._el || !this._map) { return; }
                var pos = this.getPosition();
                if (!pos) { this._el.style.display = 'none'; return; }
                var p = this._map._toPixel(pos), lift = this._anchor ? 36 : 6;
                this._el.style.display = '';
                this._el.style.left = (p.x - this._el.offsetWidth / 2) + 'px';
                this._el.style.top = (p.y - lift - this._el.offsetHeight) + 'px';
                this._el.style.zIndex = this._zIndex !== undefined ? this._zIndex : 100000;
            };

            // ---- arrays (for shapes and lists GMapsFX may hand over) ----
            function MVCArray(a) { this._a = a ? a.slice() : []; }
            MVCArray.prototype.getArray = function () { return this._a; };
            MVCArray.prototype.getAt = function (i) { return this._a[i]; };
            MVCArray.prototype.getLength = function () { return this._a.length; };
            MVCArray.prototype.setAt = function (i, v) { this._a[i] = v; };
            MVCArray.prototype.insertAt = function (i, v) { this._a.splice(i, 0, v); };
            MVCArray.prototype.removeAt = function (i) { return this._a.splice(i, 1)[0]; };
            MVCArray.prototype.push = function (v) { return this._a.push(v); };
            MVCArray.prototype.pop = function () { return this._a.pop(); };
            MVCArray.prototype.clear = function () { this._a = []; };
            MVCArray.prototype.forEach = function (fn) { this._a.forEach(fn); };
            maps.MVCArray = MVCArray;
            })();
            """;
}

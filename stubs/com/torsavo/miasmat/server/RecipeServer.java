package com.torsavo.miasmat.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Stands in for the MiasMat recipe server (the WordPress site behind ServerApi.getBaseUrl() with
 * the "miasmatapp/v1" routes and the recipe images), which cannot be reached from here. It runs
 * on this machine's loopback address on a free port (JDK HTTP server). Its data is the app's
 * bundled database (src/main/assets/database/database.txt) overlaid with its own file
 * stubs/com/torsavo/miasmat/server/recipe_server_data.json: new and changed recipes with their
 * ingredient lines, posts and category links, new and changed ingredients, deleted recipes, and
 * its newer versions. Routes:
 * GET  /wp-json/miasmatapp/v1/db_version  gives {"MM_DATABASE_VERSION": n}
 * POST /wp-json/miasmatapp/v1/app_update  compares the recipe, ingredient and table versions it
 *      is sent with its own data and answers with what differs (format in DATA.md)
 * GET  /wp-content/uploads/app/w{width}/{recipeId}.JPG  a plain placeholder image for each recipe
 *      it knows, 404 for others
 */
public class RecipeServer {

    private static final Pattern IMAGE_PATH = Pattern.compile("/wp-content/uploads/app/w(\\d+)/(\\d+)\\.JPG");

    /** Whole tables, each sent when the version the app sends is below the server's. */
    private static final String[][] WHOLE_TABLES = {
            {"mm_shop_groups", "MM_SHOP_GROUP_VERSION", "MM_SHOP_GROUP_VERSION"},
            {"mm_allergens", "MM_ALLERGENS_VERSION", "MM_ALLERGENS_VERSION"},
            {"mm_units", "MM_UNITS_VERSION", "MM_UNITS_VERSION"},
            {"mm_conversions", "MM_CONVERSION_VERSION", "MM_CONVERSIONS_VERSION"},
            {"mm_recipe_difficulties", "MM_RECIPE_DIFFICULTIES_VERSION", "MM_RECIPE_DIFFICULTIES_VERSION"},
            {"wp_term_taxonomy", "MM_CATEGORIES_VERSION", "MM_CATEGORIES_VERSION"},
            {"wp_terms", "MM_CATEGORIES_VERSION", "MM_CATEGORIES_VERSION"}};

    private final HttpServer server;
    private final JSONObject data = new JSONObject();
    private final Map<String, Integer> requestCounts = new ConcurrentHashMap<String, Integer>();

    /** Starts with the data files under the working directory (the project root). */
    public static RecipeServer start() throws IOException, JSONException {
        File root = new File(System.getProperty("user.dir"));
        return new RecipeServer(new File(root, "src/main/assets/database/database.txt"),
                new File(root, "stubs/com/torsavo/miasmat/server/recipe_server_data.json"));
    }

    public RecipeServer(File bundledDatabase, File serverData) throws IOException, JSONException {
        JSONObject bundled = new JSONObject(read(new FileInputStream(bundledDatabase)));
        JSONObject own = new JSONObject(read(new FileInputStream(serverData)));

        Set<Integer> deletedRecipes = ids(own.optJSONArray("mm_recipes_deleted"), "id");
        Set<Integer> deletedIngredients = ids(own.optJSONArray("mm_ingredients_deleted"), "id");
        Set<Integer> deletedPosts = new HashSet<Integer>();
        for (JSONObject post : list(bundled.optJSONArray("wp_posts"))) {
            if (deletedRecipes.contains(post.optInt("recipe_id"))) deletedPosts.add(post.optInt("ID"));
        }

        data.put("mm_recipes", merge(bundled, own, "mm_recipes", "id", deletedRecipes));
        data.put("mm_ingredient_in_recipe", merge(bundled, own, "mm_ingredient_in_recipe", "recipe_id", deletedRecipes));
        data.put("wp_posts", merge(bundled, own, "wp_posts", "recipe_id", deletedRecipes));
        data.put("wp_term_relationships", merge(bundled, own, "wp_term_relationships", "object_id", deletedPosts));
        data.put("mm_ingredients", merge(bundled, own, "mm_ingredients", "id", deletedIngredients));
        data.put("mm_allergen_in_ingredient", merge(bundled, own, "mm_allergen_in_ingredient", "ingredient_id", deletedIngredients));
        for (String[] table : WHOLE_TABLES) {
            data.put(table[0], own.has(table[0]) ? own.getJSONArray(table[0]) : bundled.getJSONArray(table[0]));
        }
        JSONObject versions = new JSONObject(bundled.getJSONArray("mm_versions").getJSONObject(0).toString());
        JSONObject ownVersions = own.getJSONObject("mm_versions");
        for (String key : keys(ownVersions)) versions.put(key, ownVersions.get(key));
        data.put("mm_versions", versions);

        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        });
        server.start();
    }

    /** Scheme, loopback host and port, no trailing slash, as ServerApi.getBaseUrl() expects. */
    public String getBaseUrl() {
        InetSocketAddress address = server.getAddress();
        return "http://" + address.getAddress().getHostAddress() + ":" + address.getPort();
    }

    /** How many requests reached "db_version", "app_update" or "image". */
    public int getRequestCount(String route) {
        Integer count = requestCounts.get(route);
        return count == null ? 0 : count;
    }

    public int getDatabaseVersion() {
        return data.optJSONObject("mm_versions").optInt("MM_DATABASE_VERSION");
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        Matcher image = IMAGE_PATH.matcher(path);
        try {
            if (method.equals("GET") && path.equals("/wp-json/miasmatapp/v1/db_version")) {
                count("db_version");
                JSONObject version = new JSONObject().put("MM_DATABASE_VERSION", getDatabaseVersion());
                send(exchange, 200, "application/json; charset=utf-8", version.toString().getBytes("UTF-8"));
            } else if (method.equals("POST") && path.equals("/wp-json/miasmatapp/v1/app_update")) {
                count("app_update");
                JSONObject update = appUpdate(new JSONObject(read(exchange.getRequestBody())));
                send(exchange, 200, "application/json; charset=utf-8", update.toString().getBytes("UTF-8"));
            } else if (method.equals("GET") && image.matches() && recipe(Integer.parseInt(image.group(2))) != null) {
                count("image");
                send(exchange, 200, "image/png", placeholder(Integer.parseInt(image.group(1)), Integer.parseInt(image.group(2))));
            } else {
                send(exchange, 404, "text/plain", "Not found".getBytes("UTF-8"));
            }
        } catch (Exception exception) {
            send(exchange, 400, "text/plain", String.valueOf(exception).getBytes("UTF-8"));
        }
    }

    /**
     * Recipes and ingredients the app lacks are new, those with a lower version updated, and
     * those the server lacks deleted. Lines, posts and links go with the new and updated recipes,
     * allergen links with the new and updated ingredients, and a whole table when its version is
     * behind. mm_versions is always the server's own.
     */
    JSONObject appUpdate(JSONObject request) throws JSONException {
        JSONObject answer = new JSONObject();
        Set<Integer> changedRecipes = diff(request.optJSONArray("mm_recipes"), "mm_recipes", answer);
        Set<Integer> changedIngredients = diff(request.optJSONArray("mm_ingredients"), "mm_ingredients", answer);

        answer.put("mm_ingredient_in_recipe", select("mm_ingredient_in_recipe", "recipe_id", changedRecipes));
        JSONArray posts = select("wp_posts", "recipe_id", changedRecipes);
        answer.put("wp_posts", posts);
        answer.put("wp_term_relationships", select("wp_term_relationships", "object_id", ids(posts, "ID")));
        answer.put("mm_allergen_in_ingredient", select("mm_allergen_in_ingredient", "ingredient_id", changedIngredients));

        JSONObject appVersions = request.optJSONObject("mm_versions");
        JSONObject versions = data.getJSONObject("mm_versions");
        for (String[] table : WHOLE_TABLES) {
            if (appVersions == null || appVersions.optInt(table[1]) < versions.optInt(table[2])) {
                answer.put(table[0], data.getJSONArray(table[0]));
            }
        }
        answer.put("mm_versions", versions);
        return answer;
    }

    private Set<Integer> diff(JSONArray appIdVersions, String table, JSONObject answer) throws JSONException {
        Map<Integer, Integer> appVersions = new HashMap<Integer, Integer>();
        for (JSONObject idVersion : list(appIdVersions)) {
            appVersions.put(idVersion.optInt("id"), idVersion.optInt("v"));
        }
        JSONArray added = new JSONArray(), updated = new JSONArray(), deleted = new JSONArray();
        Set<Integer> changed = new HashSet<Integer>();
        for (JSONObject row : list(data.getJSONArray(table))) {
            Integer appVersion = appVersions.remove(row.optInt("id"));
            if (appVersion == null || appVersion < row.optInt("version")) {
                (appVersion == null ? added : updated).put(row);
                changed.add(row.optInt("id"));
            }
        }
        for (Integer id : appVersions.keySet()) {
            deleted.put(new JSONObject().put("id", id));
        }
        answer.put(table + "_new", added);
        answer.put(table + "_updated", updated);
        answer.put(table + "_deleted", deleted);
        return changed;
    }

    private JSONArray select(String table, String key, Set<Integer> ids) throws JSONException {
        JSONArray rows = new JSONArray();
        for (JSONObject row : list(data.getJSONArray(table))) {
            if (ids.contains(row.optInt(key))) rows.put(row);
        }
        return rows;
    }

    private JSONObject recipe(int id) throws JSONException {
        for (JSONObject row : list(data.getJSONArray("mm_recipes"))) {
            if (row.optInt("id") == id) return row;
        }
        return null;
    }

    /** A plain PNG of width x width*2/3 in one colour per recipe. */
    private static byte[] placeholder(int width, int recipeId) throws IOException {
        int w = Math.max(1, Math.min(width, 1280));
        BufferedImage image = new BufferedImage(w, w * 2 / 3, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((recipeId * 0.13f) % 1f, 0.35f, 0.85f);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < w; x++) image.setRGB(x, y, rgb);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static JSONArray merge(JSONObject bundled, JSONObject own, String table, String key, Set<Integer> dropped) throws JSONException {
        JSONArray replacing = own.optJSONArray(table) == null ? new JSONArray() : own.getJSONArray(table);
        Set<Integer> replaced = ids(replacing, key);
        replaced.addAll(dropped);
        JSONArray rows = new JSONArray();
        for (JSONObject row : list(bundled.getJSONArray(table))) {
            if (!replaced.contains(row.optInt(key))) rows.put(row);
        }
        for (JSONObject row : list(replacing)) rows.put(row);
        return rows;
    }

    private static Set<Integer> ids(JSONArray rows, String key) {
        Set<Integer> ids = new HashSet<Integer>();
        for (JSONObject row : list(rows)) ids.add(row.optInt(key));
        return ids;
    }

    private static java.util.List<JSONObject> list(JSONArray rows) {
        java.util.List<JSONObject> list = new java.util.ArrayList<JSONObject>();
        for (int i = 0; rows != null && i < rows.length(); i++) list.add(rows.optJSONObject(i));
        return list;
    }

    private static java.util.List<String> keys(JSONObject object) {
        java.util.List<String> keys = new java.util.ArrayList<String>();
        for (java.util.Iterator<String> it = object.keys(); it.hasNext(); ) keys.add(it.next());
        return keys;
    }

    private void count(String route) {
        synchronized (requestCounts) {
            requestCounts.put(route, getRequestCount(route) + 1);
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        in.close();
        return out.toString("UTF-8");
    }
}

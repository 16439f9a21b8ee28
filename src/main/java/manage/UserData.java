package manage;

import com.dravato.vnp2.Configuration;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.HashMap;
import java.util.function.Consumer;

import manage.connection.ClientRest;
import manage.connection.NSURLConnection;

/**
 * The logged-in user, kept with CacheData under "user" (a saved null means logged out).
 */
public class UserData {

    public static boolean isLogged() {
        // Any readable saved value counts; logout saves null, which reads back as null.
        return CacheData.getSharedInstance().getSavedJsonData("user") != null;
    }

    /**
     * Asks the server for the user; cb gets the user map, or null when the request fails or the
     * answer is not a JSON object. Runs on the main thread.
     */
    public static void update(Consumer<HashMap> cb) {
        ClientRest.request(Configuration.shared.url("user"), null, NSURLConnection.RequestType.GET, (result, code, error) -> {
            HashMap user = null;
            if (error == null) {
                try {
                    user = new ObjectMapper().readValue(result, HashMap.class);
                } catch (IOException e) {
                    Utility.Log("USER NOT READABLE " + e);
                }
            }
            cb.accept(user);
        });
    }

    /**
     * update does not save; a fetched user reaches the cache only through this.
     */
    public static void save(HashMap data) {
        CacheData.getSharedInstance().saveJsonWithData(data, "user", false);
    }

    public static void logout() {
        // Writes JSON null instead of deleting the file, so isLogged reads null.
        CacheData.getSharedInstance().saveJsonWithData(null, "user", false);
    }
}

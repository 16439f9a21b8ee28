/*
 * Keeps downloaded editions in the local "editions" table; each row stores its metadata in the
 * info column as Base64-encoded UTF-8 JSON, and the edition's downloaded files are deleted when
 * its row is deleted. add inserts a row only for a hash not seen before, and getEditions and
 * getEdition decode rows back into maps. purgeEditions enforces the stored limit by removing
 * editions past it that have no favorite pages. _remove deletes a row's page files and its
 * favorites, and when cascading is configured it also removes editions of related titles published
 * at the same timestamp.
 */
package com.dravato.vnp2;

import android.database.Cursor;
import android.os.Handler;
import android.util.Base64;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import manage.ApiUtils;
import manage.Database;
import manage.Utility;
import manage.Versioning;
import manage.downloadmanager.DownloadManager;

import org.apache.commons.lang3.StringUtils;

public class manageEditions {

    /**
     * Created lazily by getSharedInstance and reused on every later call.
     */
    private static manageEditions sharedInstance;


    public static manageEditions getSharedInstance()
    {
        if(sharedInstance==null)
            sharedInstance = new manageEditions();


        return  sharedInstance;
    }

    // Doubles single quotes so the value can be placed inside a quoted SQL literal
    private static String escape(String value)
    {
        return value == null ? null : value.replace("'", "''");
    }


    /**
     * Removes every edition: for each row it decodes info and starts a background thread that
     * deletes the files whose URLs are listed in pdfPages and thumbnails, then posts the table
     * delete back to the handler's thread.
     */
    public void clean()
    {
        String sql = "SELECT info , id FROM editions";
        final Cursor c = Database.getInstance().mysql_query(sql);
        // new Handler() binds to the calling thread's Looper, so clean() must run on a thread that
        // has one; the DELETE then runs on that thread after the files are deleted.
        final Handler handler = new Handler();
        if(c.getCount() > 0)
        {
            c.moveToFirst();
            while(!c.isAfterLast())
            {
                ObjectMapper objectMapper = new ObjectMapper();
                try {
                    final String jsonbase = new String(Base64.decode(c.getString(0),Base64.NO_WRAP),"UTF-8");
                    // data is final so the thread below can read it; a row whose info fails to
                    // decode or parse is logged and skipped, and no thread starts for it.
                    final HashMap data = objectMapper.readValue(jsonbase,HashMap.class);

                    new Thread(new Runnable() {
                        @Override
                        public void run() {

                            ArrayList<String> pdfPages = (ArrayList<String>) data.get("pdfPages");
                            if(pdfPages != null) {
                                for (String k : pdfPages) {
                                    DownloadManager.getInstance().deleteFileStartWithUrl(k);
                                }
                            }

                            ArrayList<String> thumbnails = (ArrayList<String>)data.get("thumbnails");
                            if(thumbnails != null) {
                                for (String k : thumbnails) {
                                    DownloadManager.getInstance().deleteFileStartWithUrl(k);
                                }
                            }

                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Every row's thread posts the same unfiltered DELETE, so the
                                    // table is emptied when the first of them finishes its files.
                                    Database.getInstance().mysql_query("DELETE FROM editions");

                                }
                            });
                        }
                    }).start();
                }
                catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (JsonMappingException e) {
                    e.printStackTrace();
                } catch (JsonParseException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                c.moveToNext();
            }

        }
        c.close();

    }

    public void setLimitSavedEditions(Integer savedEditions)
    {
        // The limit is stored as a decimal string, then the purge runs at once so the new limit
        // takes effect immediately.
        Versioning.getInstance().setValue("limitSavedEditions",""+savedEditions);
        purgeEditions();
    }

    public int getLimitSavedEditions()
    {
        // The default of 30 applies whenever nothing is stored or the stored value is blank.
        int limit = 30;

        String data = Versioning.get("limitSavedEditions");

        if(StringUtils.isNotBlank(data))
         limit = Integer.parseInt(data);

        return limit;
    }

    public void purgeEditions()
    {
        int limit = getLimitSavedEditions();


        ArrayList<HashMap> editions = getEditions();
        // Sorts by "id" as integers, highest first, so the loop below treats the highest ids as
        // the ones to keep; this "id" is the value getEditions put into each info map, which is
        // the row's hash.
        Collections.sort(editions, new Comparator<HashMap>() {
            @Override
            public int compare(HashMap o1, HashMap o2) {
                return ApiUtils.getInt(o2.get("id")) - ApiUtils.getInt(o1.get("id"));
            }
        });

        // Example: with a limit of 30 and 35 editions, indices 30 to 34 are candidates; any of
        // them with favorite pages is kept, so more than the limit can remain.
        if(editions.size() > limit )
        {
            for(int i = 0 ; i < editions.size() ; i++)
            {
                HashMap edition = editions.get(i);
                Utility.Log("Checking "+edition.get("id"));
                if(i >= limit && managePageFavorites.getSharedInstance().editionHasFavorites(ApiUtils.getString(edition.get("id"))) == false) {
                    Utility.Log("Deleting "+edition.get("id"));
                    // remove looks rows up by hash and then cascades to correlated editions for
                    // each one it deletes.
                    remove(ApiUtils.getString(edition.get("id")));
                }
            }
        }
    }


    public void add(String hash,String edition_name,String edition_title,String edition_link,HashMap data,String image)
    {
        // Checking the hash first makes add do nothing for an edition that is already stored.
        String sql = "SELECT id FROM editions WHERE hash='"+escape(hash)+"'";
        Utility.Log("TRY TO ADD "+sql);
        Cursor c = Database.getInstance().mysql_query(sql);
        if(c.getCount() == 0)
        {

            ObjectMapper objectMapper = new ObjectMapper();
            try
            {
                // The info value needs no escaping because the Base64 alphabet has no single
                // quote; NO_WRAP keeps it on one line and matches the flag the readers decode
                // with.
                String jsonbase = Base64.encodeToString(objectMapper.writeValueAsString(data).getBytes("UTF-8"),Base64.NO_WRAP);
                sql = "INSERT INTO editions (hash,info, edition_name, edition_title, edition_link, image) VALUES ('"+escape(hash)+"','"+jsonbase+"','"+escape(edition_name)+"','"+escape(edition_title)+"','"+escape(edition_link)+"','"+escape(image)+"')";
                Database.getInstance().mysql_query(sql);
            }
            catch (JsonProcessingException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }


        }
        c.close();
    }

    /**
     * Does nothing unless titles_deletions_cascade is true in the shared configuration.
     */
    public void removeCorrelate(String title_id,String published_at_ts)
    {
        if(ApiUtils.getBoolean(Configuration.shared.configuration.get("titles_deletions_cascade")) == false)
            return;

        Utility.Log("Searching correlates..");

        ArrayList editions = getEditions();

        ArrayList <String> titles = new ArrayList<String>();

        ArrayList<Map> titles_structure = (ArrayList<Map>) Configuration.shared.configuration.get("titles_structure");

        // Collects the titles related to title_id: for each structure whose own id or any subtitle
        // id matches it, ignoring case, it adds title_id and all of that structure's subtitle ids.
        // Example: structure A with subtitles B and C gives [A, B, C] for A and [B, B, C] for B,
        // so A is added only when A itself is title_id.
        for(Object o : titles_structure)
        {
            Map structure = (Map)o;
            String srcTitleId = ApiUtils.getString(structure.get("id"));

            boolean add = srcTitleId.equalsIgnoreCase(title_id);

            ArrayList subTitles = (ArrayList) structure.get("subTitles");
            for(Object t : subTitles)
            {
                Map subTitle =(Map)t;
                String sttId = ApiUtils.getString(subTitle.get("id"));
                if(sttId.equalsIgnoreCase(title_id))
                {
                    add = true;
                    break;
                }
            }

            if(add)
            {
                titles.add(title_id);

                for(Object t : (ArrayList<Map>) structure.get("subTitles"))
                {
                    Map subTitle = (Map) t;
                    titles.add(ApiUtils.getString(subTitle.get("id")));
                }

            }

        }

        // Removes each edition whose title_id is in that list and whose published_at_ts matches,
        // ignoring case; correlate is false, so these removals do not cascade again.
        for(Object o : editions)
        {
            Map el = (Map) o;
            String id =  ApiUtils.getString(el.get("id"));
            Utility.Log("Checking id " + id);

            if(titles.contains(ApiUtils.getString(el.get("title_id")))  && ApiUtils.getString(el.get("published_at_ts")).equalsIgnoreCase(published_at_ts))
                _remove(id,false);
        }

    }

    /**
     * Deletes one edition by hash, and its correlated editions as well.
     */
    public void remove(String hash)
    {
        _remove(hash,true);
    }

    /**
     * For each row with this hash, deletes the files at every page's pdf and preview URLs, then
     * the row itself by id, then all favorites stored under the hash.
     */
    public void _remove(String hash,boolean correlate)
    {

        String sql = "SELECT info , id FROM editions WHERE hash='"+escape(hash)+"'";
        final Handler handler = new Handler();
        Cursor c = Database.getInstance().mysql_query(sql);
        if(c.getCount() > 0)
        {
            c.moveToFirst();
            while(!c.isAfterLast())
            {
                ObjectMapper objectMapper = new ObjectMapper();
                try {


                    String jsonbase = new String(Base64.decode(c.getString(0),Base64.NO_WRAP),"UTF-8");


                    HashMap data = objectMapper.readValue(jsonbase,HashMap.class);


                        final String edition_id = c.getString(1);


                        ArrayList<Map> pages = (ArrayList<Map>) data.get("pages");

                        for (Map page : pages) {
                            DownloadManager.getInstance().deleteFileStartWithUrl(ApiUtils.getString(page.get("pdf")));
                            DownloadManager.getInstance().deleteFileStartWithUrl(ApiUtils.getString(page.get("preview")));
                        }


                        Database.getInstance().mysql_query("DELETE FROM editions WHERE id='" + escape(edition_id) + "'");
                        // Removing the favorites here means editionHasFavorites returns false for
                        // this hash afterwards.
                        Database.getInstance().getWritableDatabase().delete("edition_page_favorites", "hash=?", new String[]{hash});
                        Utility.Log("DELETING DELETE FROM editions WHERE id='" + edition_id + "'");

                        // The cascade uses title_id and published_at_ts from the decoded info of
                        // the edition just removed.
                        if(correlate)
                            removeCorrelate(ApiUtils.getString(data.get("title_id")),ApiUtils.getString(data.get("published_at_ts")));

                }
                catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (JsonMappingException e) {
                    e.printStackTrace();
                } catch (JsonParseException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                c.moveToNext();
            }

        }
        c.close();

    }

    /**
     * Returns only the decoded info maps, newest added first; the other columns read into dict are
     * not part of the result.
     */
    public ArrayList getEditions()
    {
        String sql = "SELECT id,hash,info, edition_name, edition_title, edition_link, image FROM editions ORDER BY added DESC";
        ArrayList<Map>  res = new ArrayList<Map>();
        Cursor c = Database.getInstance().mysql_query(sql);
        if(c.getCount() > 0)
        {
            c.moveToFirst();
            while(!c.isAfterLast())
            {
                HashMap dict = new HashMap();
                dict.put("id", c.getString(0));
                dict.put("hash", c.getString(1));

                ObjectMapper objectMapper = new ObjectMapper();
                try {

                    String jsonbase = new String(Base64.decode(c.getString(2),Base64.NO_WRAP),"UTF-8");

                    HashMap info = objectMapper.readValue(jsonbase,HashMap.class);
                    // Replaces any "id" in the JSON with the row's hash column; purgeEditions and
                    // removeCorrelate later pass this value to remove as a hash.
                    info.put("id",c.getString(1));
                    dict.put("info", info);
                } catch (IOException e) {
                    e.printStackTrace();
                    // A row whose info cannot be decoded still adds an entry, as an empty map.
                    dict.put("info", new HashMap());
                }



                dict.put("edition_name", c.getString(3));
                dict.put("edition_title", c.getString(4));
                dict.put("edition_link", c.getString(5));
                dict.put("image", c.getString(6));

                res.add((Map)dict.get("info"));

                c.moveToNext();
            }

        }
        c.close();

        return res;
    }


    /**
     * Looks up by the hash column, whatever the parameter is called; it returns null when no row
     * matches and the last row's values when several do, and unlike getEditions it leaves info's
     * own id as it is.
     */
    public HashMap getEdition(String id)
    {
        String sql = "SELECT id,hash,info, edition_name, edition_title, edition_link, image FROM editions WHERE hash='"+escape(id)+"'";

        HashMap dict = null;
        Cursor c = Database.getInstance().mysql_query(sql);
        if(c.getCount() > 0)
        {
            c.moveToFirst();
            while(!c.isAfterLast())
            {
                dict = new HashMap();
                dict.put("id", c.getString(0));
                dict.put("hash", c.getString(1));

                ObjectMapper objectMapper = new ObjectMapper();
                try {

                    String jsonbase = new String(Base64.decode(c.getString(2),Base64.NO_WRAP),"UTF-8");

                    dict.put("info", objectMapper.readValue(jsonbase,HashMap.class));
                } catch (IOException e) {
                    e.printStackTrace();
                    dict.put("info", new HashMap());
                }



                dict.put("edition_name", c.getString(3));
                dict.put("edition_title", c.getString(4));
                dict.put("edition_link", c.getString(5));
                dict.put("image", c.getString(6));

                c.moveToNext();
            }

        }
        c.close();

        return dict;
    }

}

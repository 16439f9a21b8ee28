/*
 * Stores favorite pages of editions in the edition_page_favorites table, keyed by edition hash and
 * page number. add inserts each pair once only. manageEditions calls editionHasFavorites to keep
 * editions out of the purge, and it deletes an edition's favorites by hash when it removes that
 * edition.
 */
package com.dravato.vnp2;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.HashMap;

import manage.Database;
import manage.Utility;

public class managePageFavorites {

    /**
     * Created lazily on the first call and reused after that.
     */
    private static managePageFavorites sharedInstance;


    public static managePageFavorites getSharedInstance()
    {
        if(sharedInstance==null)
            sharedInstance = new managePageFavorites();


        return  sharedInstance;
    }

    // Doubles single quotes so the value can be placed inside a quoted SQL literal
    private static String escape(String value)
    {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Deletes every favorite row.
     */
    public void clean()
    {
        String sql = "DELETE FROM edition_page_favorites";
        Database.getInstance().mysql_query(sql);
    }


    /**
     * True when at least one page of the edition with this hash is a favorite.
     */
    public boolean editionHasFavorites(String hash)
    {
        String sql = "SELECT id FROM edition_page_favorites WHERE hash='"+escape(hash)+"'";
        Cursor c = Database.getInstance().mysql_query(sql);
        boolean found = c.getCount() > 0;
        c.close();
        return found;
    }

    public boolean exists(String hash,int page)
    {
        // page is an int, so it goes into the literal as it is; only the string values pass
        // through escape.
        String sql = "SELECT id FROM edition_page_favorites WHERE hash='"+escape(hash)+"' AND page='"+page+"'";
        Cursor c = Database.getInstance().mysql_query(sql);
        boolean found = c.getCount() > 0;
        c.close();
        return found;
    }

    public void add(String hash,int page,String edition_name,String edition_title,String image,String edition_link)
    {
        String sql = "SELECT id FROM edition_page_favorites WHERE hash='"+escape(hash)+"' AND page='"+page+"'";
        Cursor c = Database.getInstance().mysql_query(sql);
        // A pair (hash, page) that already exists is ignored, and synchronize runs only when a row
        // is inserted.
        if(c.getCount() == 0)
        {
            sql = "INSERT INTO edition_page_favorites (hash,page,edition_link,image,edition_name,edition_title) VALUES ('"+escape(hash)+"','"+page+"','"+escape(edition_link)+"','"+escape(image)+"','"+escape(edition_name)+"','"+escape(edition_title)+"')";
            Utility.Log("INSERT "+sql);
            Database.getInstance().mysql_query(sql);
            synchronize();
        }
        c.close();
    }

    public void synchronize()
    {


    }

    public ArrayList getFavorites()
    {
        // Rows come newest added first.
        String sql = "SELECT id,hash,page,edition_link,image,edition_name,edition_title FROM edition_page_favorites ORDER by added DESC";
        ArrayList<HashMap<String,String>> res = new ArrayList<HashMap<String,String>>();
        Cursor c = Database.getInstance().mysql_query(sql);
        if(c.getCount() > 0)
        {
            c.moveToFirst();
            while(!c.isAfterLast())
            {
                HashMap<String,String> dict = new HashMap<String,String>();
                dict.put("id", c.getString(0));
                // The hash is returned under "edition" here, while getFavorite uses "hash".
                dict.put("edition", c.getString(1));
                dict.put("page", c.getString(2));
                dict.put("edition_link", c.getString(3));
                dict.put("image", c.getString(4));
                dict.put("label", c.getString(5));
                // This second put replaces the first, so "label" ends up holding edition_title.
                dict.put("label", c.getString(6));

                res.add(dict);

                Utility.Log("Fav page "+c.getString(2));

                c.moveToNext();
            }

        }
        c.close();

        return res;
    }

    /**
     * Returns an empty map, not null, when no row has this id.
     */
    public HashMap getFavorite(String id)
    {
        String sql = "SELECT id,hash,page,edition_link,image,edition_name,edition_title FROM edition_page_favorites WHERE id='"+escape(id)+"'";
        Cursor c = Database.getInstance().mysql_query(sql);
        HashMap dict = new HashMap();
        if(c.getCount() > 0)
        {
                c.moveToFirst();
                dict.put("id", c.getString(0));
                dict.put("hash", c.getString(1));
                dict.put("page", c.getString(2));
                dict.put("edition_link", c.getString(3));
                dict.put("image", c.getString(4));
                dict.put("edition_name", c.getString(5));
                dict.put("edition_title", c.getString(6));
        }
        c.close();

        return dict;
    }

    /**
     * Deletes a single favorite by its row id.
     */
    public void remove(String id)
    {
        String sql = "DELETE FROM edition_page_favorites WHERE id='"+escape(id)+"'";
        Database.getInstance().mysql_query(sql);
    }

    /**
     * This overload matches its first argument against the hash column, not against id.
     */
    public void remove(String id,int page)
    {
        String sql = "DELETE FROM edition_page_favorites WHERE hash='"+escape(id)+"' AND page='"+page+"'";
        Database.getInstance().mysql_query(sql);
    }

}

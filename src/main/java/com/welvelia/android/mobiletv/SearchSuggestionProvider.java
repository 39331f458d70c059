/*
 * Builds search suggestions as a cursor with id, two text lines, intent data and shortcut id
 * columns. Queries under three characters get an empty cursor. Longer queries first take EPG
 * programs on the account's channels, asking for half of the requested limit, and then fill the
 * remaining slots with VOD catalog matches. Each row's intent data is an sfrtv alert URI that
 * points at either the program or the VOD item. The insert, update, delete and type methods do
 * nothing.
 */
package com.welvelia.android.mobiletv;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.welvelia.android.core.data.result.ResultList;
import com.welvelia.android.mobiletv.data.model.TimeFormatter;
import com.welvelia.android.mobiletv.data.model.VodItem;
import com.welvelia.android.mobiletv.view.AuthGate;

/**
 * Provider de suggestions.
 */
public class SearchSuggestionProvider extends ContentProvider {

    /**
     * Columns for search suggestions.
     */
    private final static String[] COLUMNS = { BaseColumns._ID, SearchManager.SUGGEST_COLUMN_TEXT_1, SearchManager.SUGGEST_COLUMN_TEXT_2,
        	SearchManager.SUGGEST_COLUMN_INTENT_DATA, SearchManager.SUGGEST_COLUMN_SHORTCUT_ID };

    @Override
    public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
        // Suggestions are read-only, so no rows are ever deleted.
        return 0;
    }

    @Override
    public String getType(final Uri uri) {
        return null;
    }

    @Override
    public Uri insert(final Uri uri, final ContentValues values) {
        return null;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(final Uri uri, final String[] projection, final String selection, final String[] selectionArgs, final String sortOrder) {
        SFRTVApplication app = (SFRTVApplication) this.getContext().getApplicationContext();

        // limite du nombre de résultats remontés, si précisée.
        int limit = 0;
        // Without a "limit" parameter, limit stays 0 and both searches receive 0. A non-numeric
        // value makes Integer.parseInt throw NumberFormatException.
        String limitParam = uri.getQueryParameter("limit");
        if (limitParam != null) {
            limit = Integer.parseInt(limitParam);
        }

        // The query text comes from the first selection argument, so selectionArgs must hold at
        // least one element.
        String query = selectionArgs[0];

        MatrixCursor cursor = new MatrixCursor(COLUMNS);

        // Queries of one or two characters skip both searches, and the cursor is returned with no
        // rows.
        if (query.length() >= 3) {
            // count serves as the _ID column and keeps running from the EPG rows into the VOD
            // rows, so ids stay unique and consecutive.
            int count = 0;

            // Recherche de la première moitié des résultats en EPG
            Cursor epgCursor = app.getEpgProvider().searchPrograms(query, app.getAccount().getChannelIds(), limit / 2);
            while (epgCursor.moveToNext()) {
                String channelId = epgCursor.getString(epgCursor.getColumnIndex("channelEpgId"));
                // programId is split on '#' and element 1 is kept, so "a#b" gives "b". A value
                // with no '#' has no element 1.
                String progId = epgCursor.getString(epgCursor.getColumnIndex("programId")).split("#")[1];
                String progName = epgCursor.getString(epgCursor.getColumnIndex("programName"));

                Long sTimeL = epgCursor.getLong(epgCursor.getColumnIndex("programStartTime"));
                Long eTimeL = epgCursor.getLong(epgCursor.getColumnIndex("programEndTime"));

                String str = app.getDateFormatter().formatDay(sTimeL.longValue());
                String eStart = TimeFormatter.formatTime(sTimeL);
                String eEnd = TimeFormatter.formatTime(eTimeL);
                // The second text line combines the formatted day with the start and end times,
                // using the epg_fiche_time string.
                String details = AuthGate.formatString(getContext(), Integer.valueOf(R.string.epg_fiche_time), str, eStart, eEnd);

                // The URI carries the channel id and program id, each passed through Uri.encode.
                // Every EPG row gets the shortcut id "_-1".
                Object[] row = { count, progName, details, "sfrtv://alert/u3/" + Uri.encode(channelId) + "/" + Uri.encode(progId), "_-1" };
                cursor.addRow(row);
                count++;
            }
            // The EPG cursor is closed before the VOD search. Any rows it supplied are already
            // copied into the MatrixCursor.
            epgCursor.close();

            // On complète avec les vods
            ResultList<VodItem> vodResult = app.getVodCatalog().search(query, limit - count);
            // The VOD search fills what EPG left. With limit 10 and 4 EPG rows, it asks for 6.
            // With limit 7, EPG gets 7/2 = 3. A null result adds nothing.
            if (vodResult != null) {
                for (VodItem item : vodResult) {
                    String itemTitle = item.title;
                    String itemDetails = this.getContext().getString(R.string.home_vod);
                    String uriString = "sfrtv://alert/u1/" + Uri.encode(item.id);
                    // VOD rows use the home_vod string as their second line and have a null
                    // shortcut id.
                    Object[] row = { count, itemTitle, itemDetails, uriString, null };
                    cursor.addRow(row);
                    count++;
                }
            }
        }

        return cursor;
    }

    @Override
    public int update(final Uri uri, final ContentValues values, final String selection, final String[] selectionArgs) {
        return 0;
    }
}

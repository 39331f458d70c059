/*
 * Builds the SQL text for the EPG cache reads: program rows for channels over a time window, for a
 * set of broadcast ids or for one id, title searches, and the broadcast airing on a channel at an
 * instant. The four ProgramQueries builders select the same fourteen columns in the same order,
 * which is the layout EpgDatabaseHelper.toProgram reads by index. Times arrive in milliseconds and
 * are divided by 1000 because the timestamp columns hold seconds. Id lists pass through IntJoiner
 * and title text through escapeQuotes before being put into the SQL text.
 */
package com.welvelia.android.tv.epg.cache;

import com.welvelia.android.tv.model.common.util.DateUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BroadcastQueryBuilder {
    protected static final class ProgramQueries {
        /**
         * Keeps broadcasts that overlap the window, with both bounds included. With startMs 90_500
         * and endMs 180_000 the bounds become 90 and 180, so a broadcast from 60 to 90 still
         * matches. If either bound is null, no time filter is added.
         */
        static final String buildProgramsInTimeRangeQuery(final List<Integer> channelIds, final Long startMs, final Long endMs, final boolean isPrimeTimeOnly) {
            StringBuffer queryBuf = new StringBuffer();
            queryBuf.append("SELECT DISTINCT ");
            queryBuf.append("c.NcId, c.Name, c.PlurimediaId, b.BroadcastId, c.ZappingId, "
                    + "b.Title, b.StartTimestamp , b.EndTimestamp, (b.EndTimestamp - b.StartTimestamp), b.Category, b.Picture, b.IsStartover, b.IsPrimeTime1, b.NextBroadcastId ");
            queryBuf.append("FROM Broadcasts as b LEFT JOIN Channels as c ON c.NcId=b.NcChannelId ");
            queryBuf.append("WHERE ");
            queryBuf.append("c.NcId IN (").append(IntJoiner.join(",", channelIds)).append(") ");
            if (startMs != null && endMs != null) {
                queryBuf.append("AND ");
                queryBuf.append("b.EndTimestamp >= ").append(startMs / 1000).append(" ");
                queryBuf.append("AND ");
                queryBuf.append("b.StartTimestamp <= ").append(endMs / 1000).append(" ");
            }
            if (isPrimeTimeOnly) {
                queryBuf.append("AND b.isPrimeTime1=1 ");
            }
            // EpgDatabaseHelper starts a new list each time NcId changes between consecutive rows,
            // so it relies on this ordering to keep a channel's rows together and chronological.
            queryBuf.append("ORDER BY c.ZappingId, b.StartTimestamp");
            return queryBuf.toString();
        }

        static final String buildProgramsByBroadcastIdsQuery(final List<Integer> broadcastIds) {
            StringBuffer queryBuf = new StringBuffer();
            queryBuf.append("SELECT DISTINCT ");
            queryBuf.append("c.NcId, c.Name, c.PlurimediaId, b.BroadcastId, c.ZappingId, "
                    + "b.Title, b.StartTimestamp , b.EndTimestamp, (b.EndTimestamp - b.StartTimestamp), b.Category, b.Picture, b.IsStartover, b.IsPrimeTime1, b.NextBroadcastId ");
            queryBuf.append("FROM Broadcasts as b LEFT JOIN Channels as c ON c.NcId=b.NcChannelId ");
            queryBuf.append("WHERE ");
            queryBuf.append("b.BroadcastId IN (").append(IntJoiner.join(",", broadcastIds)).append(") ");
            // Ordering is by ZappingId only, so rows within one channel come in no stated order.
            queryBuf.append("ORDER BY c.ZappingId");
            return queryBuf.toString();
        }

        /**
         * programId is not written into the text; the caller binds it to the single ? parameter,
         * as selectProgramById does.
         */
        public static String buildProgramByIdQuery(final String programId) {
            StringBuffer queryBuf = new StringBuffer();
            queryBuf.append("SELECT DISTINCT ");
            queryBuf.append("c.NcId, c.Name, c.PlurimediaId, b.BroadcastId, c.ZappingId, "
                    + "b.Title, b.StartTimestamp , b.EndTimestamp, (b.EndTimestamp - b.StartTimestamp), b.Category, b.Picture, b.IsStartover, b.IsPrimeTime1, b.NextBroadcastId ");
            queryBuf.append("FROM Broadcasts as b LEFT JOIN Channels as c ON c.NcId=b.NcChannelId ");
            queryBuf.append("WHERE ");
            // ATTENTION : Choix implicite que la table Broadcasts contiennent des id
            queryBuf.append("b.BroadcastId=?");
            return queryBuf.toString();
        }

        /**
         * Matches titles that start with the text, or that contain a word starting with it after a
         * space, ignoring case. For example, "news" matches "News at 8" and "Late News" but not
         * "Goodnews".
         */
        static String buildTitleSearchWithLimitQuery(final String title, final int limit) {
            final String safeTitle = escapeQuotes(title);
            StringBuffer queryBuf = new StringBuffer();
            queryBuf.append("SELECT DISTINCT ");
            queryBuf.append("c.NcId, c.Name, c.PlurimediaId, b.BroadcastId, c.ZappingId, "
                    + "b.Title, b.StartTimestamp , b.EndTimestamp, (b.EndTimestamp - b.StartTimestamp), b.Category, b.Picture, b.IsStartover, b.IsPrimeTime1, b.NextBroadcastId ");
            queryBuf.append("FROM Broadcasts as b LEFT JOIN Channels as c ON c.NcId=b.NcChannelId ");
            queryBuf.append("WHERE ");
            // A % or _ in the title is not escaped and acts as a LIKE wildcard. A null title is
            // appended as the text null.
            queryBuf.append("(Upper(b.Title) LIKE Upper(\"").append(safeTitle).append("%\") ");
            queryBuf.append("OR ");
            queryBuf.append("Upper(b.Title) LIKE Upper(\"% ").append(safeTitle).append("%\")) ");
            queryBuf.append("AND ");
            // Only broadcasts not yet ended now are kept. GROUP BY leaves one row per PlurimediaId
            // before LIMIT caps the count.
            queryBuf.append("b.EndTimestamp >= ").append(DateUtils.now() / 1000).append(" ");
            queryBuf.append("GROUP BY c.PlurimediaId ");
            queryBuf.append("LIMIT ").append(limit);
            return queryBuf.toString();
        }
    }

    private static class IntJoiner {
        /**
         * Skips null, 0, -1 and repeats and keeps first-seen order, so [5, 0, 5, null, 7, -1]
         * gives "5,7". If every id is skipped, the result is empty.
         */
        public static String join(final CharSequence delimiter, final Iterable<Integer> src) {
            StringBuilder sb = new StringBuilder();
            boolean first = true;
            List<Integer> chkList = new ArrayList<Integer>();
            for (Iterator<Integer> i = src.iterator(); i.hasNext(); ) {
                Integer current = i.next();
                if (current != null && current.intValue() != 0 && current.intValue() != -1 && !chkList.contains(current)) {
                    // The delimiter goes only between kept values, so a skipped leading id leaves
                    // no stray comma.
                    if (first) {
                        first = false;
                    } else {
                        sb.append(delimiter);
                    }
                    sb.append(current);
                    chkList.add(current);
                }
            }
            return sb.toString();
        }
    }

    /**
     * Double les guillemets pour insérer le texte dans un littéral SQL entre guillemets.
     */
    private static String escapeQuotes(final String text) {
        return text == null ? null : text.replace("\"", "\"\"");
    }

    /**
     * Returns distinct titles only. It uses the same two patterns as the program search but has no
     * end-time filter, so titles of finished broadcasts can appear.
     */
    protected static String buildTitleSearchQuery(final String title, final int limit) {
        final String safeTitle = escapeQuotes(title);
        StringBuffer queryBuf = new StringBuffer();
        queryBuf.append("SELECT DISTINCT ");
        queryBuf.append("Title ");
        queryBuf.append("FROM Broadcasts as b ");
        queryBuf.append("WHERE ");
        queryBuf.append("Upper(b.Title) LIKE Upper(\"").append(safeTitle).append("%\") ");
        queryBuf.append("OR ");
        queryBuf.append("Upper(b.Title) LIKE Upper(\"% ").append(safeTitle).append("%\") ");
        queryBuf.append("LIMIT ").append(limit);
        return queryBuf.toString();
    }

    /**
     * Finds broadcasts whose span contains the instant, with both ends included. millis 90_500
     * becomes 90, which matches a broadcast from 60 to 120; when one broadcast ends at 90 and the
     * next starts at 90, both match.
     */
    protected String buildBroadcastIdQuery(final int zappingId, final long millis) {
        StringBuffer queryBuf = new StringBuffer();
        queryBuf.append("SELECT DISTINCT ");
        queryBuf.append("b.BroadcastId ");
        queryBuf.append("FROM Broadcasts as b LEFT JOIN Channels as c ON c.NcId=b.NcChannelId ");
        queryBuf.append("WHERE ");
        queryBuf.append("c.ZappingId = ").append(zappingId).append(" ");
        queryBuf.append("AND ");
        queryBuf.append("b.EndTimestamp >= ").append(millis / 1000).append(" ");
        queryBuf.append("AND ");
        queryBuf.append("b.StartTimestamp <= ").append(millis / 1000).append(" ");
        return queryBuf.toString();
    }
}

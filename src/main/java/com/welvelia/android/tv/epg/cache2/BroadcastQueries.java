/*
 * Builds SQLite query strings over Broadcasts joined to Channels, which ProgramCache runs with
 * rawQuery. The outer class builds the title search and the current-broadcast lookup.
 * ProgramQueries builds the full program selects, and all four list the same thirteen columns in
 * the same order because ProgramCache reads rows by column index. Millisecond inputs are divided
 * by 1000 to compare with the stored timestamps. Search text and broadcast ids are escaped before
 * they are spliced into the SQL, and id lists pass through IdListJoiner to become the text of an
 * IN clause.
 */
package com.welvelia.android.tv.epg.cache2;

import android.database.DatabaseUtils;

import com.welvelia.android.tv.model.common.util.DateUtils;

import java.util.ArrayList;
import java.util.List;

public class BroadcastQueries {
    /**
     * Returns up to maxCount distinct titles that either start with str or contain a word starting
     * with str after a space, compared through Upper. For str "new", "News at 8" matches the first
     * pattern, "The New Show" matches the second, and "Renewal" matches neither. The value sits
     * inside double quotes, which is why escapeLiteral doubles any quote in it.
     */
    protected static String buildSearchQuery(String str, int maxCount) {
        StringBuffer sb = new StringBuffer();
        sb.append("SELECT DISTINCT Title ");
        sb.append("FROM Broadcasts as b ");
        sb.append("WHERE ");
        sb.append("Upper(b.Title) LIKE Upper(\"").append(escapeLiteral(str)).append("%\") ");
        sb.append("OR ");
        sb.append("Upper(b.Title) LIKE Upper(\"% ").append(escapeLiteral(str)).append("%\") ");
        sb.append("LIMIT ").append(maxCount);
        return sb.toString();
    }

    /**
     * Selects broadcasts on the channel with this zapping id whose start is at or before timeMs
     * and whose end is at or after it, with both bounds inclusive. The instant is cut to seconds,
     * so 90500 ms becomes 90. At a boundary where one broadcast ends and the next starts, both
     * rows can match; there is no ORDER BY, and selectBroadcastId takes whichever row comes first.
     */
    protected String buildBroadcastIdQuery(int pZappingId, long timeMs) {
        StringBuffer sb = new StringBuffer();
        sb.append("SELECT DISTINCT b.BroadcastId ");
        sb.append("FROM Broadcasts as b LEFT JOIN Channels as c ON c.NcId=b.NcChannelId ");
        sb.append("WHERE ");
        sb.append("c.ZappingId = ").append(pZappingId).append(" ");
        sb.append("AND ");
        sb.append("b.EndTimestamp >= ").append(timeMs / 1000).append(" ");
        sb.append("AND ");
        sb.append("b.StartTimestamp <= ").append(timeMs / 1000).append(" ");
        return sb.toString();
    }

    // Doubles the quote character so the value stays inside a double-quoted SQL literal
    private static String escapeLiteral(String value) {
        // A null value stays null, and StringBuffer.append then writes it as the text null.
        return value == null ? null : value.replace("\"", "\"\"");
    }

    /**
     * Builds the program selects that ProgramCache maps through toProgram. The FIELD constants fix
     * the select order, and no column position may move, because rows are read by index.
     */
    protected static final class ProgramQueries {
        protected static final String FIELD_CHANNEL_NAME = "c.Name";
        protected static final String FIELD_CHANNEL_EPG_ID = "c.PlurimediaId";
        protected static final String FIELD_CHANNEL_ID = "c.ZappingId";
        protected static final String FIELD_PROGRAM_EPG_ID = "b.BroadcastId";
        protected static final String FIELD_PROGRAM_TITLE = "b.Title";
        protected static final String FIELD_PROGRAM_START = "b.StartTimestamp";
        protected static final String FIELD_PROGRAM_END = "b.EndTimestamp";
        /**
         * Computed in the query as end minus start, in the same seconds as the timestamps: a start
         * of 90 and an end of 1890 give 1800.
         */
        protected static final String FIELD_PROGRAM_DURATION = "(b.EndTimestamp - b.StartTimestamp)";
        protected static final String FIELD_PROGRAM_STYPER_CATEGORY = "b.Category";
        protected static final String FIELD_PROGRAM_IMAGE_PATH = "b.Picture";
        protected static final String FIELD_PROGRAM_IS_STARTOVER_ACTIVE = "b.IsStartover";
        protected static final String FIELD_PROGRAM_IS_IN_PRIME_TIME = "b.IsPrimeTime1";
        protected static final String FIELD_PROGRAM_NEXT_BROADCAST_ID = "b.NextBroadcastId";

        protected ProgramQueries() {
        }

        /**
         * Selects the programs of the listed channels, ordered by zapping id and then by start, so
         * each channel's rows are contiguous and in time order. ProgramCache groups rows by that
         * contiguity; without the ORDER BY, a channel could be split and its earlier group
         * overwritten. IdListJoiner drops null, 0, -1 and repeated ids from the list.
         */
        static final String buildProgramsByChannels(List<Integer> pZappingIds, Long now, Long maxDate, boolean primeTimeOnly) {
            StringBuffer sb = new StringBuffer();
            sb.append("SELECT DISTINCT ");
            sb.append(FIELD_CHANNEL_NAME).append(", ");
            sb.append(FIELD_CHANNEL_EPG_ID).append(", ");
            sb.append(FIELD_PROGRAM_EPG_ID).append(", ");
            sb.append(FIELD_CHANNEL_ID).append(", ");
            sb.append(FIELD_PROGRAM_TITLE).append(", ");
            sb.append(FIELD_PROGRAM_START).append(" , ");
            sb.append(FIELD_PROGRAM_END).append(", ");
            sb.append(FIELD_PROGRAM_DURATION).append(", ");
            sb.append(FIELD_PROGRAM_STYPER_CATEGORY).append(", ");
            sb.append(FIELD_PROGRAM_IMAGE_PATH).append(", ");
            sb.append(FIELD_PROGRAM_IS_STARTOVER_ACTIVE).append(", ");
            sb.append(FIELD_PROGRAM_IS_IN_PRIME_TIME).append(", ");
            sb.append(FIELD_PROGRAM_NEXT_BROADCAST_ID).append(" ");
            sb.append("FROM Broadcasts as b LEFT JOIN Channels as c ON c.NcId=b.NcChannelId ");
            sb.append("WHERE ");
            sb.append(FIELD_CHANNEL_ID).append(" IN (").append(IdListJoiner.join(",", pZappingIds)).append(") ");
            // The window applies only when both bounds are given, and it keeps programs that
            // overlap it. For example, now 3600000 and maxDate 7200000 give End >= 3600 and Start
            // <= 7200, which keeps a program running from 3000 to 4000.
            if (now != null && maxDate != null) {
                sb.append("AND ");
                sb.append(FIELD_PROGRAM_END).append(" >= ").append(now.longValue() / 1000).append(" ");
                sb.append("AND ");
                sb.append(FIELD_PROGRAM_START).append(" <= ").append(maxDate.longValue() / 1000).append(" ");
            }
            if (primeTimeOnly) {
                sb.append("AND b.isPrimeTime1=1 ");
            }
            sb.append("ORDER BY ").append(FIELD_CHANNEL_ID).append(", ");
            sb.append(FIELD_PROGRAM_START);
            return sb.toString();
        }

        /**
         * Selects the same columns for a set of broadcast ids, ordered by zapping id only, so that
         * getProgramsByBroadcastIds can group the rows per channel.
         */
        static final String buildProgramsByBroadcastIds(List<Integer> broadcastIds) {
            StringBuffer sb = new StringBuffer();
            sb.append("SELECT DISTINCT ");
            sb.append(FIELD_CHANNEL_NAME).append(", ");
            sb.append(FIELD_CHANNEL_EPG_ID).append(", ");
            sb.append(FIELD_PROGRAM_EPG_ID).append(", ");
            sb.append(FIELD_CHANNEL_ID).append(", ");
            sb.append(FIELD_PROGRAM_TITLE).append(", ");
            sb.append(FIELD_PROGRAM_START).append(" , ");
            sb.append(FIELD_PROGRAM_END).append(", ");
            sb.append(FIELD_PROGRAM_DURATION).append(", ");
            sb.append(FIELD_PROGRAM_STYPER_CATEGORY).append(", ");
            sb.append(FIELD_PROGRAM_IMAGE_PATH).append(", ");
            sb.append(FIELD_PROGRAM_IS_STARTOVER_ACTIVE).append(", ");
            sb.append(FIELD_PROGRAM_IS_IN_PRIME_TIME).append(", ");
            sb.append(FIELD_PROGRAM_NEXT_BROADCAST_ID).append(" ");
            sb.append("FROM Broadcasts as b LEFT JOIN Channels as c ON c.NcId=b.NcChannelId ");
            sb.append("WHERE ");
            sb.append(FIELD_PROGRAM_EPG_ID).append(" IN (").append(IdListJoiner.join(",", broadcastIds)).append(") ");
            sb.append("ORDER BY ").append(FIELD_CHANNEL_ID);
            return sb.toString();
        }

        /**
         * The id is quoted and escaped by DatabaseUtils.sqlEscapeString. A null id is appended as
         * the text null, giving BroadcastId=null, which matches no row under SQL comparison rules.
         */
        public static String buildProgramByBroadcastId(String broadcastId) {
            StringBuffer sb = new StringBuffer();
            sb.append("SELECT DISTINCT ");
            sb.append(FIELD_CHANNEL_NAME).append(", ");
            sb.append(FIELD_CHANNEL_EPG_ID).append(", ");
            sb.append(FIELD_PROGRAM_EPG_ID).append(", ");
            sb.append(FIELD_CHANNEL_ID).append(", ");
            sb.append(FIELD_PROGRAM_TITLE).append(", ");
            sb.append(FIELD_PROGRAM_START).append(" , ");
            sb.append(FIELD_PROGRAM_END).append(", ");
            sb.append(FIELD_PROGRAM_DURATION).append(", ");
            sb.append(FIELD_PROGRAM_STYPER_CATEGORY).append(", ");
            sb.append(FIELD_PROGRAM_IMAGE_PATH).append(", ");
            sb.append(FIELD_PROGRAM_IS_STARTOVER_ACTIVE).append(", ");
            sb.append(FIELD_PROGRAM_IS_IN_PRIME_TIME).append(", ");
            sb.append(FIELD_PROGRAM_NEXT_BROADCAST_ID).append(" ");
            sb.append("FROM Broadcasts as b LEFT JOIN Channels as c ON c.NcId=b.NcChannelId ");
            sb.append("WHERE ");
            sb.append(FIELD_PROGRAM_EPG_ID).append("=").append(broadcastId == null ? null : DatabaseUtils.sqlEscapeString(broadcastId));
            return sb.toString();
        }

        static String buildProgramSearchQuery(String str, int maxCount) {
            StringBuffer sb = new StringBuffer();
            sb.append("SELECT DISTINCT ");
            sb.append(FIELD_CHANNEL_NAME).append(", ");
            sb.append(FIELD_CHANNEL_EPG_ID).append(", ");
            sb.append(FIELD_PROGRAM_EPG_ID).append(", ");
            sb.append(FIELD_CHANNEL_ID).append(", ");
            sb.append(FIELD_PROGRAM_TITLE).append(", ");
            sb.append(FIELD_PROGRAM_START).append(" , ");
            sb.append(FIELD_PROGRAM_END).append(", ");
            sb.append(FIELD_PROGRAM_DURATION).append(", ");
            sb.append(FIELD_PROGRAM_STYPER_CATEGORY).append(", ");
            sb.append(FIELD_PROGRAM_IMAGE_PATH).append(", ");
            sb.append(FIELD_PROGRAM_IS_STARTOVER_ACTIVE).append(", ");
            sb.append(FIELD_PROGRAM_IS_IN_PRIME_TIME).append(", ");
            sb.append(FIELD_PROGRAM_NEXT_BROADCAST_ID).append(" ");
            sb.append("FROM Broadcasts as b LEFT JOIN Channels as c ON c.NcId=b.NcChannelId ");
            sb.append("WHERE ");
            // The parentheses group the two title patterns so that the AND below applies to both.
            sb.append("(Upper(").append(FIELD_PROGRAM_TITLE).append(") LIKE Upper(\"").append(escapeLiteral(str)).append("%\") ");
            sb.append("OR ");
            sb.append("Upper(").append(FIELD_PROGRAM_TITLE).append(") LIKE Upper(\"% ").append(escapeLiteral(str)).append("%\")) ");
            sb.append("AND ");
            // Drops programs that have already ended, comparing the current time in seconds.
            sb.append(FIELD_PROGRAM_END).append(" >= ").append(DateUtils.now() / 1000).append(" ");
            // Grouping by the channel EPG id leaves one row per channel, so LIMIT caps the number
            // of channels. SQLite takes the other columns of each group from one of its rows.
            sb.append("GROUP BY ").append(FIELD_CHANNEL_EPG_ID).append(" ");
            sb.append("LIMIT ").append(maxCount);
            return sb.toString();
        }
    }

    // Joins ids with the separator, skipping null, 0, -1 and duplicates
    private static class IdListJoiner {
        /**
         * Writes the separator only between kept ids, so [3, null, 0, 3, -1, 7] gives "3,7". An
         * empty or fully skipped list gives an empty string, and the IN list is then empty.
         */
        public static String join(CharSequence sequence, Iterable<Integer> iterable) {
            StringBuilder joined = new StringBuilder();
            List<Integer> added = new ArrayList();
            boolean first = true;
            for (Integer id : iterable) {
                if (!(id == null || id.intValue() == 0 || id.intValue() == -1 || added.contains(id))) {
                    if (first) {
                        first = false;
                    } else {
                        joined.append(sequence);
                    }
                    joined.append(id);
                    added.add(id);
                }
            }
            return joined.toString();
        }
    }
}

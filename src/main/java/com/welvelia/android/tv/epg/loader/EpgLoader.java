/*
 * Turns database rows of channels joined with their programs into per-channel program lists for a
 * time window. It also picks, for each channel, the current program, the next program and two
 * extra programs for a now-playing view. queryChannels builds the joined query and returns a
 * cursor. loadChannelPrograms walks that cursor, groups rows by channel EPG id, builds each
 * program through buildProgram and makes consecutive programs contiguous, then hands the builders
 * to buildChannelPrograms, which pads the window edges via fillGaps and sorts by channel number.
 * selectCurrentPrograms works on such lists afterwards and wraps its output in an EpgResult, and
 * placeholder programs carry id -2 with a localized message as title.
 */
package com.welvelia.android.tv.epg.loader;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.welvelia.android.tv.core.ResourceIds;
import com.welvelia.android.tv.epg.cache3.WsaeDatabaseHelper;
import com.welvelia.android.tv.e.options.ChannelService;
import com.welvelia.android.tv.e.options.EpgSyncManager;
import com.welvelia.android.tv.model.common.SFRCommonType;
import com.welvelia.android.tv.model.common.ServiceInfo2;
import com.welvelia.android.tv.model.common.util.AgeRatingMapper;
import com.welvelia.android.tv.model.common.util.DateUtils;
import com.welvelia.android.tv.model.common.util.StringUtils;
import com.welvelia.android.tv.model.epg.EpgChannelPrograms;
import com.welvelia.android.tv.model.epg.SFREpgProgram;
import com.welvelia.android.tv.model.esg.SFRChannel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Utility class to build {@link EpgChannelPrograms}.
 */
public class EpgLoader {
    
    private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(EpgLoader.class);

    /**
     * Constructs expected epg query.
     */
    public static final class EpgQuery {

        /**
         * Column order is a contract: loadChannelPrograms reads values by position (getInt(2) is
         * channelEpgId, getString(6) the logo, and so on), so inserting or reordering an entry
         * here shifts every read below. The aliases are also used by name, since the WHERE clause
         * filters on programId.
         */
        static final String[] columns = new String[]{
            // Channels
            "Channel.title as channelName",                 // 0
            "Channel.id as channelId",                      // 1
            "Channel.epg_id as channelEpgId",               // 2
            "Channel.tech_id as channelTechId",             // 3
            "Channel.num_nc as channelNumNC",               // 4
            "Channel.remote_control_id as channelRemoteControlId", // 5
            "Channel.logo_uri as channelImageName",         // 6
            
            // Program
            "Program.title as programTitle",                // 7
            "Program.subtitle as programSubtitle",          // 8
            "Program.program_id as programId",              // 9
            "Program.start_time as programStartTime",       // 10
            "Program.end_time as programEndTime",           // 11
            "Program.image_name as programImageName",       // 12
            "Program.description as programDescription",    // 13
            "Program.episode_num as programEpisodeNum",     // 14
            "Program.episode_quantity as programEpisodeQuantity", // 15
            "Program.season_num as programSeasonNum",       // 16
            "Program.genre as programGenre",                // 17
            "Program.review as programReview",              // 18
            "Program.csa as programCSA",                    // 19
            "Program.rating as programRating",              // 20
            "Program.year as programYear",                  // 21
            "Program.hd as programHd",                      // 22
            "Program.vm as programVm",                      // 23
            "Program.people as programPeople",              // 24
            "Program.restart_active as programRestartActive", // 25
            "Program.restart_controls as programRestartControls", //26

        };
        
        /**
         * Build the SQL join clause with programs within passed range.
         * 
         * @param pStartDate
         *            epg start date
         * @param pEndDate
         *            epg end date
         * 
         * @return SQL join clause
         */
        static String joinProgramClause(long pStartDate, long pEndDate) {

            StringBuilder query = new StringBuilder();
            
            // The range test sits in the ON clause and keeps programs that overlap the window, not
            // only those fully inside it: a program is kept when it starts before pEndDate and
            // ends after pStartDate. With a 06:00–12:00 window, a 05:30–06:30 program is kept,
            // while a 12:00–13:00 one is not because both tests are strict.
            query.append(" LEFT JOIN Program ON (Program.epg_id = Channel.epg_id");
            query.append(" AND Program.start_time < ").append(String.valueOf(pEndDate));
            query.append(" AND Program.end_time > ").append(String.valueOf(pStartDate));
            query.append(") ");

            return query.toString();
        }

        /**
         * Query the filtered channels and their programs.
         * 
         * @return cursor
         */
        public static Cursor queryChannels(WsaeDatabaseHelper pDBHelper, SFRChannel.ChannelType pTypeFilter, List<String> pFilteredIds, long pStartDate, long pEndDate) {

            // Build SQL Query
            String tables = "Channel" + joinProgramClause(pStartDate, pEndDate);
            // Channel ids go into an IN list, and the programId IS NOT NULL test drops the LEFT
            // JOIN rows of channels with no overlapping program. Such channels therefore return no
            // rows at all and are absent from the loaded list rather than padded with a
            // placeholder.
            StringBuilder select = new StringBuilder();
            select.append("Channel.id IN (")
                .append(StringUtils.join(pFilteredIds, ",", true))
                .append(") AND programId IS NOT NULL ");
            String groupBy = null;
            String having = null;
            String orderBy;

            // Rows come out grouped per channel and in start-time order within each channel.
            // loadChannelPrograms relies on that start-time order when it compares each program
            // with the last one added for the same channel. SFR channels follow channel_order,
            // others num_nc.
            switch (pTypeFilter) {

            case SFR:
                orderBy = "Channel.channel_order, Program.start_time";
                break;

            default:
                orderBy = "Channel.num_nc, Program.start_time";

            }


            // Do Query
            return pDBHelper.getReadableDatabase().query(tables, EpgQuery.columns, select.toString(), null, groupBy, having, orderBy);
        }

        
    }

    /**
     * Maps one cursor row to a program, or returns null when the builder reports no valid id,
     * which loadChannelPrograms treats as a row to skip. Rank is the duration in seconds: a
     * 09:00–10:30 program spans 5,400,000 ms and gets rank 5400. Optional text fields are set only
     * when non-empty and optional integers only when non-null, so the builder defaults stay in
     * place otherwise.
     */
    private static SFREpgProgram buildProgram(Context pContext, int pProgramId, int pEpgId, String pTitle, String pDescription, long pStartTime, long pEndTime,
            String pImageUri, String pAdditionalInfo, String pEpisodeTitle, String pEpisodeSynopsis, boolean pIsHd, boolean pIsVm, Integer pCsa, Integer pRating, Integer pEpisodeQuantity,
            Integer pIndex, Integer pSortOrder, Integer pDisplayIndex, String pPeople, boolean pRestartActive, boolean pRestartControl) {
        
        // Program
        SFREpgProgram.ProgramBuilder programBuilder = SFREpgProgram.newBuilder().withId(pProgramId).withEpgId(pEpgId)
                .withTitle(pTitle).withStartDate(pStartTime).withEndDate(pEndTime)
                .withRank((int) (pEndTime - pStartTime) / 1000);
        
        if (!TextUtils.isEmpty(pDescription)) {
            programBuilder.withDescription(pDescription);
        }
        
        // add image
        programBuilder.withImageInfo(EpgSyncManager.buildImageInfo(pContext, pImageUri, pEpisodeTitle));
        
        // add logo
        programBuilder.withProviderImageInfo(ChannelService.getChannelLogo(pContext, pEpgId));
        
        if (!TextUtils.isEmpty(pAdditionalInfo)) {
            programBuilder.withUrl(pAdditionalInfo);
        }
        
        if (!TextUtils.isEmpty(pEpisodeTitle)) {
            programBuilder.withSubtitle(pEpisodeTitle);
        }
        
        if (! TextUtils.isEmpty(pEpisodeSynopsis)) {
            programBuilder.withSummary(pEpisodeSynopsis);
        }
        // These two flags always set a value, HD or SD and VM or VF, with no unset case.
        programBuilder.withVideoQuality(pIsHd ? SFRCommonType.VIDEO_QUALITY.HD : SFRCommonType.VIDEO_QUALITY.SD);
        programBuilder.withStatus(pIsVm ? SFRCommonType.AudioVersion.VM : SFRCommonType.AudioVersion.VF);

        // Priority
        if (pCsa != null) {
            programBuilder.withPriority(pCsa);
        }
        if (pRating != null) {
            SFRCommonType.AgeRating ageRating = AgeRatingMapper.fromLevelCode(pRating);
            if (ageRating != null) {
                programBuilder.withType(ageRating);
            }
        }
        if (pEpisodeQuantity != null) {
            programBuilder.withIndex(pEpisodeQuantity);
        }
        
        // Both values feed withSortOrder, pIndex first and pSortOrder second, so when both are
        // present the builder receives pSortOrder last.
        if (pIndex != null) {
            programBuilder.withSortOrder(pIndex);
        }
        if (pSortOrder != null) {
            programBuilder.withSortOrder(pSortOrder);
        }
        if (pDisplayIndex != null) {
            programBuilder.withDisplayIndex(pDisplayIndex);
        }
        // People are parsed only when the string contains the =#= separator, so a single entry
        // without it is ignored. Each entry is split on # with limit -1 so trailing empty fields
        // survive: "A#actor#lead=#=B#director#" gives entries [A, actor, lead] and [B, director,
        // ""], read as real name, function and description.
        if (!TextUtils.isEmpty(pPeople) && pPeople.contains("=#=")) {
            for (String name : pPeople.split("=#=")) {
                String[] minID = name.split("#",-1);
                // An entry with fewer than three #-separated fields throws
                // ArrayIndexOutOfBoundsException, which the catch swallows, so that entry is
                // dropped and parsing continues with the next one.
                try {
                    ServiceInfo2 serviceInfo = ServiceInfo2.builder().setRealName(minID[0])
                            .setFunction(minID[1]).setDescription(minID[2]).build();
                    programBuilder.addCategory(serviceInfo);
                } catch (Exception e) {
                    // protection if no people given
                }
            }
        }
        programBuilder.withRestartActive(pRestartActive);
        programBuilder.withRecordable(pRestartControl);
        
        return programBuilder.hasValidId() ? programBuilder.build() : null;
    }
    
    /**
     * Groups cursor rows into one builder per channel EPG id, so a channel's fields come from its
     * first row and later rows only add programs. A null cursor yields buildChannelPrograms on no
     * builders, an empty list. The cursor is closed here, so the caller must not use it
     * afterwards.
     */
    public static List<EpgChannelPrograms> loadChannelPrograms(Context pContext, SFRChannel.ChannelType pType, Cursor pCursor, long pStartDate, long pEndDate) {

        // Extract programs from Cursor
        Map<Integer, EpgChannelPrograms.Builder> unlockedChannels = new HashMap<>();

        if (pCursor != null) {

            int channelNumber;
            SFRChannel.ChannelBuilder channelBuilder;
            EpgChannelPrograms.Builder germanBuilder;
            
            for (int i = 0, nb = pCursor.getCount(); i < nb; i++) {
                pCursor.moveToPosition(i);
                // Indices follow EpgQuery.columns: 2 is the channel EPG id, 4 num_nc and 5
                // remote_control_id.
                int channelEpgId = pCursor.getInt(2);
                // Check channel type to know the right channel number to use
                switch (pType) {
                case SFR:
                    channelNumber = pCursor.getInt(5);
                    break;
                default:
                    channelNumber = pCursor.getInt(4);
                    break;
                }

                germanBuilder = unlockedChannels.get(channelEpgId);

                if (germanBuilder == null) {
                    germanBuilder = EpgChannelPrograms.newBuilder();
                    channelBuilder = SFRChannel.newBuilder()
                            .setNumberAndType(channelNumber, pType)
                            .setId(pCursor.getString(1))
                            .setTitle(pCursor.getString(0))
                            .setEpgId(channelEpgId)
                            .putExtra(SFRChannel.ExtraKeys.channelIdExtra, pCursor.getString(1))
                            .putExtra(SFRChannel.ExtraKeys.techIdExtra, pCursor.getString(3))
                            .putExtra(SFRChannel.ExtraKeys.reservedExtra, String.valueOf(pCursor.getInt(5)))
                            .putExtra(SFRChannel.ExtraKeys.numNcExtra, String.valueOf(pCursor.getInt(4)));

                    final String channelImageName = pCursor.getString(6);
                    if (!TextUtils.isEmpty(channelImageName)) {
                        channelBuilder.setLogo(ChannelService.createImageInfo(channelImageName));
                    }
                    germanBuilder.withChannel(channelBuilder.build());
                }

                // Arguments are read by position from EpgQuery.columns. Nullable integer columns
                // go through readNullableInt so a SQL NULL arrives as null, and the three flag
                // columns count as true only when they hold exactly 1.
                SFREpgProgram program = buildProgram(
                        pContext,
                        pCursor.getInt(9), channelEpgId,
                        pCursor.getString(7), pCursor.getString(13),
                        pCursor.getLong(10), pCursor.getLong(11),
                        pCursor.getString(12), pCursor.getString(8),
                            pCursor.getString(17), pCursor.getString(18),
                            pCursor.getInt(22)==1, pCursor.getInt(23)==1,
                            readNullableInt(pCursor,21),
                            readNullableInt(pCursor,19),
                            readNullableInt(pCursor,20),
                            readNullableInt(pCursor,14),
                            readNullableInt(pCursor,15),
                            readNullableInt(pCursor,16),
                            pCursor.getString(24),
                            pCursor.getInt(25)==1,
                            pCursor.getInt(26)==1);

                if (program != null) {
                    boolean addProgram = true;

                    // Only the last program already added is compared, which works because rows
                    // arrive in start-time order per channel. A row with the same id as that
                    // program is dropped. Otherwise the new program's start moves to the previous
                    // end, closing gaps and overlaps alike: after a program ending at 10:00, one
                    // listed from 10:05 or from 09:55 starts at 10:00. A previous end of 0 or less
                    // leaves the start unchanged.
                    int nbPrograms = germanBuilder.programCount();
                    if (nbPrograms -1 >= 0) {
                        SFREpgProgram previousProgram = germanBuilder.getProgram(nbPrograms -1);
                        if (TextUtils.equals(previousProgram.getId(), program.getId())) {
                            // program already present
                            addProgram = false;
                        } else {
                            // Adjust program start time based on previous program end time
                            long programStartDate = program.getStartDateMs();
                            long previousProgramEndDate = previousProgram.getEndDateMs();
                            if (previousProgramEndDate > 0 && previousProgramEndDate != programStartDate) {
                                SFREpgProgram.ProgramBuilder programBuilder = program.toBuilder();
                                programBuilder.withStartDate(previousProgramEndDate);
                                program = programBuilder.build();
                            }
                        }
                    }

                    if (addProgram) {
                        germanBuilder.addProgram(program);
                    }
                }

                // Storing the builder on every row also records the one just created for a new
                // channel.
                unlockedChannels.put(channelEpgId, germanBuilder);
            }
            
            pCursor.close();
        }
        
        // HashMap iteration order is arbitrary, so buildChannelPrograms sorts the result by
        // channel number.
        return buildChannelPrograms(pContext, pStartDate, pEndDate, unlockedChannels.values());
    }

    /**
     * For each unlocked channel, emits four programs in a fixed order: the one running now, the
     * one starting when it ends, the one matching the channel's first lob id, then the one
     * matching its second. Each slot gets a "not available" placeholder when nothing is found.
     * pLobsMap is keyed by channel EPG id, and only lists of exactly two ids count. Locked lists
     * are matched to unlocked ones by position, not by channel, so index i of pLockedProgams must
     * describe the same channel as index i of pUnlockedPrograms.
     */
    public static EpgResult selectCurrentPrograms(Context pContext, Map<Integer, List<Integer>> pLobsMap, List<EpgChannelPrograms> pUnlockedPrograms, List<EpgChannelPrograms> pLockedProgams) {

        EpgResult result;

        // A non-null locked list, even an empty one, makes the locked programs the only source of
        // lob programs.
        final boolean canUseLocked = pLockedProgams != null;

        if ((pUnlockedPrograms != null) && (pUnlockedPrograms.size() >= 1)) {

            long now = DateUtils.now();

            List<EpgChannelPrograms> epgCurrentPrograms = new ArrayList<>();

            SFREpgProgram currentProgram;
            SFREpgProgram nextProgram;

            int index = 0;
            for (EpgChannelPrograms channelPrograms : pUnlockedPrograms) {

                int channelId = channelPrograms.getChannel().getEpgId();
                List<Integer> lobIds = pLobsMap.get(channelId);

                SFREpgProgram localLob1 = null;
                SFREpgProgram localLob2 = null;
                
                currentProgram = null;
                nextProgram = null;
                for (SFREpgProgram program : channelPrograms.getPrograms()) {

                    // Program ids that do not parse as integers are skipped entirely, so such
                    // programs can be neither current, next nor lob programs.
                    int lobId = -1;
                    try {
                        lobId = Integer.parseInt(program.getId());
                    } catch (NumberFormatException e) {
                        // Silent ignored
                    }

                    if (lobId != -1) {
                        long programStartDate = program.getStartDateMs();
                        long programEndDate = program.getEndDateMs();

                        // Program running now, then the one starting when it ends
                        if ((programStartDate <= now) && (programEndDate > now)) {
                            currentProgram = program;
                        } else if ((currentProgram != null) && (programStartDate == currentProgram.getEndDateMs())) {
                            nextProgram = program;
                        }

                        // Lob programs are taken from here only without locked programs
                        if (canUseLocked || (lobIds == null) || (lobIds.size() != 2)) {
                            continue;
                        }

                        // The first lob id fills localLob2 and the second fills localLob1; the
                        // output order below puts localLob2 first, so the program for the first
                        // lob id comes first.
                        if (lobId == lobIds.get(0)) {
                            localLob2 = program;
                        } else if (lobId == lobIds.get(1)) {
                            localLob1 = program;
                        }
                    }
                }

                // 86,400,000 ms is one day, so the current program counts as expired when it ends
                // after fiveAmToday plus a day. In that case the next program is also looked up in
                // the locked list.
                boolean isCurrentProgramExpired = currentProgram != null && currentProgram.getEndDateMs() > DateUtils.fiveAmToday() + 86400000L;

                // Fill programs from the locked programs when available or when the current program ends after the next day
                if ((canUseLocked || isCurrentProgramExpired) && (pLockedProgams != null) && (index < pLockedProgams.size())) {
                    for (SFREpgProgram program : pLockedProgams.get(index).getPrograms()) {
                        int lobId = -1;
                        try {
                            lobId = Integer.parseInt(program.getId());
                        } catch (NumberFormatException ignored) {
                            // Empty Catch on Exception
                        }

                        if (lobId != -1) {
                            long programStartDate = program.getStartDateMs();
                            if ((lobIds == null) || (lobIds.size() != 2)) {
                                continue;
                            }

                            if (canUseLocked && (lobId == lobIds.get(0))) {
                                localLob2 = program;
                                continue;
                            }

                            if (canUseLocked && (lobId == lobIds.get(1))) {
                                localLob1 = program;
                                continue;
                            }

                            // currentProgram is non-null here because isCurrentProgramExpired
                            // requires it.
                            if (isCurrentProgramExpired && (programStartDate == currentProgram.getEndDateMs())) {
                                nextProgram = program;
                            }
                        }
                    }
                }


                final EpgChannelPrograms.Builder pcBuilder = EpgChannelPrograms.newBuilder()
                        .withChannel(channelPrograms.getChannel());

                // Placeholders keep every slot filled, so each channel entry holds four programs
                // in the same order.
                if (currentProgram == null) {
                    currentProgram = placeholderProgram(pContext, ResourceIds.StringIds.epg_program_not_available);
                }
                pcBuilder.addProgram(currentProgram);

                if (nextProgram == null) {
                    nextProgram = placeholderProgram(pContext, ResourceIds.StringIds.epg_program_not_available);
                }
                pcBuilder.addProgram(nextProgram);

                if (localLob2 == null) {
                    localLob2 = placeholderProgram(pContext, ResourceIds.StringIds.epg_program_not_available);
                }
                pcBuilder.addProgram(localLob2);

                if (localLob1 == null) {
                    localLob1 = placeholderProgram(pContext, ResourceIds.StringIds.epg_program_not_available);
                }
                pcBuilder.addProgram(localLob1);

                // A channel is kept only if its builder reports valid; index still advances so the
                // locked list stays aligned by position.
                if (pcBuilder != null && pcBuilder.isValid()) {
                    epgCurrentPrograms.add(pcBuilder.build());
                }
                ++index;
            }

            // Both flags are false for a computed result. The empty result below, for a null or
            // empty unlocked list, sets both to true.
            result = new EpgResult(DateUtils.now(), epgCurrentPrograms, false, false);
            
        } else {
            result = new EpgResult(DateUtils.now(), new ArrayList<EpgChannelPrograms>(), true, true);
        }
        
        return result;
    }

    /**
     * Pads only the edges of the window. A channel with no programs gets one placeholder covering
     * pStartDate to pEndDate. Otherwise a placeholder is inserted before the first program if it
     * starts late and appended after the last if it ends early: with a 00:00–24:00 window and
     * programs from 06:00 to 23:00, it adds 00:00–06:00 and 23:00–24:00. Gaps between programs are
     * not handled here.
     */
    private static EpgChannelPrograms fillGaps(Context pContext, EpgChannelPrograms.Builder pChannelBuilder, long pStartDate, long pEndDate) {
        
        SFREpgProgram program;
        int nb = pChannelBuilder.programCount();
        
        if (nb == 0) {
            program = createPlaceholderProgram(pContext, pStartDate, pEndDate,
                    ResourceIds.StringIds.epg_no_program_found_for_the_day);
            pChannelBuilder.addProgram(program);
        } else {
            program = pChannelBuilder.getProgram(0);
            if ((program != null) && (program.getStartDateMs() > pStartDate)) {
                program = createPlaceholderProgram(pContext, pStartDate, program.getStartDateMs(),
                        ResourceIds.StringIds.epg_program_not_available);
                pChannelBuilder.insertProgram(0, program);
                // The count is read again after the insertion so nb-1 still points at the last
                // program rather than the second to last.
                nb = pChannelBuilder.programCount();
            }
            
            program = pChannelBuilder.getProgram(nb-1);
            if ((program != null) && (program.getEndDateMs() < pEndDate)) {
                program = createPlaceholderProgram(pContext, program.getEndDateMs(), pEndDate,
                        ResourceIds.StringIds.epg_program_not_available);
                pChannelBuilder.addProgram(program);
            }
        }

        if (!pChannelBuilder.isValid()) {
            // an invalid builder is still built
        }
        return pChannelBuilder.build();
    }

    /**
     * The isNull check lets a missing column value arrive as null, so buildProgram can skip it
     * instead of using whatever getInt returns for NULL.
     */
    private static Integer readNullableInt(Cursor pCursor, int pIndex) {
        return pCursor.isNull(pIndex) ? null : pCursor.getInt(pIndex);
    }

    /**
     * Every builder yields one list, padded by fillGaps. The lists are then sorted ascending by
     * channel number, which gives a fixed channel order after the HashMap in loadChannelPrograms.
     */
    public static List<EpgChannelPrograms> buildChannelPrograms(Context pContext, long pStartDate, long pEndDate, Collection<EpgChannelPrograms.Builder> pChannelProgramBuilders) {
        List<EpgChannelPrograms> result = new ArrayList<>();

        for (EpgChannelPrograms.Builder programGroup : pChannelProgramBuilders) {
            result.add(fillGaps(pContext, programGroup, pStartDate, pEndDate));
        }

        Collections.sort(result, new Comparator<EpgChannelPrograms>() {
            @Override
            public int compare(EpgChannelPrograms pIcp, EpgChannelPrograms pIcp2) {
                return compareNumbers(pIcp, pIcp2);
            }

            public int compareNumbers(EpgChannelPrograms pIcp, EpgChannelPrograms pIcp2) {
                return pIcp.getChannel().getNumber() - pIcp2.getChannel().getNumber();
            }
        });

        return result;
    }

    public static SFREpgProgram placeholderProgram(Context pContext, int pMessageId) {
        // Passing -1 for both times leaves the placeholder without dates or rank;
        // selectCurrentPrograms uses it for empty slots.
        return createPlaceholderProgram(pContext, -1, -1, pMessageId);
    }

    /**
     * Create placeholder program.
     * 
     * @param pContext
     * @param pStartTime Start time, -1 if no apply
     * @param pEndTime End time, -1 if no apply
     * @param pMessageId Error message id
     * 
     * @return Placeholder program, null if error happen
     */
    public static SFREpgProgram createPlaceholderProgram(Context pContext, long pStartTime, long pEndTime, int pMessageId) {
        // Id -2 marks a placeholder. Dates and rank are set only when both times differ from -1:
        // 00:00–06:00 spans 21,600,000 ms and gives rank 21600. The result is null whenever the
        // builder reports no valid id.
        SFREpgProgram.ProgramBuilder bProgram = SFREpgProgram.newBuilder().withId(-2).withTitle(pContext.getString(pMessageId));
        if ((pStartTime != -1) && (pEndTime != -1)) {
            bProgram.withStartDate(pStartTime).withEndDate(pEndTime).withRank((int)(pEndTime-pStartTime)/1000);
        }
        SFREpgProgram placeholderProgram = bProgram.build();

        return !bProgram.hasValidId() ? null : placeholderProgram;
    }

}

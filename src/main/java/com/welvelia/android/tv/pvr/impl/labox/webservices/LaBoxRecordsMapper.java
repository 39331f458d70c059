/*
 * Turns a parsed getRecordsList answer from the box into a RecordsData holding the usable
 * recordings and the disk warning. convertRecordsResponse checks the answer in order: the message
 * for a disk warning, then the remote response code, then the pvr response code. Only after that
 * does it convert each raw record through convertRecord, dropping those that fail or carry the id
 * "0". Every failure leaves as a LaBoxException; any other exception is wrapped under the unknown
 * kind.
 */
package com.welvelia.android.tv.pvr.impl.labox.webservices;

import com.welvelia.android.tv.pvr.impl.labox.LaBoxException;
import com.welvelia.android.tv.pvr.impl.labox.model.LaBoxFibreRecord;
import com.welvelia.android.tv.pvr.impl.labox.webservices.model.LaBoxGetRecordsListResponse;
import com.welvelia.android.tv.pvr.impl.labox.webservices.model.LaBoxResponse;
import com.welvelia.android.tv.model.pvr.RepeatType;
import com.welvelia.android.tv.model.pvr.SFRRecord;
import com.welvelia.android.tv.service.AppContext;
import com.welvelia.android.tv.service.RecordService;
import com.welvelia.android.tv.service.ServiceException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class LaBoxRecordsMapper {

    /**
     * LOG
     */
    private static final Logger LOG = LoggerFactory.getLogger(LaBoxRecordsMapper.class);

    /**
     * gateway
     */
    private AppContext gateway;


    public LaBoxRecordsMapper(AppContext pGateway){
        gateway = pGateway;
    }

    /**
     * Analyse la reponse de la commande getRecordsList
     *
     * @param pLaBoxGetRecordslistResponse contenant le code retour de l'action et les enregistrement
     * @return RecordsData contenat les enregistrements et l'etat du disque
     * @throws LaBoxException dans le cas ou la reponse est en erreur
     */
    public RecordsData convertRecordsResponse(LaBoxGetRecordsListResponse pLaBoxGetRecordslistResponse) throws LaBoxException {

        // Filled as the checks pass, but only returned if nothing throws, so a disk warning set
        // below is lost when a later check fails.
        RecordsData getRecordsResult = new RecordsData();

        try {

            // A null response throws a NullPointerException here, which the final catch reports as
            // an unknown LaBoxException.
            LaBoxResponse.RemoteResponseCode lLaBoxRemoteResponseCode = pLaBoxGetRecordslistResponse.getRemoteResponseCode();
            LaBoxResponse.Message lLaBoxMessage = pLaBoxGetRecordslistResponse.getMessage();

            // si le code retourn est par rapport au disque de la box, on analyse le message
            if (lLaBoxMessage != null) {
                // Only the two disk messages set a warning; any other message leaves warnHdd at
                // NONE but is still quoted in the error texts below.
                if (lLaBoxMessage == LaBoxResponse.Message.WARN_HDD_FULL) {
                    getRecordsResult.warnHdd = RecordService.StorageStatus.StorageState.HDD_FULL;

                } else if (lLaBoxMessage == LaBoxResponse.Message.WARN_HDD_QUOTA) {
                    getRecordsResult.warnHdd = RecordService.StorageStatus.StorageState.HDD_QUOTA;

                }
            }

            // si le code retourn n'est pas OK
            if (lLaBoxRemoteResponseCode != LaBoxResponse.RemoteResponseCode.OK) {

                // The response's action and message go into this exception. It is not a
                // LaBoxException, so the generic catch makes it the cause of an unknown
                // LaBoxException.
                throw new ServiceException(LaBoxException.unknown,
                        pLaBoxGetRecordslistResponse.getAction(), (lLaBoxMessage != null) ?
                        lLaBoxMessage.toString() : null);
            }
            LaBoxGetRecordsListResponse.PvrResponse lpvrResponse = pLaBoxGetRecordslistResponse.getPvrResponse();
            // si l'objet pvrResponse contient des donnees
            if (lpvrResponse != null) {

                LaBoxResponse.PvrResponseCode lLaBoxPvrResponseCode = lpvrResponse.getPvrResponseCode();

                // WRONG_CODE and NO_HDD map to their own error kinds; any other non-OK code
                // becomes unknown, with the whole response in the message.
                if (lLaBoxPvrResponseCode != LaBoxResponse.PvrResponseCode.OK) {
                    if (lLaBoxPvrResponseCode == LaBoxResponse.PvrResponseCode.WRONG_CODE) {
                        throw new LaBoxException(LaBoxException.errorCodeInvalid, (lLaBoxMessage != null) ?
                                lLaBoxMessage.toString() : null);
                    } else if (lLaBoxPvrResponseCode == LaBoxResponse.PvrResponseCode.NO_HDD) {
                        throw new LaBoxException(LaBoxException.NO_HDD_AVAILABLE, (lLaBoxMessage != null) ?
                                lLaBoxMessage.toString() : null);
                    } else {
                        throw new LaBoxException(LaBoxException.unknown,
                                "laBoxGetRecordsListResponse: " + pLaBoxGetRecordslistResponse + " " +
                                        ((lLaBoxMessage != null) ?
                                                lLaBoxMessage.toString() : null));
                    }

                }
                // on recupere la liste d'enregistrements present dans pvrResponse
                ArrayList<LaBoxGetRecordsListResponse.Record> records = lpvrResponse.getRecords();

                // on analyse les enregistrements
                if (records != null && !records.isEmpty()) {

                    // Raw records are converted one by one; one that convertRecord cannot handle
                    // comes back null and is skipped without failing the list.
                    for (LaBoxGetRecordsListResponse.Record r : records) {

                        SFRRecord lNRecord = convertRecord(r);

                        // l'enregistrement est ajoute si son identifiant n'est pas "0"
                        if (lNRecord != null && !lNRecord.getPvrId().equals("0")) {
                            getRecordsResult.records.add(lNRecord);
                        }
                    }
                }
            }

        } catch (LaBoxException cme) {
            // Rethrown as is, so the specific kinds raised above are not hidden under unknown by
            // the next catch.
            throw cme;
        } catch (Exception e) {
            throw new LaBoxException(LaBoxException.unknown, e);
        }
        return getRecordsResult;
    }


    /**
     * Builds one LaBoxFibreRecord from a raw record. Any exception during conversion, such as a
     * missing start or end time, makes it return null rather than throw.
     */
    public SFRRecord convertRecord(LaBoxGetRecordsListResponse.Record pRecord) {
        // Stays null until the builder finishes, so an exception anywhere below makes this method
        // return null.
        SFRRecord lNRecord = null;

        try {

            // on recupere le temps de debut et le temps de fin
            long lBeginTime = pRecord.getStartTime().getTime();
            long lEndTime = pRecord.getEndTime().getTime();

            // on initialise la periodicite par defaut
            RepeatType lePeriodicity = RepeatType.NONE;

            // Only the four known repetitions are carried over; a null or any other value leaves
            // NONE.
            if (pRecord.getPeriodicity() != null) {

                switch (pRecord.getPeriodicity()) {
                    case DAILY:
                        lePeriodicity = RepeatType.DAILY;
                        break;

                    case MONDAY_TO_SATURDAY:
                        lePeriodicity = RepeatType.MONDAY_TO_SATURDAY;
                        break;

                    case MONDAY_TO_FRIDAY:
                        lePeriodicity = RepeatType.MONDAY_TO_FRIDAY;
                        break;

                    case WEEKLY:
                        lePeriodicity = RepeatType.WEEKLY;
                        break;

                    default:
                        lePeriodicity = RepeatType.NONE;
                        break;
                }

            }
            // on recupere les acteurs et les realisateurs
            ArrayList<String> lActors = new ArrayList<String>();
            ArrayList<String> lRealisators = new ArrayList<String>();
            ArrayList<LaBoxGetRecordsListResponse.Person> lPersons = pRecord.getPersons();

            if (lPersons != null && !lPersons.isEmpty()) {

                // Only persons with the actor or realisator role are kept, each in its own list in
                // the order received; other roles and null entries are ignored.
                for (LaBoxGetRecordsListResponse.Person p : lPersons) {
                    if (p != null && (p.getRole() == LaBoxGetRecordsListResponse.Person.Role.ACTOR
                            || p.getRole() == LaBoxGetRecordsListResponse.Person.Role.REALISATOR)) {

                        String personName = null;

                        // The name is the first name, then a space and the last name when both
                        // exist: "Jean" and "Dupont" give "Jean Dupont", and a missing first name
                        // gives "Dupont". An empty last name is ignored, but an empty first name
                        // still counts, so on its own it adds an empty string.
                        if (p.getFirstName() != null) {
                            personName = p.getFirstName();
                        }
                        if (p.getLastName() != null && p.getLastName().length() > 0) {
                            personName = (personName != null) ?
                                    personName + " " + p.getLastName() : p.getLastName();
                        }
                        if (personName != null) {

                            if (p.getRole() == LaBoxGetRecordsListResponse.Person.Role.ACTOR) {
                                lActors.add(personName);

                            } else if (p.getRole() == LaBoxGetRecordsListResponse.Person.Role.REALISATOR) {
                                lRealisators.add(personName);
                            }
                        }
                    }
                }
            }
            // on cree l'objet LaBoxFibreRecord
            LaBoxFibreRecord.Builder recordBuilder = LaBoxFibreRecord.builder()
                    .setPvrId(pRecord.getPvrId()).setStartTime(lBeginTime)
                    .setEndTime(lEndTime).setTitle(pRecord.getTitle())
                    .setLcn(pRecord.getLcn()).setPhoto(pRecord.getPhoto())
                    .setCsa(pRecord.getCsa()).setProtected(pRecord.getIsProtected())
                    .setCategory(pRecord.getCategory1()).setEpgId(pRecord.getEpgId())
                    .setSeasonNumber((pRecord.getExtraData() != null) ?
                            pRecord.getExtraData().getSeasonNumber() : null)
                    .setSeasonLength((pRecord.getExtraData() != null) ?
                            pRecord.getExtraData().getSeasonLength() : null)
                    .setEpisodeNumber((pRecord.getExtraData() != null) ?
                            pRecord.getExtraData().getEpisodeNumber() : null)
                    .setSynopsis((pRecord.getExtraData() != null) ?
                            pRecord.getExtraData().getSynopsis() : null)
                    .setChannelIdNc((pRecord.getChannelIDNC() != null) ?
                            pRecord.getChannelIDNC().toString() : null)
                    .setPeriodicity(lePeriodicity)
                    .setActors(lActors).setRealisators(lRealisators)
                    .setChannelName(pRecord.getChannelName());

            // on traduit le type de l'enregistrement en status
            if (pRecord.getType() != null) {

                // Each of the three known types sets a status and marks the record deletable; a
                // null or other type leaves both status and deletable at the record's defaults.
                switch (pRecord.getType()) {
                    case FINISHED:
                        recordBuilder.setStatus(SFRRecord.RecordStatus.COMPLETED);
                        recordBuilder.setFlag(true);
                        break;
                    case NOT_STARTED:
                        recordBuilder.setStatus(SFRRecord.RecordStatus.NOT_STARTED);
                        recordBuilder.setFlag(true);
                        break;
                    case IN_PROGRESS:
                        recordBuilder.setStatus(SFRRecord.RecordStatus.IN_PROGRESS);
                        recordBuilder.setFlag(true);
                        break;
                    default:
                        break;
                }
            }
            // Season, episode and synopsis stay null when the raw record has no extra data, and
            // the channel id is kept in its string form.
            lNRecord = recordBuilder.build();

        } catch (Exception e) {
            // No warning
        }

        // Null when conversion failed, which convertRecordsResponse treats as a record to skip.
        return lNRecord;

    }


    /**
     * Result of convertRecordsResponse. records starts empty and warnHdd starts at NONE, so a
     * successful answer with no records or no disk message still gives usable values.
     */
    public static class RecordsData {
        /**
         * la liste des enregistrements
         */
        public List<SFRRecord> records = new ArrayList<SFRRecord>();
        /**
         * l'etat du disque de la box
         */
        public RecordService.StorageStatus.StorageState warnHdd = RecordService.StorageStatus.StorageState.NONE;

        /**
         * Prints the warning, then each record on its own line, or "none" when the list is empty.
         */
        @Override
        public String toString() {
            final StringBuffer sb = new StringBuffer("RecordsData{");
            sb.append("warnHdd =").append(warnHdd);
            sb.append("\nrecords =");
            
            if ( records.size() > 0 ){
                for ( SFRRecord record : records ){
                    sb.append("\n").append(record.toString());
                }
            } else {
                sb.append("none");
            }
            return sb.toString();
        }
    }
}

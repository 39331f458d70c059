/*
 * Turns a program-details XML response into a map from channel epg-id to program lists, as a SAX
 * handler driven by ResponseParser. startElement resets per-program and per-person state and opens
 * lists. characters collects element text into one buffer. endElement turns leaf text into fields,
 * builds a ProgramRequest when a program closes, and files the channel's list into the map when a
 * channel closes. Element names are matched by comparing the String hash code of the local name
 * with precomputed constants, and all three callbacks do nothing once the inherited upToDate flag
 * is set.
 */
package com.welvelia.android.tv.epg.webservice;

import android.text.TextUtils;

import com.welvelia.android.tv.epg.cache.parser.MethodResponseHandler;
import com.welvelia.android.tv.data.guide.request.ProgramRequest;
import com.welvelia.android.tv.data.guide.request.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;

public final class ProgramDetailsHandler extends MethodResponseHandler {
   private static final org.slf4j.Logger LOGGER = org.slf4j.LoggerFactory.getLogger(ProgramDetailsHandler.class);
   private static final int HASH_DATETIME_TIMESTAMP = "datetime-timestamp".hashCode();
   private static final int HASH_LENGTH = "length".hashCode();
   private static final int HASH_GENRE_TV = "genre-tv".hashCode();
   private static final int HASH_REVIEW = "review".hashCode();
   private static final int HASH_TITLE = "title".hashCode();
   private static final int HASH_SUB_TITLE = "sub-title".hashCode();
   private static final int HASH_IMG_NAME = "img-name".hashCode();
   private static final int HASH_EPISODE_NUM = "episode-num".hashCode();
   private static final int HASH_EPISODE_QUANTITY = "episode-quantity".hashCode();
   private static final int HASH_LONG_SUMMARY = "long-summary".hashCode();
   private static final int HASH_SEASON_NUM = "season-num".hashCode();
   private static final int HASH_CSA = "csa".hashCode();
   private static final int HASH_YEAR = "year".hashCode();
   private static final int HASH_MOVIE_RATING = "movie-rating".hashCode();
   private static final int HASH_HD = "hd".hashCode();
   private static final int HASH_VM = "VM".hashCode();
   private static final int HASH_PRIME_TIME = "prime-time".hashCode();
   private static final int HASH_PROGRAMS = "programs".hashCode();
   private static final int HASH_PEOPLES = "peoples".hashCode();
   private static final int HASH_PEOPLE = "people".hashCode();
   private static final int HASH_FUNCTION = "function".hashCode();
   private static final int HASH_LASTNAME = "lastname".hashCode();
   private static final int HASH_FIRSTNAME = "firstname".hashCode();
   private static final int HASH_ROLE = "role".hashCode();
   private static final int HASH_CHANNEL = "channel".hashCode();
   private static final int HASH_PROGRAM = "program".hashCode();
   private static final int HASH_START_OVER = "start-over".hashCode();
   /**
    * Holds the text of the element being read. It is cleared at every opening tag, so at a closing
    * tag it holds the text since the most recent opening tag, which for a leaf element is its
    * content.
    */
   private final StringBuilder textBuffer5 = new StringBuilder();
   /**
    * -1 means no channel has been seen yet, and any program that closes while it is -1 is dropped.
    * The value is not reset when a channel closes.
    */
   private int channelId;
   private String programId;
   private String title;
   private String subTitle;
   private String genreTv;
   private String review;
   private String summary;
   /**
    * -1 marks an absent value for this field and for episodeQuantity, seasonNum and csa; only
    * values of zero or more are copied onto the program.
    */
   private int episodeNum;
   private int episodeQuantity;
   private String imageName;
   private int seasonNum;
   private int csa;
   private boolean hd;
   private boolean vm;
   /**
    * Seconds as sent by the service; the value is converted to milliseconds only when the
    * ProgramRequest is built.
    */
   private long startTime;
   private int durationSeconds;
   /**
    * 0 means absent; only positive values are set on the program.
    */
   private int primeTime;
   private boolean active;
   private boolean controls;
   private String uniqueId;
   private boolean occultation;
   /**
    * year and movieRating use null for absence instead of a sentinel number.
    */
   private Integer year;
   private Integer movieRating;
   private String role;
   private String function;
   private String lastName;
   private String firstName;
   /**
    * Created lazily on the first channel element, so it stays null for a response without
    * channels. Keys are the channel id as a decimal string.
    */
   private Map<String, List<ProgramRequest>> programsByChannel;
   /**
    * List for the channel being read. Only a programs element creates it, so a program outside
    * such a container finds it null and is skipped.
    */
   private List<ProgramRequest> currentPrograms;
   /**
    * People of the current program. It is reset to null at each program start, so people never
    * carry over to the next program.
    */
   private List<RequestParams> currentPeoples;

   /**
    * title starts as an empty string rather than null, and it is reset the same way at each
    * program, so a program without a title element still gets a non-null title.
    */
   public ProgramDetailsHandler() {
      this.channelId = -1;
      this.programId = null;
      this.uniqueId = null;
      this.title = "";
      this.subTitle = null;
      this.genreTv = null;
      this.review = null;
      this.summary = null;
      this.episodeNum = -1;
      this.episodeQuantity = -1;
      this.imageName = null;
      this.seasonNum = -1;
      this.csa = -1;
      this.primeTime = 0;
      this.hd = false;
      this.vm = false;
      this.active = false;
      this.controls = false;
      this.programsByChannel = null;
      this.currentPrograms = null;
      this.currentPeoples = null;
   }

   /**
    * Meaningful only after the parse has finished; it may be null, as described on the field.
    */
   public Map<String, List<ProgramRequest>> getProgramsByChannel() {
      return this.programsByChannel;
   }

   @Override
   public void startElement(String uri, String localName, String qName, Attributes attributes) {
      if(!this.upToDate) {
         super.startElement(uri, localName, qName, attributes);
         if(localName != null) {
            this.textBuffer5.setLength(0);
            // The branch chosen depends only on localName.hashCode() equalling one of the
            // constants.
            int hash = localName.hashCode();
            if(HASH_CHANNEL == hash) {
               // Integer.parseInt throws NumberFormatException when epg-id is missing or not a
               // number, and that exception propagates out of this callback.
               this.channelId = Integer.parseInt(attributes.getValue("epg-id"));
               // Clearing the list gives a channel without a programs element an empty list at its
               // end, instead of reusing the previous channel's list.
               this.currentPrograms = null;
               if(this.programsByChannel == null) {
                  this.programsByChannel = new HashMap<>();
               }
            } else if(HASH_PROGRAM == hash) {
               // Every per-program field is reset here so that a program omitting an element never
               // inherits the previous program's value.
               this.title = "";
               this.subTitle = null;
               this.genreTv = null;
               this.review = null;
               this.summary = null;
               this.durationSeconds = 0;
               this.startTime = 0L;
               this.episodeNum = -1;
               this.episodeQuantity = -1;
               this.imageName = null;
               this.seasonNum = -1;
               this.csa = -1;
               this.year = null;
               this.movieRating = null;
               this.hd = false;
               this.vm = false;
               this.primeTime = 0;
               this.active = false;
               this.controls = false;
               this.programId = attributes.getValue("id");
               this.uniqueId = attributes.getValue("unique-id");
               // Boolean.parseBoolean gives false for a missing attribute or for any value other
               // than "true", ignoring case.
               this.occultation = Boolean.parseBoolean(attributes.getValue("occultation"));
               this.currentPeoples = null;
            } else if(HASH_START_OVER == hash) {
               // Only the exact string "true" turns these flags on. They stay set until the next
               // program start resets them.
               this.active = TextUtils.equals(attributes.getValue("active"), "true");
               this.controls = TextUtils.equals(attributes.getValue("controls"), "true");
            } else if(hash == HASH_PROGRAMS) {
               this.currentPrograms = new ArrayList<>();
            } else if(hash == HASH_PEOPLES) {
               this.currentPeoples = new ArrayList<>();
            } else if(hash == HASH_PEOPLE) {
               // Person fields are reset for each people element so that a missing child does not
               // keep the previous person's value.
               this.role = null;
               this.function = null;
               this.lastName = null;
               this.firstName = null;
            }
         }
      }

   }

   @Override
   public void characters(char[] chars, int start, int length) {
      if(!this.upToDate) {
         super.characters(chars, start, length);
         // The text of one element may arrive in several chunks; appending keeps the chunks
         // together in the buffer.
         this.textBuffer5.append(chars, start, length);
      }

   }

   @Override
   public void endElement(String uri, String localName, String qName) {
      if(!this.upToDate) {
         super.endElement(uri, localName, qName);
         if(localName != null) {
            int hash = localName.hashCode();
            if(HASH_CHANNEL == hash) {
               // Ensures the map entry is never null, even for a channel with no programs.
               if(this.currentPrograms == null) {
                  this.currentPrograms = new ArrayList<>();
               }
               List<ProgramRequest> programs = this.programsByChannel.get(String.valueOf(this.channelId));
               if(programs == null) {
                  this.programsByChannel.put(String.valueOf(this.channelId), this.currentPrograms);
               } else {
                  programs.addAll(this.currentPrograms);
                  this.programsByChannel.put(String.valueOf(this.channelId), programs);
               }
            } else if(HASH_PROGRAM == hash) {
               // Programs that close before any channel, or outside a programs container, are not
               // recorded.
               if(this.channelId != -1 && this.currentPrograms != null) {
                  // Example: a start of 1700 s and a length of 3600 s give an end of 5300 s,
                  // stored as 1,700,000 and 5,300,000 ms. If no length element was read, the end
                  // equals the start.
                  long endTime = this.startTime + this.durationSeconds;
                  // times are received in seconds and stored in milliseconds
                  ProgramRequest program = new ProgramRequest(this.channelId, this.programId, this.title, this.imageName, this.startTime * 1000L,
                        endTime * 1000L);
                  if(this.uniqueId != null) {
                     program.setUniqueId(this.uniqueId);
                  }
                  if(this.genreTv != null) {
                     program.setGenre(this.genreTv);
                  }
                  if(this.review != null) {
                     program.setReview(this.review);
                  }
                  if(this.subTitle != null) {
                     program.setSubTitle(this.subTitle);
                  }
                  if(this.summary != null) {
                     program.setSummary(this.summary);
                  }
                  if(this.episodeNum >= 0) {
                     program.setEpisodeNumber(Integer.valueOf(this.episodeNum));
                  }
                  if(this.episodeQuantity >= 0) {
                     program.setEpisodeQuantity(Integer.valueOf(this.episodeQuantity));
                  }
                  if(this.seasonNum >= 0) {
                     program.setSeasonNumber(Integer.valueOf(this.seasonNum));
                  }
                  if(this.csa >= 0) {
                     program.setCsa(Integer.valueOf(this.csa));
                  }
                  if(this.year != null) {
                     program.setYear(this.year);
                  }
                  if(this.movieRating != null) {
                     program.setMovieRating(this.movieRating);
                  }
                  if(this.primeTime > 0) {
                     program.setPrimeTime(Integer.valueOf(this.primeTime));
                  }
                  program.setHd(this.hd);
                  program.setVm(this.vm);
                  program.setStartOverActive(this.active);
                  program.setStartOverControls(this.controls);
                  // An empty peoples container leaves the program's peoples unset.
                  if(this.currentPeoples != null && !this.currentPeoples.isEmpty()) {
                     program.setPeoples(this.currentPeoples);
                  }
                  this.currentPrograms.add(program);
               }
            } else {
               // For any other element, the buffered text is its value; names not listed below are
               // ignored.
               StringBuilder builder = this.textBuffer5;
               if(hash == HASH_DATETIME_TIMESTAMP) {
                  this.startTime = Integer.parseInt(builder.toString());
               } else if(hash == HASH_LENGTH) {
                  // Empty or unparseable length text keeps the current duration, which is 0 unless
                  // an earlier length in the same program set it.
                  if(builder.length() > 0) {
                     try {
                        this.durationSeconds = Integer.parseInt(builder.toString());
                     } catch(NumberFormatException e) {
                        // an unreadable length keeps the previous duration
                     }
                  }
               } else if(hash == HASH_REVIEW) {
                  // review and long-summary pass an empty string as the fallback, whereas genre,
                  // image name and sub-title pass null.
                  this.review = textOrDefault(builder, "");
               } else if(hash == HASH_GENRE_TV) {
                  this.genreTv = textOrDefault(builder, null);
               } else if(hash == HASH_IMG_NAME) {
                  this.imageName = textOrDefault(builder, null);
               } else if(hash == HASH_TITLE) {
                  // The raw text is taken, including an empty one, so title is never null.
                  this.title = builder.toString();
               } else if(hash == HASH_SUB_TITLE) {
                  this.subTitle = textOrDefault(builder, null);
               } else if(hash == HASH_EPISODE_NUM) {
                  this.episodeNum = textAsInt(builder, -1);
               } else if(hash == HASH_EPISODE_QUANTITY) {
                  this.episodeQuantity = textAsInt(builder, -1);
               } else if(hash == HASH_LONG_SUMMARY) {
                  this.summary = textOrDefault(builder, "");
               } else if(hash == HASH_SEASON_NUM) {
                  this.seasonNum = textAsInt(builder, -1);
               } else if(hash == HASH_CSA) {
                  this.csa = textAsInt(builder, -1);
               } else if(hash == HASH_YEAR) {
                  this.year = textAsIntegerOrNull(builder);
               } else if(hash == HASH_MOVIE_RATING) {
                  this.movieRating = textAsIntegerOrNull(builder);
               } else if(hash == HASH_HD) {
                  this.hd = textAsBoolean(builder, false);
               } else if(hash == HASH_VM) {
                  this.vm = textAsBoolean(builder, false);
               } else if(hash == HASH_PRIME_TIME) {
                  this.primeTime = textAsInt(builder, 0);
               } else if(hash == HASH_PEOPLE) {
                  // A person is kept only when it has a non-empty function and sits inside a
                  // peoples container. The program id read at program start is attached to it.
                  if(this.function != null && !this.function.equals("") && this.currentPeoples != null) {
                     this.currentPeoples.add(new RequestParams(this.programId, this.lastName, this.firstName, this.function, this.role));
                  }
               } else if(hash == HASH_FUNCTION) {
                  this.function = builder.toString();
               } else if(hash == HASH_LASTNAME) {
                  this.lastName = builder.toString();
               } else if(hash == HASH_FIRSTNAME) {
                  this.firstName = builder.toString();
               } else if(hash == HASH_ROLE) {
                  this.role = builder.toString();
               }
            }
         }
      }
   }
}

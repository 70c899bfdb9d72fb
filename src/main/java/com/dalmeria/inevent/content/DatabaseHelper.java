/*
 * Opens the app's SQLite database through ORMLite and owns its schema: one table per entity class,
 * created on first open, and either migrated step by step or rebuilt when the stored version is
 * older. onCreate creates every table. forceUpgrade drops them and calls onCreate, and
 * clearDatabase does the same drop-then-create inline. onUpgrade asks MigrationHelper for the
 * migrations between the old and new version and applies each one. It falls back to forceUpgrade
 * when the database is below MIN_VERSION or any migration throws. Callers reach data through DAO
 * getters, each built on first use and cached in a field for the life of this helper.
 */
package com.dalmeria.inevent.content;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.dalmeria.inevent.R;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.List;

/**
 * Extends ORMLite's SQLite open helper, so Android calls onCreate or onUpgrade when the database
 * is first opened, depending on whether a schema exists and on its stored version.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    public static final String TAG = "Database";
    /**
     * Schema version handed to the open helper; raising it makes the next open run onUpgrade with
     * the stored value as oldVersion and this value as newVersion.
     */
    public static final int DATABASE_VERSION = 144;
    /**
     * Oldest stored version that is migrated in place; any lower version is dropped and rebuilt,
     * so its rows are lost.
     */
    public static final int MIN_VERSION = 120;
    /**
     * Set only at the end of a successful onCreate, so it stays null in a process where the tables
     * already existed or creation threw before that point.
     */
    public static ConnectionSource cs;

	/**
	 * Each DAO field starts null and is filled by its getter on first use, then reused by every
	 * later call on this helper instance.
	 */
	private Dao<Person, Integer> personDao = null;
	private Dao<Event, Integer> eventDao = null;
	private Dao<PersonEvent, Integer> personEventDao = null;
	private Dao<Lecture, Integer> lectureDao = null;
	private Dao<Speaker, Integer> speakerDao = null;
	private Dao<SpeakerEvent, Integer> speakerEventDao = null;
	private Dao<SpeakerLecture, Integer> speakerLectureDao = null;
	private Dao<Tag, Integer> tagDao = null;
	private Dao<PersonTag, Integer> personTagDao = null;
	private Dao<LectureTag, Integer> lectureTagDao = null;
	private Dao<Chat, Integer> chatDao = null;
	private Dao<PersonChat, Integer> personChatDao = null;
	private Dao<CompanyTool, Integer> companyToolDao = null;
	private Dao<Badge, Integer> badgeDao = null;
	private Dao<Material, Integer> materialDao = null;
	private Dao<Meeting, Integer> meetingDao = null;
	private Dao<PersonMeeting, Integer> personMeetingDao = null;
	private Dao<Photo, Integer> photoDao = null;
	private Dao<UpdateManager, Integer> updateManagerDao = null;
	private Dao<Sponsor, Integer> sponsorDao = null;
	private Dao<Stream, Integer> streamDao = null;
	private Dao<Feed, Integer> feedDao = null;
	private Dao<EventTool, Integer> eventToolDao = null;
	private Dao<Notification, Integer> notificationDao = null;
	private Dao<LinkItem, Integer> linkDao = null;
	private Dao<SponsorLecture, Integer> sponsorLectureDao = null;
	private Dao<Category, Integer> categoryDao = null;
	private Dao<PendingRequest, Integer> pendingRequestDao = null;
	private Dao<Lodging, Integer> lodgingDao = null;
    private Dao<EventPrinter, Integer> eventPrinterDao = null;
    private Dao<GamificationTask, Integer> gamificationDao = null;
	
    public DatabaseHelper(Context context) {
        // Opens the database file named here at DATABASE_VERSION and has ORMLite read table
        // configurations from the raw orm_config resource.
        super(context, "com.example.expo.db", null, DATABASE_VERSION, R.raw.orm_config);
    }
    
    /**
     * Empties the database by dropping and then recreating every entity table, so all stored rows
     * are lost while the schema stays in place.
     */
    public void clearDatabase(){
    	// Sets the system property ORMLite reads for its log level to FATAL before the table calls
    	// below.
    	System.setProperty("com.j256.ormlite.logger.level", "FATAL");
        try {
           // Local variable that shadows the static cs field, which this method leaves untouched.
           ConnectionSource cs = getConnectionSource();
            // The true argument tells ORMLite to ignore errors, so a table that does not exist
            // does not stop the remaining drops.
            TableUtils.dropTable(cs, Person.class, true);
            TableUtils.dropTable(cs, Event.class, true);
            TableUtils.dropTable(cs, PersonEvent.class, true);
            TableUtils.dropTable(cs, Lecture.class, true);
            TableUtils.dropTable(cs, Speaker.class, true);
            TableUtils.dropTable(cs, SpeakerEvent.class, true);
            TableUtils.dropTable(cs, SpeakerLecture.class, true);
            TableUtils.dropTable(cs, Tag.class, true);
            TableUtils.dropTable(cs, PersonTag.class, true);
            TableUtils.dropTable(cs, LectureTag.class, true);
            TableUtils.dropTable(cs, Chat.class, true);
            TableUtils.dropTable(cs, PersonChat.class, true);
            TableUtils.dropTable(cs, CompanyTool.class, true);
            TableUtils.dropTable(cs, Badge.class, true);
            TableUtils.dropTable(cs, Material.class, true);
            TableUtils.dropTable(cs, Meeting.class, true);
            TableUtils.dropTable(cs, PersonMeeting.class, true);
            TableUtils.dropTable(cs, Photo.class, true);
            TableUtils.dropTable(cs, UpdateManager.class, true);
            TableUtils.dropTable(cs, Stream.class, true);
            TableUtils.dropTable(cs, Feed.class, true);
            TableUtils.dropTable(cs, EventTool.class, true);
            TableUtils.dropTable(cs, Notification.class, true);
            TableUtils.dropTable(cs, LinkItem.class, true);
            TableUtils.dropTable(cs, Category.class, true);
            TableUtils.dropTable(cs, Sponsor.class, true);
            TableUtils.dropTable(cs, SponsorLecture.class, true);
            TableUtils.dropTable(cs, PendingRequest.class, true);
            TableUtils.dropTable(cs, Lodging.class, true);
            TableUtils.dropTable(cs, EventPrinter.class, true);
            TableUtils.dropTable(cs, GamificationTask.class, true);
            
            // Creation has to follow the drops: a plain createTable on a table that still exists
            // would throw and skip every later table.
            TableUtils.createTable(cs, Person.class);
            TableUtils.createTable(cs, Event.class);
            TableUtils.createTable(cs, PersonEvent.class);
            TableUtils.createTable(cs, Lecture.class);
            TableUtils.createTable(cs, Speaker.class);
            TableUtils.createTable(cs, SpeakerEvent.class);
            TableUtils.createTable(cs, SpeakerLecture.class);
            TableUtils.createTable(cs, Tag.class);
            TableUtils.createTable(cs, PersonTag.class);
            TableUtils.createTable(cs, LectureTag.class);
            TableUtils.createTable(cs, Chat.class);
            TableUtils.createTable(cs, PersonChat.class);
            TableUtils.createTable(cs, CompanyTool.class);
            TableUtils.createTable(cs, Badge.class);
            TableUtils.createTable(cs, Material.class);
            TableUtils.createTable(cs, Meeting.class);
            TableUtils.createTable(cs, PersonMeeting.class);
            TableUtils.createTable(cs, Photo.class);
            TableUtils.createTable(cs, UpdateManager.class);
            TableUtils.createTable(cs, Stream.class);
            TableUtils.createTable(cs, Feed.class);
            TableUtils.createTable(cs, EventTool.class);
            TableUtils.createTable(cs, Notification.class);
            TableUtils.createTable(cs, LinkItem.class);
            TableUtils.createTable(cs, Category.class);
            TableUtils.createTable(cs, Sponsor.class);
            TableUtils.createTable(cs, SponsorLecture.class);
            TableUtils.createTable(cs, PendingRequest.class);
            TableUtils.createTable(cs, Lodging.class);
            TableUtils.createTable(cs, EventPrinter.class);
            TableUtils.createTable(cs, GamificationTask.class);
            
        } catch (SQLException e) {
            // A failure is only printed; tables after the failing call stay dropped or uncreated,
            // and the caller is not told.
            e.printStackTrace();
        }
    }
  

    /**
     * Called by the open helper when the database has no schema yet, and again from forceUpgrade
     * after the tables are dropped.
     */
    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource cs) {
    	System.setProperty("com.j256.ormlite.logger.level", "FATAL");
        try {
            // Tables are created one at a time in this order; if one throws, the later ones are
            // never created and the static cs is not set.
            TableUtils.createTable(cs, Person.class);
            TableUtils.createTable(cs, Event.class);
            TableUtils.createTable(cs, PersonEvent.class);
            TableUtils.createTable(cs, Lecture.class);
            TableUtils.createTable(cs, Speaker.class);
            TableUtils.createTable(cs, SpeakerEvent.class);
            TableUtils.createTable(cs, SpeakerLecture.class);
            TableUtils.createTable(cs, Tag.class);
            TableUtils.createTable(cs, PersonTag.class);
            TableUtils.createTable(cs, LectureTag.class);
            TableUtils.createTable(cs, Chat.class);
            TableUtils.createTable(cs, PersonChat.class);
            TableUtils.createTable(cs, CompanyTool.class);
            TableUtils.createTable(cs, Badge.class);
            TableUtils.createTable(cs, Material.class);
            TableUtils.createTable(cs, Meeting.class);
            TableUtils.createTable(cs, PersonMeeting.class);
            TableUtils.createTable(cs, Photo.class);
            TableUtils.createTable(cs, UpdateManager.class);
            TableUtils.createTable(cs, Stream.class);
            TableUtils.createTable(cs, Feed.class);
            TableUtils.createTable(cs, EventTool.class);
            TableUtils.createTable(cs, Notification.class);
            TableUtils.createTable(cs, LinkItem.class);
            TableUtils.createTable(cs, Category.class);
            TableUtils.createTable(cs, Sponsor.class);
            TableUtils.createTable(cs, SponsorLecture.class);
            TableUtils.createTable(cs, PendingRequest.class);
            TableUtils.createTable(cs, Lodging.class);
            TableUtils.createTable(cs, EventPrinter.class);
            TableUtils.createTable(cs, GamificationTask.class);
            
            // Publishes the connection source given by the open helper for code that reads the
            // static field.
            DatabaseHelper.cs = cs;
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs when the stored version is below DATABASE_VERSION. For example, oldVersion 142 with
     * newVersion 144 queues the migrations for 143 and 144, while oldVersion 110 is below
     * MIN_VERSION and triggers a full rebuild instead.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        Log.d(TAG, String.format("onUpgrade, oldVersion=[%s], newVersion=[%s]", oldVersion, newVersion));
        
        // The return after the rebuild skips the migration path entirely, so MigrationHelper is
        // never consulted for very old databases.
        if (oldVersion < MIN_VERSION) {
        	Log.d(TAG, "Database too old, rebuilding it...");
        	forceUpgrade(db, connectionSource);
        	return;
        }
        
        // Resets and refills MigrationHelper's shared state on each call, so migrations queued by
        // an earlier call do not carry over.
        MigrationHelper.clear();
        MigrationHelper.populate();
        
        try {
        	// Queue the migrations of every version after the old one
        	for (int i = oldVersion + 1; i <= newVersion; i++) {
        		// The loop starts after oldVersion, whose changes are already in place, and
        		// includes newVersion itself.
        		MigrationHelper.add(i);
        	}
        	
        	// Whatever list getReady returns is applied in its own order; each entry is a key
        	// passed back to MigrationHelper.get.
        	List<Integer> statements = MigrationHelper.getReady();
            Log.d(TAG, String.format("Found a total of %s update statements", statements.size()));
            
            for(Integer statement : statements) {
            	// Each migration carries the table class, the recreate, create and drop flags, and
            	// optional SQL text.
            	MigrationHelper.Migration migration = MigrationHelper.get(statement);
            	// The flags are tested in a fixed order, so only the first one set acts: recreate
            	// wins over create, create over drop, and raw SQL runs only when none of them is
            	// set.
            	if (migration.recreate) {
            		// Dropping and recreating rebuilds the table from the entity's current fields
            		// and discards its rows.
            		TableUtils.dropTable(connectionSource, migration.table, true);
            		TableUtils.createTable(connectionSource, migration.table);
            	} else if (migration.create) {
            		// createTable on a table that already exists throws, which sends control to
            		// the catch and a full rebuild.
            		TableUtils.createTable(connectionSource, migration.table);
            	} else if (migration.drop) {
            		TableUtils.dropTable(connectionSource, migration.table, true);
            	} else if (migration.statement != null) {
            		// Each raw statement runs in its own transaction, so one that throws is rolled
            		// back alone while migrations already applied stay committed.
            		db.beginTransaction();
                	try {
                		Log.d(TAG, String.format("Executing statement: \"%s\"", migration.statement));
        				db.execSQL(migration.statement);
        				// Marking success before endTransaction is what commits; if execSQL
        				// throws, this line is skipped and the finally block rolls the statement
        				// back.
        				db.setTransactionSuccessful();
        			} finally {
        				db.endTransaction();
        			}
            	}
            }
        	
		} catch (Exception e) {
			// Any exception, whether from a table call, a raw statement or MigrationHelper,
			// abandons the remaining migrations and rebuilds the whole schema, so all stored rows
			// are lost.
			e.printStackTrace();
			Log.d(TAG, "Can't migrate databases, bootstrap database, data will be lost.");
			forceUpgrade(db, connectionSource);
		}
    }
    
    /**
     * Drops every entity table, then recreates them through onCreate, which also refreshes the
     * static cs.
     */
    private void forceUpgrade(SQLiteDatabase database, ConnectionSource cs) {
    	System.setProperty("com.j256.ormlite.logger.level", "FATAL");
        try {
            TableUtils.dropTable(cs, Person.class, true);
            TableUtils.dropTable(cs, Event.class, true);
            TableUtils.dropTable(cs, PersonEvent.class, true);
            TableUtils.dropTable(cs, Lecture.class, true);
            TableUtils.dropTable(cs, Speaker.class, true);
            TableUtils.dropTable(cs, SpeakerEvent.class, true);
            TableUtils.dropTable(cs, SpeakerLecture.class, true);
            TableUtils.dropTable(cs, Tag.class, true);
            TableUtils.dropTable(cs, PersonTag.class, true);
            TableUtils.dropTable(cs, LectureTag.class, true);
            TableUtils.dropTable(cs, Chat.class, true);
            TableUtils.dropTable(cs, PersonChat.class, true);
            TableUtils.dropTable(cs, CompanyTool.class, true);
            TableUtils.dropTable(cs, Badge.class, true);
            TableUtils.dropTable(cs, Material.class, true);
            TableUtils.dropTable(cs, Meeting.class, true);
            TableUtils.dropTable(cs, PersonMeeting.class, true);
            TableUtils.dropTable(cs, Photo.class, true);
            TableUtils.dropTable(cs, UpdateManager.class, true);
            TableUtils.dropTable(cs, Stream.class, true);
            TableUtils.dropTable(cs, Feed.class, true);
            TableUtils.dropTable(cs, EventTool.class, true);
            TableUtils.dropTable(cs, Notification.class, true);
            TableUtils.dropTable(cs, LinkItem.class, true);
            TableUtils.dropTable(cs, Category.class, true);
            TableUtils.dropTable(cs, Sponsor.class, true);
            TableUtils.dropTable(cs, SponsorLecture.class, true);
            TableUtils.dropTable(cs, PendingRequest.class, true);
            TableUtils.dropTable(cs, Lodging.class, true);
            TableUtils.dropTable(cs, EventPrinter.class, true);
            TableUtils.dropTable(cs, GamificationTask.class, true);
            
            // Reached only if every drop returned normally; an exception jumps to the catch and
            // leaves the tables dropped so far missing.
            onCreate(database, cs);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

	/**
	 * Builds the Person DAO through ORMLite on the first call and caches it, so later calls return
	 * the same instance. Each getter below follows this pattern for its own entity.
	 */
	public Dao<Person, Integer> getPersonDao() throws SQLException {
		if (personDao == null) {
			personDao = getDao(Person.class);
		}

		return personDao;
	}

	public Dao<Event, Integer> getEventDao() throws SQLException {
		if (eventDao == null) {
			eventDao = getDao(Event.class);
		}

		return eventDao;
	}

	public Dao<PersonEvent, Integer> getPersonEventDao() throws SQLException {
		if (personEventDao == null) {
			personEventDao = getDao(PersonEvent.class);
		}

		return personEventDao;
	}

	public Dao<Lecture, Integer> getLectureDao() throws SQLException {
		if (lectureDao == null) {
			lectureDao = getDao(Lecture.class);
		}

		return lectureDao;
	}

	public Dao<Speaker, Integer> getSpeakerDao() throws SQLException {
		if (speakerDao == null) {
			speakerDao = getDao(Speaker.class);
		}

		return speakerDao;
	}
	
	/**
	 * If getDao throws, the field stays null and the exception reaches the caller, so the next
	 * call tries again.
	 */
	public Dao<SponsorLecture, Integer> getSponsorLectureDao() throws SQLException {
		if (sponsorLectureDao == null) {
			sponsorLectureDao = getDao(SponsorLecture.class);
		}

		return sponsorLectureDao;
	}

	public Dao<SpeakerEvent, Integer> getSpeakerEventDao() throws SQLException {
		if (speakerEventDao == null) {
			speakerEventDao = getDao(SpeakerEvent.class);
		}

		return speakerEventDao;
	}

	public Dao<SpeakerLecture, Integer> getSpeakerLectureDao() throws SQLException {
		if (speakerLectureDao == null) {
			speakerLectureDao = getDao(SpeakerLecture.class);
		}

		return speakerLectureDao;
	}

	public Dao<Tag, Integer> getTagDao() throws SQLException {
		if (tagDao == null) {
			tagDao = getDao(Tag.class);
		}

		return tagDao;
	}

	public Dao<PersonTag, Integer> getPersonTagDao() throws SQLException {
		if (personTagDao == null) {
			personTagDao = getDao(PersonTag.class);
		}

		return personTagDao;
	}

	public Dao<LectureTag, Integer> getLectureTagDao() throws SQLException {
		if (lectureTagDao == null) {
			lectureTagDao = getDao(LectureTag.class);
		}

		return lectureTagDao;
	}

	public Dao<Chat, Integer> getChatDao() throws SQLException {
		if (chatDao == null) {
			chatDao = getDao(Chat.class);
		}

		return chatDao;
	}

	public Dao<PersonChat, Integer> getPersonChatDao() throws SQLException {
		if (personChatDao == null) {
			personChatDao = getDao(PersonChat.class);
		}

		return personChatDao;
	}

	public Dao<CompanyTool, Integer> getCompanyToolDao() throws SQLException {
		if (companyToolDao == null) {
			companyToolDao = getDao(CompanyTool.class);
		}

		return companyToolDao;
	}

	public Dao<Badge, Integer> getBadgeDao() throws SQLException {
		if (badgeDao == null) {
			badgeDao = getDao(Badge.class);
		}

		return badgeDao;
	}

	public Dao<Material, Integer> getMaterialDao() throws SQLException {
		if (materialDao == null) {
			materialDao = getDao(Material.class);
		}

		return materialDao;
	}

	public Dao<Meeting, Integer> getMeetingDao() throws SQLException {
		if (meetingDao == null) {
			meetingDao = getDao(Meeting.class);
		}

		return meetingDao;
	}

	public Dao<PersonMeeting, Integer> getPersonMeetingDao() throws SQLException {
		if (personMeetingDao == null) {
			personMeetingDao = getDao(PersonMeeting.class);
		}

		return personMeetingDao;
	}

	public Dao<Photo, Integer> getPhotoDao() throws SQLException {
		if (photoDao == null) {
			photoDao = getDao(Photo.class);
		}

		return photoDao;
	}
	
	public Dao<UpdateManager, Integer> getUpdateManagerDao() throws SQLException {
		if (updateManagerDao == null) {
			updateManagerDao = getDao(UpdateManager.class);
		}

		return updateManagerDao;
	}
	
	public Dao<Sponsor, Integer> getSponsorDao() throws SQLException {
		if (sponsorDao == null) {
			sponsorDao = getDao(Sponsor.class);
		}

		return sponsorDao;
	}

	public Dao<Stream, Integer> getStreamDao() throws SQLException {
		if (streamDao == null) {
			streamDao = getDao(Stream.class);
		}

		return streamDao;
	}
	
	public Dao<Feed, Integer> getFeedDao() throws SQLException {
		if (feedDao == null) {
			feedDao = getDao(Feed.class);
		}

		return feedDao;
	}
	
	public Dao<EventTool, Integer> getEventToolDao() throws SQLException {
		if (eventToolDao == null) {
			eventToolDao = getDao(EventTool.class);
		}

		return eventToolDao;
	}

	public Dao<Notification, Integer> getNotificationDao() throws SQLException {
		if (notificationDao == null) {
			notificationDao = getDao(Notification.class);
		}

		return notificationDao;
	}

	/**
	 * Returns the DAO for LinkItem, cached in linkDao despite the shorter getter name.
	 */
	public Dao<LinkItem, Integer> getLinkDao() throws SQLException {
		if (linkDao == null) {
			linkDao = getDao(LinkItem.class);
		}

		return linkDao;
	}
	
	public Dao<Category, Integer> getCategoryDao() throws SQLException {
		if (categoryDao == null) {
			categoryDao = getDao(Category.class);
		}

		return categoryDao;
	}
	
	public Dao<PendingRequest, Integer> getPendingRequestDao() throws SQLException {
		if (pendingRequestDao == null) {
			pendingRequestDao = getDao(PendingRequest.class);
		}

		return pendingRequestDao;
	}
	
	public Dao<Lodging, Integer> getLodgingDao() throws SQLException {
		if (lodgingDao == null) {
			lodgingDao = getDao(Lodging.class);
		}

		return lodgingDao;
	}

    /**
     * EventPrinter reads and writes its row through this DAO; it is cached like the others.
     */
    public Dao<EventPrinter, Integer> getEventPrinterDao() throws SQLException {
        if (eventPrinterDao == null) {
            eventPrinterDao = getDao(EventPrinter.class);
        }

        return eventPrinterDao;
    }
    
    /**
     * Cached DAO for GamificationTask, the last table in every create and drop list above.
     */
    public Dao<GamificationTask, Integer> getGamificationDao() throws SQLException {
    	if (gamificationDao == null) {
    		gamificationDao = getDao(GamificationTask.class);
    	}
    	
    	return gamificationDao;
    }
}

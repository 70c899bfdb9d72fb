/*
 * Compile-time constants shared by the app: request and result codes, fragment and message
 * indexes, enrollment states, database settings and build flags that switch modules and features
 * on or off. Because every field is static final and set from a literal or resource id, readers
 * get the value inlined, so changing one needs those classes recompiled.
 */
package com.dalmeria.inevent.helper;

import com.dalmeria.inevent.R;

public class Constants {

    /**
     * These request and result codes repeat values from Codes, and FOR_ANSWER has the same value 6
     * as IS_STAFF and FOR_LOGIN in Codes, so a handler comparing plain ints cannot tell those
     * sources apart.
     */
    public final static int FOR_REFRESH = 1;
    /**
     * Fragment indexes run 0 to 6, and FRAGMENT_EVENT_INFO shares 0 with VIDEO_PRESENTATION and
     * MESSAGE_EVENT.
     */
    public final static int FRAGMENT_EVENT_INFO = 0;
    public final static int FOR_REFRESH_OK = 100;
    public final static int FOR_SELECTION_LECTURE = 2;
    public final static int FRAGMENT_NOTIFICATIONS =1;
    public final static int FOR_SELECTION_LECTURE_OK = 101;
    public final static int FOR_SELECTION_PEOPLE = 3;
    public final static int FOR_SELECTION_PEOPLE_OK = 102;
    public final static int FOR_SEND_MESSAGE = 4;
    public final static int FOR_SEND_MESSAGE_OK = 103;
    public final static int FOR_LINKEDIN_LINKAGE = 5;
    public final static int FOR_LINKEDIN_LINKAGE_OK = 105;
    public final static int FOR_ANSWER = 6;
    public final static int FOR_ANSWER_OK = 106;
    public final static int FOR_ANSWER_NOT_OK = 107;

    public final static int IS_STAFF = 6;

    public final static int COMPANY_ID = 1002;
    public final static int EVENT_ID = -1;

    /**
     * Message targets are numbered 0 for an event, 1 for an activity and 2 for a person.
     */
    public static final int MESSAGE_EVENT = 0;
    public static final int MESSAGE_ACTIVITY = 1;
    public static final int MESSAGE_PERSON = 2;

    /**
     * Enrollment states are ordered so approved is 1, awaiting approval is 0 and not enrolled at
     * all is -1.
     */
    public static final int ENROLLMENT_APPROVED = 1;
    public static final int ENROLLMENT_NOT_ENROLLED = -1;
    public static final int ENROLLMENT_NOT_APPROVED = 0;

    /**
     * The database name and the raw ORM configuration resource are read together when the database
     * is opened.
     */
    public static final String DATABASE_NAME = "br.com.informa.exhibitions.db";
    public static final int DATABASE_CONFIG = R.raw.orm_config;

    public static final boolean SHARE_BEFORE_EVENT = true;

    public static final int API_LIMIT = 20;

    public final static int VIDEO_PRESENTATION = 0;
    public static final int FRAGMENT_SCHEDULE = 2;
    public static final int FRAGMENT_PEOPLE = 3;
    public static final int FRAGMENT_SPEAKERS = 4;
    public static final int FRAGMENT_SETTINGS = 5;
    public static final int FRAGMENT_NEWS = 6;

    /**
     * Large value kept apart from the small request codes so the photo upload result is not
     * confused with them.
     */
    public static final int INTENT_UPLOAD_FOTOS_REQUEST = 91890;



    //CUSTOM VARIABLES ORIGINAL
    public static final String PACKAGE_NAME = "br.com.informa.exhibitions";
    /**
     * Module switches; a false value turns that part off wherever code checks the flag.
     */
    public static final boolean MODULES_ATTENDEE_SCHEDULE = true;
    public static final boolean MODULES_ATTENDEE_SCHEDULE_FEEDBACK = true;
    public static final boolean MODULES_ATTENDEE_SCHEDULE_PRESENCE = true;
    public static final boolean MODULES_ATTENDEE_SCHEDULE_QUIZZES = true;
    public static final boolean MODULES_ATTENDEE_SCHEDULE_MATERIAL = false;
    public static final boolean MODULES_ATTENDEE_NOTIFICATIONS = true;
    public static final boolean MODULES_SPEAKERS = true;
    public static final boolean MODULES_ATTENDEE_PEOPLE = true;
    public static final boolean MODULES_ATTENDEE_SCHEDULE_COMMENTS = true;
    public static final boolean MODULES_ATTENDEE_SCHEDULE_QUESTION = true;

    public static final boolean MODULES_MARKETPLACE = true;

    /**
     * Feature switches for presentation and sign-in options, read the same way as the module
     * switches.
     */
    public static final boolean HAS_SPLASH_IMAGE = true;
    public static final boolean LOGO_AS_BACKGROUND = true;
    public static final boolean HAS_VIDEO_PRESENTATION = false;
    public static final boolean HAS_LINKEDIN = true;
    public static final boolean HAS_FACEBOOK = true;
    public static final boolean HAS_ENROLL_INFORMATION = true;
    public static final boolean HAS_MARKETPLACE_SEARCHTOOL = true;

    public static final boolean INITIAL_DEMO = true;

    public static final boolean EXPORT_WHITELABEL = true;

    public static final boolean LIGHT = true;

}

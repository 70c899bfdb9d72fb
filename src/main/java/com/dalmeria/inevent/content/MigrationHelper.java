/*
 * Keeps a static table of schema migrations keyed by database version and a list of versions
 * queued to run. populate fills the table once and get reads from it, so populate must run first
 * or get meets a null map. add and clear manage the ready list, which getReady returns directly,
 * not as a copy. Each Migration holds either raw SQL or a model class with one of the create, drop
 * or recreate flags set.
 */
package com.dalmeria.inevent.content;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MigrationHelper {

    /**
     * One migration step. Each static factory sets exactly one kind, so a caller can branch on
     * statement being non-null or on which flag is true.
     */
    public static class Migration {

        public String statement = null;
        public boolean create = false,
                drop = false,
                recreate = false;
        public Class table = null;

        public static Migration statement(String statement) {
            Migration migration = new Migration();
            migration.statement = statement;
            return migration;
        }

        public static Migration recreate(Class table) {
            Migration migration = new Migration();
            migration.recreate = true;
            migration.table = table;
            return migration;
        }

        public static Migration create(Class table) {
            Migration migration = new Migration();
            migration.create = true;
            migration.table = table;
            return migration;
        }

        public static Migration drop(Class table) {
            Migration migration = new Migration();
            migration.drop = true;
            migration.table = table;
            return migration;
        }

    }

    /**
     * Maps a version number to its step; null until populate runs.
     */
    public static HashMap<Integer, Migration> migrations = null;

    public static List<Integer> ready = null;

    /**
     * Replaces ready with a new empty list rather than emptying the old one, so a list already
     * returned by getReady keeps its contents.
     */
    public static void clear() {
        ready = new ArrayList<>();
    }

    public static void populate() {
        // The null check keeps the first table on repeat calls; entries are never rebuilt or
        // merged.
        if(migrations == null) {
            migrations = new HashMap<>();

            // Keys run from 120 to 144 with no gaps. A version may recreate a class that an
            // earlier version already recreated, as CompanyTool is at 134, 139, 140 and 144, and
            // each key is still its own step. Statement steps add a column with a default so that
            // existing rows get a value.
            migrations.put(120,  Migration.statement("ALTER TABLE `person` ADD COLUMN feedbackSubtitle TEXT DEFAULT '';"));
            migrations.put(121,  Migration.statement("ALTER TABLE `person` ADD COLUMN feedbackExtra TEXT DEFAULT '';"));
            migrations.put(122,  Migration.create(com.dalmeria.inevent.content.GamificationTask.class));
            migrations.put(123,  Migration.recreate(EventPrinter.class));
            migrations.put(124,  Migration.statement("ALTER TABLE `person` ADD COLUMN downloaded BOOLEAN DEFAULT 1;"));
            migrations.put(125,  Migration.recreate(Feed.class));
            migrations.put(126,  Migration.statement("ALTER TABLE `companyTool` ADD COLUMN blockProfile BOOLEAN DEFAULT 1;"));
            migrations.put(127,  Migration.recreate(EventPrinter.class));
            migrations.put(128,  Migration.recreate(Event.class));
            migrations.put(129,  Migration.statement("ALTER TABLE `companyTool` ADD COLUMN username BOOLEAN DEFAULT 1;"));
            migrations.put(130,  Migration.statement("ALTER TABLE `companyTool` ADD COLUMN preQualify BOOLEAN DEFAULT 1;"));
            migrations.put(131,  Migration.recreate(Person.class));
            migrations.put(132,  Migration.statement("ALTER TABLE `companyTool` ADD COLUMN form BOOLEAN DEFAULT 1;"));
            migrations.put(133,  Migration.statement("ALTER TABLE `companyTool` ADD COLUMN accessControl BOOLEAN DEFAULT 1;"));
            migrations.put(134,  Migration.recreate(CompanyTool.class));
            migrations.put(135,  Migration.recreate(Person.class));
            migrations.put(136,  Migration.statement("ALTER TABLE `chat` ADD COLUMN eventID INTEGER DEFAULT 0;"));
            migrations.put(137,  Migration.recreate(Sponsor.class));
            migrations.put(138,  Migration.recreate(Event.class));
            migrations.put(139,  Migration.recreate(CompanyTool.class));
            migrations.put(140,  Migration.recreate(CompanyTool.class));
            migrations.put(141,  Migration.recreate(Notification.class));
            migrations.put(142,  Migration.statement("ALTER TABLE `person` ADD COLUMN voucherJson TEXT DEFAULT '';"));
            migrations.put(143,  Migration.statement("ALTER TABLE `person` ADD COLUMN qrCode TEXT DEFAULT '';"));
            migrations.put(144,  Migration.recreate(CompanyTool.class));
        }
    }

    public static List<Integer> getReady() {
        return ready;
    }

    /**
     * Returns null for a version with no entry, such as 119 or 145.
     */
    public static Migration get(int version) {
        return migrations.get(version);
    }

    /**
     * Creates the list on first use. Duplicates are kept, so adding 130 twice queues it twice.
     */
    public static void add(int version) {
        if(ready == null) ready = new ArrayList<>();
        ready.add(version);
    }

}

/*
 * ORMLite join row linking a person to a tag, with a database-generated id; saveToBD upserts it
 * and prints and swallows any SQLException. A new object has id 0, so saving it inserts a new row,
 * and the foreign fields hold only ids when queried.
 */
package com.dalmeria.inevent.content;

import android.content.Context;

import com.j256.ormlite.field.DatabaseField;

import java.sql.SQLException;

public class PersonTag {

    public static final String PERSON_ID_FIELD_NAME = "person_id";
    public static final String TAG_ID_FIELD_NAME = "tag_id";

    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField(foreign = true)
    private Person person;

    @DatabaseField(foreign = true)
    private Tag tag;

    public PersonTag() {}

    public PersonTag(Person person, Tag tag) {
        this.person = person;
        this.tag = tag;
    }

    public void saveToBD(Context context){
        DatabaseHelper dh = ContentHelper.getDbHelper(context);
        try {
            dh.getPersonTagDao().createOrUpdate(this);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}

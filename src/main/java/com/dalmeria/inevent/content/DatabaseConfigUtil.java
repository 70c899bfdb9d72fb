/*
 * Standalone Java main that has OrmLite write its table configuration for Person, Event,
 * PersonEvent and Lecture to orm_config.txt.
 */
package com.dalmeria.inevent.content;

import com.j256.ormlite.android.apptools.OrmLiteConfigUtil;

import java.io.IOException;
import java.sql.SQLException;

public class DatabaseConfigUtil extends OrmLiteConfigUtil {
	private static final Class<?>[] classes = new Class[] {
			Person.class, Event.class, PersonEvent.class, Lecture.class
	};
	
	public static void main(String[] args) throws SQLException, IOException {
		writeConfigFile("orm_config.txt", classes);
	}
}

/*
 * Creates the database schema: one class each for photos, directories, user tags and keyword tree
 * elements, each named after its Java class and given the properties and indexes from the matching
 * Field array. Lowercase cluster names derived from those class names and key names for metadata
 * are kept here as constants. The schema is reloaded when done so later reads see the new classes.
 */
package de.elbevia.picapport.db;

import com.orientechnologies.orient.core.db.ODatabaseSession;
import com.orientechnologies.orient.core.metadata.schema.OClass;
import com.orientechnologies.orient.core.metadata.schema.OProperty;
import com.orientechnologies.orient.core.metadata.schema.OSchema;
import com.orientechnologies.orient.core.sql.executor.OResultSet;

import net.brarara.util.GenLog;

public class DbSchema {


	/**
	 * Lowercase form of each class name constant.
	 */
	public static final String DEFAULT_CLUSTER_PHOTOS = Photo.CLASSNAME_PHOTO.toLowerCase();
	public static final String DEFAULT_CLUSTER_DIRECTORYS = Directory.CLASSNAME_DIRECTORY.toLowerCase();
	public static final String DEFAULT_CLUSTER_USERTAGS = Usertags.CLASSNAME_USERTAGS.toLowerCase();
	public static final String DEFAULT_CLUSTER_KEYWORDTREE = KeywordTreeElement.CLASSNAME_KEYWORDTREE.toLowerCase();

	public static final String META_FIELD_DB_CREATED = "picapport-version-db-created";
	public static final String META_FIELD_DB_VERSION = "picapport-db-version";
	public static final String META_FIELD_DB_IMPORT_REQUIRED = "picapport-import-required";
	public static final String META_FIELD_DB_FUZZY_VERSION = "picapport-fuzzy-search-version";

	public static void createSchema(final ODatabaseSession db) {
		// Each class gets all its fields before the next class is created.
		OSchema schema = db.getMetadata().getSchema();
		// create photo class
		createSchema(db, createPicApportDefaultClass(db, schema, Photo.class), Field.PHOTO_FIELDS);
		createSchema(db, createPicApportDefaultClass(db, schema, Directory.class), Field.DIRECTORY_FIELDS);

		createSchema(db, createPicApportDefaultClass(db, schema, Usertags.class), Field.USERTAGS_FIELDS);

		createSchema(db, createPicApportDefaultClass(db, schema, KeywordTreeElement.class), Field.KEYWORDTREE_Fields);

		// Reloads so the session's schema snapshot includes the classes and indexes just made.
		db.getMetadata().getSchema().reload();
	}

	/**
	 * Uses the Java simple name as the class name, so renaming Photo and the others renames the
	 * database class. ALTER CLASS then sets the cluster selection to default, and
	 * try-with-resources closes its result set.
	 */
	@SuppressWarnings({ "rawtypes" })
	private static OClass createPicApportDefaultClass(final ODatabaseSession db, OSchema schema, Class clazz) {
		String className = clazz.getSimpleName();
		OClass ret = schema.createClass(className, 1, null);

		try(OResultSet rs = db.command("ALTER CLASS " + className + " CLUSTERSELECTION default")){
			//force close of result set
		}

		return ret;
	}

	private static void createSchema(final ODatabaseSession db, OClass picApportClass, Field[] fields) {
		for (Field field : fields) {
			String indexName = null;
			// The property comes first so the index below and any extra statements can refer to
			// it; the mandatory flag comes from the Field.
			OProperty p = picApportClass.createProperty(field.getName(), field.getType()).setMandatory(field.isMantadory());
			if (null != field.getIndexType()) {
				// The index name is "idx" plus the field name, e.g. "idxpath" for a field "path".
				indexName = "idx" + field.getName();
				picApportClass.createIndex(indexName, field.getIndexType(), field.getName());
			}
			if (null != field.getIndexCreateStrings()) {
				// Extra raw statements from the Field run in order, and each result set is closed
				// at once.
				for (String statement : field.getIndexCreateStrings()) {
					try(OResultSet rs = db.command(statement)){
						//force close of result set
					}
				}
			}

			// Logs each property, whether it is mandatory and its index names, but only at trace
			// level 4.
			if (GenLog.isTracelevel(4)) {
				GenLog.dumpDebugMessage("DbSchema.createSchema: " + picApportClass.toString() + "." + p.toString()
						+ (field.isMantadory() ? " mantadory" : " may be null") + (null != indexName ? " Index Name=" + indexName : ""));
				if (null != field.getIndexCreateStrings()) {
					for (String statement : field.getIndexCreateStrings()) {
						GenLog.dumpDebugMessage("                Index: " + statement);
					}
				}
			}
		}
	}

}

/*
 * Describes the Upload entity to ObjectBox: its store and entity names, its entity ID, one
 * Property per stored field, and the hooks the store uses to read IDs and create cursors. Static
 * fields are set up in declaration order, so the factory, ID getter and single instance exist
 * before the properties that reference the instance. UploadCursor copies the property IDs from
 * here when its own class is initialized. The getters return the same values the constants hold.
 */
package com.velrito.wittyedu.model.media;

import io.objectbox.EntityInfo;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

public final class Upload_ implements EntityInfo<Upload> {

    public final static String __DB_NAME = "Upload";
    /**
     * The entity ID 7 is also returned as a literal by getEntityId, so the two must change
     * together.
     */
    public final static int __ENTITY_ID = 7;
    public final static String __ENTITY_NAME = "Upload";
    public final static Class<Upload> __ENTITY_CLASS = Upload.class;
    /**
     * The store obtains this through getCursorFactory to build an UploadCursor for each native
     * cursor.
     */
    public final static CursorFactory<Upload> __CURSOR_FACTORY = new UploadCursor.Factory();

    @Internal
    static final UploadIdGetter __ID_GETTER = new UploadIdGetter();

    // Must be initialized before the properties, which reference it
    public final static Upload_ __INSTANCE = new Upload_();

    /**
     * Each Property takes the instance, its ordinal in __ALL_PROPERTIES, its property ID, its Java
     * type and its name; the extra true flag and database name mark dbId as the ID property.
     */
    public final static io.objectbox.Property<Upload> dbId =
            new io.objectbox.Property<>(__INSTANCE, 0, 1, long.class, "dbId", true,
                    "dbId");

    /**
     * In this entity each property ID is one more than its ordinal; UploadCursor writes values by
     * property ID, so changing an ID changes which stored field a value goes to.
     */
    public final static io.objectbox.Property<Upload> userId =
            new io.objectbox.Property<>(__INSTANCE, 1, 2, String.class, "userId");

    public final static io.objectbox.Property<Upload> uuid =
            new io.objectbox.Property<>(__INSTANCE, 2, 3, String.class, "uuid");

    public final static io.objectbox.Property<Upload> path =
            new io.objectbox.Property<>(__INSTANCE, 3, 4, String.class, "path");

    public final static io.objectbox.Property<Upload> ext =
            new io.objectbox.Property<>(__INSTANCE, 4, 5, String.class, "ext");

    public final static io.objectbox.Property<Upload> digest =
            new io.objectbox.Property<>(__INSTANCE, 5, 6, String.class, "digest");

    public final static io.objectbox.Property<Upload> uploadServer =
            new io.objectbox.Property<>(__INSTANCE, 6, 7, String.class, "uploadServer");

    /**
     * blockCount, currentBlock and blockSize are ints, but UploadCursor writes them into long
     * slots along with fileLength.
     */
    public final static io.objectbox.Property<Upload> blockCount =
            new io.objectbox.Property<>(__INSTANCE, 7, 8, int.class, "blockCount");

    public final static io.objectbox.Property<Upload> currentBlock =
            new io.objectbox.Property<>(__INSTANCE, 8, 9, int.class, "currentBlock");

    public final static io.objectbox.Property<Upload> url =
            new io.objectbox.Property<>(__INSTANCE, 9, 10, String.class, "url");

    public final static io.objectbox.Property<Upload> fileLength =
            new io.objectbox.Property<>(__INSTANCE, 10, 11, long.class, "fileLength");

    public final static io.objectbox.Property<Upload> blockSize =
            new io.objectbox.Property<>(__INSTANCE, 11, 12, int.class, "blockSize");

    public final static io.objectbox.Property<Upload> successBlocks =
            new io.objectbox.Property<>(__INSTANCE, 12, 13, String.class, "successBlocks");

    /**
     * Entries follow ordinal order from 0 to 12, matching the second constructor argument of each
     * Property.
     */
    @SuppressWarnings("unchecked")
    public final static io.objectbox.Property<Upload>[] __ALL_PROPERTIES = new io.objectbox.Property[]{
            dbId,
            userId,
            uuid,
            path,
            ext,
            digest,
            uploadServer,
            blockCount,
            currentBlock,
            url,
            fileLength,
            blockSize,
            successBlocks
    };

    /**
     * dbId, not any string field, is the key the store uses for each row.
     */
    public final static io.objectbox.Property<Upload> __ID_PROPERTY = dbId;

    @Override
    public Class<Upload> getEntityClass() {
        return __ENTITY_CLASS;
    }

    @Override
    public String getEntityName() {
        // Returns the same text as __ENTITY_NAME and __DB_NAME without reading them, so a rename
        // must touch all three.
        return "Upload";
    }

    @SuppressWarnings("unchecked")
    @Override
    public io.objectbox.Property<Upload>[] getAllProperties() {
        // Returns the shared static array itself, so any caller that changes it changes it for
        // every user.
        return __ALL_PROPERTIES;
    }

    @Override
    public io.objectbox.Property<Upload> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public String getDbName() {
        return "Upload";
    }

    @Override
    public int getEntityId() {
        // Literal copy of __ENTITY_ID.
        return 7;
    }

    @Internal
    @Override
    public IdGetter<Upload> getIdGetter() {
        return __ID_GETTER;
    }

    @Internal
    @Override
    public CursorFactory<Upload> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    /**
     * Supplies the row ID to UploadCursor.getId and to the store by reading dbId, the field that
     * put writes the assigned ID into.
     */
    @Internal
    static final class UploadIdGetter implements IdGetter<Upload> {
        @Override
        public long getId(Upload object) {
            return object.getDbId();
        }
    }
}

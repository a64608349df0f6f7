/*
 * Describes the Notice entity to ObjectBox: its names, its entity ID, one Property per stored
 * field, and the hooks for reading IDs and creating cursors. Static fields are built in
 * declaration order, so the factory, ID getter and single instance exist before the properties
 * that take the instance. NoticeCursor copies each property's ID from here when its class is
 * initialized and writes values under those IDs. The getters return literal or constant copies of
 * the same values.
 */
package com.velrito.wittyedu.model.notice;

import io.objectbox.EntityInfo;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

public final class Notice_ implements EntityInfo<Notice> {

    public final static String __DB_NAME = "Notice";
    /**
     * The entity ID 11 is repeated as a literal in getEntityId, so the two must stay equal.
     */
    public final static int __ENTITY_ID = 11;
    public final static String __ENTITY_NAME = "Notice";
    public final static Class<Notice> __ENTITY_CLASS = Notice.class;
    public final static CursorFactory<Notice> __CURSOR_FACTORY = new NoticeCursor.Factory();

    @Internal
    static final NoticeIdGetter __ID_GETTER = new NoticeIdGetter();

    // Must be initialized before the properties, which reference it
    public final static Notice_ __INSTANCE = new Notice_();

    /**
     * Arguments are instance, ordinal, property ID, type and name; the extra true flag and
     * database name mark dbId as the ID property.
     */
    public final static io.objectbox.Property<Notice> dbId =
            new io.objectbox.Property<>(__INSTANCE, 0, 1, long.class, "dbId", true,
                    "dbId");

    public final static io.objectbox.Property<Notice> id =
            new io.objectbox.Property<>(__INSTANCE, 1, 2, String.class, "id");

    public final static io.objectbox.Property<Notice> createdTime =
            new io.objectbox.Property<>(__INSTANCE, 2, 3, long.class, "createdTime");

    /**
     * Property IDs here are not ordinal plus one: type jumps to 5, extra and sound use 17 and 18,
     * and IDs 4, 12 and 14 appear nowhere in this class, so each ID must be kept exactly as
     * written when editing.
     */
    public final static io.objectbox.Property<Notice> type =
            new io.objectbox.Property<>(__INSTANCE, 3, 5, int.class, "type");

    public final static io.objectbox.Property<Notice> sender =
            new io.objectbox.Property<>(__INSTANCE, 4, 6, String.class, "sender");

    public final static io.objectbox.Property<Notice> target =
            new io.objectbox.Property<>(__INSTANCE, 5, 7, String.class, "target");

    public final static io.objectbox.Property<Notice> title =
            new io.objectbox.Property<>(__INSTANCE, 6, 8, String.class, "title");

    public final static io.objectbox.Property<Notice> content =
            new io.objectbox.Property<>(__INSTANCE, 7, 9, String.class, "content");

    public final static io.objectbox.Property<Notice> outTitle =
            new io.objectbox.Property<>(__INSTANCE, 8, 10, String.class, "outTitle");

    public final static io.objectbox.Property<Notice> outContent =
            new io.objectbox.Property<>(__INSTANCE, 9, 11, String.class, "outContent");

    /**
     * Ordinal 10 carries property ID 17, while the next property, url, has the lower ID 13; order
     * in the array follows ordinals, not IDs.
     */
    public final static io.objectbox.Property<Notice> extra =
            new io.objectbox.Property<>(__INSTANCE, 10, 17, String.class, "extra");

    public final static io.objectbox.Property<Notice> url =
            new io.objectbox.Property<>(__INSTANCE, 11, 13, String.class, "url");

    public final static io.objectbox.Property<Notice> sound =
            new io.objectbox.Property<>(__INSTANCE, 12, 18, String.class, "sound");

    public final static io.objectbox.Property<Notice> flow =
            new io.objectbox.Property<>(__INSTANCE, 13, 15, String.class, "flow");

    /**
     * A boolean property that NoticeCursor writes as 1 or 0 in a long slot.
     */
    public final static io.objectbox.Property<Notice> isRead =
            new io.objectbox.Property<>(__INSTANCE, 14, 16, boolean.class, "isRead");

    /**
     * Listed in ordinal order from 0 to 14, one entry per Property above.
     */
    @SuppressWarnings("unchecked")
    public final static io.objectbox.Property<Notice>[] __ALL_PROPERTIES = new io.objectbox.Property[]{
            dbId,
            id,
            createdTime,
            type,
            sender,
            target,
            title,
            content,
            outTitle,
            outContent,
            extra,
            url,
            sound,
            flow,
            isRead
    };

    /**
     * dbId, not the string id, is the key the store uses for each row.
     */
    public final static io.objectbox.Property<Notice> __ID_PROPERTY = dbId;

    @Override
    public Class<Notice> getEntityClass() {
        return __ENTITY_CLASS;
    }

    @Override
    public String getEntityName() {
        // Returns the same text as __ENTITY_NAME and __DB_NAME as a literal, so a rename must
        // touch all of them.
        return "Notice";
    }

    @SuppressWarnings("unchecked")
    @Override
    public io.objectbox.Property<Notice>[] getAllProperties() {
        // Returns the shared static array itself, so any caller that changes it changes it for
        // every user.
        return __ALL_PROPERTIES;
    }

    @Override
    public io.objectbox.Property<Notice> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public String getDbName() {
        return "Notice";
    }

    @Override
    public int getEntityId() {
        // Literal copy of __ENTITY_ID.
        return 11;
    }

    @Internal
    @Override
    public IdGetter<Notice> getIdGetter() {
        return __ID_GETTER;
    }

    @Internal
    @Override
    public CursorFactory<Notice> getCursorFactory() {
        // The store calls this to get the factory that builds a NoticeCursor for each native
        // cursor.
        return __CURSOR_FACTORY;
    }

    @Internal
    static final class NoticeIdGetter implements IdGetter<Notice> {
        @Override
        public long getId(Notice object) {
            // Reads dbId, the value NoticeCursor.put writes back after each put.
            return object.getDbId();
        }
    }
}
